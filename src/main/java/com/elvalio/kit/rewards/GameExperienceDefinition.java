/*
 * Describes one achievable experience: name, description, point value, optional icon name and a
 * definition path, plus category fields and a one-time flag. Instances are built either with the
 * five-value constructor or empty and then filled by fromJson, and
 * definitionWithExperienceDefinition copies all nine fields into a new instance. Only name,
 * description, points, icon and path go into JSON. Category, sub-category, activity type and
 * oneTimeOnly therefore do not survive a toJson/fromJson round trip.
 */
package com.elvalio.kit.rewards;

import com.elvalio.kit.json.JSONUtils;

import org.json.JSONObject;

/**
 * This object captures the definition of an experience that users can achieve.
 */
public class GameExperienceDefinition {

	// kinds of experience you can achieve
	String experienceCategory;
	String experienceSubCategory;
	String experienceActivityType;
	/**
	 * Defaults to true, and neither constructor nor fromJson sets it, so only the copy method or
	 * code in the same package changes it.
	 */
	boolean oneTimeOnly = true;
		
	String experienceName;
	String experienceDescription;
	/**
	 * GameExperienceRecord.getPoints reads this field directly and multiplies it by the occurrence
	 * count.
	 */
	int experiencePointsValue;
	String graphicIcon;
	
	String expDefinitionPath;
	
	public GameExperienceDefinition() {
		
	}
	
	public GameExperienceDefinition(String name, String desc, int pointValue, String iconName, String path) {
		experienceName = name;
		experienceDescription = desc;
		experiencePointsValue = pointValue;
		graphicIcon = iconName;
		expDefinitionPath = path;
	}
	
	/**
	 * The source must be non-null because its fields are read directly. The strings are shared
	 * references, which works because String values cannot be changed.
	 */
	public static GameExperienceDefinition definitionWithExperienceDefinition(GameExperienceDefinition xpDefinition) {
		GameExperienceDefinition clonedXpDefinition = new GameExperienceDefinition();
		clonedXpDefinition.expDefinitionPath = xpDefinition.expDefinitionPath;
		clonedXpDefinition.oneTimeOnly = xpDefinition.oneTimeOnly;
		clonedXpDefinition.experiencePointsValue = xpDefinition.experiencePointsValue;
		clonedXpDefinition.experienceActivityType = xpDefinition.experienceActivityType;
		clonedXpDefinition.experienceCategory = xpDefinition.experienceCategory;
		clonedXpDefinition.experienceDescription = xpDefinition.experienceDescription;
		clonedXpDefinition.experienceName = xpDefinition.experienceName;
		clonedXpDefinition.experienceSubCategory = xpDefinition.experienceSubCategory;
		clonedXpDefinition.graphicIcon = xpDefinition.graphicIcon;
		return clonedXpDefinition;
	}
	
	/**
	 * internal key, container constants
	 */
	private final static String kGameExperienceDefinition_NameKey = "name";
	private final static String kGameExperienceDefinition_DescriptionKey = "description";
	private final static String kGameExperienceDefinition_PointValueKey = "pointValue";
	private final static String kGameExperienceDefinition_IconKey = "icon";
	private final static String kGameExperienceDefinition_ExpDefinitionPathKey = "expDefinitionPath";

	
	public JSONObject toJson() {
		JSONObject returnValue = new JSONObject();
		JSONUtils.put(returnValue, kGameExperienceDefinition_NameKey, experienceName);
		JSONUtils.put(returnValue, kGameExperienceDefinition_DescriptionKey, experienceDescription);
		JSONUtils.put(returnValue, kGameExperienceDefinition_PointValueKey, experiencePointsValue);
		// The icon key is only written when an icon name is present, so a definition without one
		// produces JSON that lacks that key.
		if (graphicIcon != null) {
			JSONUtils.put(returnValue, kGameExperienceDefinition_IconKey, graphicIcon);
		}
		JSONUtils.put(returnValue, kGameExperienceDefinition_ExpDefinitionPathKey, expDefinitionPath);
		return returnValue;
	}
	
	public void fromJson(JSONObject jsonData) {
		experienceName = JSONUtils.getString(jsonData, kGameExperienceDefinition_NameKey);
		experienceDescription = JSONUtils.getString(jsonData, kGameExperienceDefinition_DescriptionKey);
		experiencePointsValue = JSONUtils.getInt(jsonData, kGameExperienceDefinition_PointValueKey);
		// The icon is read unconditionally, so its value when the key is absent depends on what
		// JSONUtils.getString returns.
		graphicIcon = JSONUtils.getString(jsonData, kGameExperienceDefinition_IconKey);
		expDefinitionPath = JSONUtils.getString(jsonData, kGameExperienceDefinition_ExpDefinitionPathKey);
	}
	
	public String getName() {
		return experienceName;
	}

	public String getDescription() {
		return experienceDescription;
	}
	
	public boolean isOneTimeExperience() {
		return oneTimeOnly;
	}
	
	public String getIconName() {
		return graphicIcon;
	}

	public String getPath() {
		return expDefinitionPath;
	}
	
	/**
	 * Neither enum is referenced by the fields here, which hold categories and activity types as
	 * plain strings.
	 */
	public enum ExperienceCategory {
		Risk,
		Nutrition,
		Fitness,
		Environment,
		Lifestyle,
		BiotrackMom,
		BiotrackBaby
	};
	
	public enum ExperienceActivityType {
		Assess,
		Learn,
		Plan,
		Measure,
		Track,
		Share
	};
	
}
