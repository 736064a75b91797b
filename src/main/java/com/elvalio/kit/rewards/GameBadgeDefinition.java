package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * This object captures the definition of a badge that users can earn. GameManager finds it by its
 * path when a badge is recorded as earned.
 */
public class GameBadgeDefinition {

	String badgeName;
	String badgeDescription;
	String graphicIcon;

	String badgeDefinitionPath;

	public GameBadgeDefinition() {

	}

	public GameBadgeDefinition(String name, String desc, String iconName, String path) {
		badgeName = name;
		badgeDescription = desc;
		graphicIcon = iconName;
		badgeDefinitionPath = path;
	}

	/**
	 * Copies every field. String fields share references with the source.
	 */
	public static GameBadgeDefinition definitionWithBadgeDefinition(GameBadgeDefinition badgeDefinition) {
		return new GameBadgeDefinition(badgeDefinition.badgeName, badgeDefinition.badgeDescription, badgeDefinition.graphicIcon, badgeDefinition.badgeDefinitionPath);
	}

	/**
	 * internal key, container constants
	 */
	private final static String kGameBadgeDefinition_NameKey = "name";
	private final static String kGameBadgeDefinition_DescriptionKey = "description";
	private final static String kGameBadgeDefinition_IconKey = "icon";
	private final static String kGameBadgeDefinition_BadgeDefinitionPathKey = "badgeDefinitionPath";

	/**
	 * When there is no icon, the icon key is left out.
	 */
	public JSONObject toJson() {
		JSONObject returnValue = new JSONObject();
		JSONUtils.put(returnValue, kGameBadgeDefinition_NameKey, badgeName);
		JSONUtils.put(returnValue, kGameBadgeDefinition_DescriptionKey, badgeDescription);
		if (graphicIcon != null) {
			JSONUtils.put(returnValue, kGameBadgeDefinition_IconKey, graphicIcon);
		}
		JSONUtils.put(returnValue, kGameBadgeDefinition_BadgeDefinitionPathKey, badgeDefinitionPath);
		return returnValue;
	}

	public void fromJson(JSONObject jsonData) {
		badgeName = JSONUtils.getString(jsonData, kGameBadgeDefinition_NameKey);
		badgeDescription = JSONUtils.getString(jsonData, kGameBadgeDefinition_DescriptionKey);
		graphicIcon = JSONUtils.getString(jsonData, kGameBadgeDefinition_IconKey);
		badgeDefinitionPath = JSONUtils.getString(jsonData, kGameBadgeDefinition_BadgeDefinitionPathKey);
	}

	public String getPath() {
		return badgeDefinitionPath;
	}

}
