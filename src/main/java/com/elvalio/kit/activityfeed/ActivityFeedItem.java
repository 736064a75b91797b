package com.elvalio.kit.activityfeed;

import com.elvalio.kit.json.JSONUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One entry of the activity feed: named string values, the first of which is always the weblocker
 * "category" that gives the item its type. ActivityFeedManager fills them from a weblocker feed
 * entry through the load...Values methods, which copy the known weblocker keys under the item's
 * own names.
 */
public class ActivityFeedItem {

	private static final String kCategoryKey = ActivityFeedManager.kActivityFeedItem_WebLockerCategoryKey;

	public enum ActivityFeedItemType {
		Workout,
		Message,
		Goal,
		Story,
		Unknown
	}

	/**
	 * Weblocker key, item key. Workout values come from the entry's "share", "description" and
	 * "summary" dictionaries.
	 */
	private static final String[][] WORKOUT_KEYS = {
			{"workout_id", "workoutID"},
			{"shareId", "workoutShareId"},
			{"workoutDate", "workoutDate"},
			{"durationSeconds", "workoutDurationSeconds"},
			{"workoutType", "workoutType"},
			{"calories", "workoutCalories"},
			{"distanceMiles", "workoutDistanceMiles"},
			{"comments", "workoutComments"},
			{"title", "workoutTitle"},
			{"weather", "workoutWeather"},
			{"mood", "workoutMood"},
			{"intensity", "workoutIntensity"},
			{"rating", "workoutRating"}
	};

	private static final String[][] STORY_KEYS = {
			{"id", "storyID"},
			{"date", "storyDate"},
			{"title", "storyTitle"},
			{"text", "storyText"}
	};

	private static final String[][] MESSAGE_KEYS = {
			{"id", "messageID"},
			{"date", "messageDate"},
			{"title", "messageTitle"},
			{"text", "messageText"},
			{"like", "messageLike"}
	};

	private HashMap<String, String> values;

	public ActivityFeedItem() {
		values = new HashMap<String, String>();
	}

	/** A copy; changing it leaves the source unchanged. */
	public ActivityFeedItem(ActivityFeedItem other) {
		values = new HashMap<String, String>(other.values);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/** Null when the item has no such value. */
	public String valueForKey(String key) {
		return values.get(key);
	}

	/** Unknown for a missing or unknown category. */
	public ActivityFeedItemType getActivityFeedItemType() {
		String category = valueForKey(kCategoryKey);
		if ("workout".equals(category))
			return ActivityFeedItemType.Workout;
		if ("message".equals(category))
			return ActivityFeedItemType.Message;
		if ("goal".equals(category))
			return ActivityFeedItemType.Goal;
		if ("story".equals(category))
			return ActivityFeedItemType.Story;
		return ActivityFeedItemType.Unknown;
	}

	public void loadWorkoutValues(JSONObject json) {
		loadValues(json, WORKOUT_KEYS);
	}

	public void loadStoryValues(JSONObject json) {
		loadValues(json, STORY_KEYS);
	}

	public void loadMessageValues(JSONObject json) {
		loadValues(json, MESSAGE_KEYS);
	}

	/**
	 * A null dictionary adds nothing. Keys it lacks keep their earlier values, so a later
	 * dictionary only overrides what it has.
	 */
	private void loadValues(JSONObject json, String[][] keys) {
		if (json == null)
			return;
		for (String[] key : keys) {
			if (json.has(key[0])) {
				String value = JSONUtils.getString(json, key[0]);
				if (value != null)
					values.put(key[1], value);
			}
		}
	}
}
