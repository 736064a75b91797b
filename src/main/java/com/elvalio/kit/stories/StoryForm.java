package com.elvalio.kit.stories;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * A story of a plan, built from the "item_content" dictionary of a story plan item. Plan item
 * references name it by its id; its category tells a week's theme story ("theme") from the
 * others.
 */
public class StoryForm {

	private final static String kStoryForm_IdKey = "id";
	private final static String kStoryForm_CategoryKey = "category";

	String storyId;
	String category;

	public StoryForm() {

	}

	public StoryForm(JSONObject dictionary) {
		storyId = JSONUtils.getString(dictionary, kStoryForm_IdKey);
		category = JSONUtils.getString(dictionary, kStoryForm_CategoryKey);
	}

	public String getStoryId() {
		return storyId;
	}

	public String getCategory() {
		return category;
	}
}
