/*
 * Describes one routine trigger: a workout event type and a threshold that decide when it fires,
 * and an action type with content that say what happens. fromJson fills these from JSON, turning
 * the action name into an ActionType through a static map built on first use. LiveRoutinePhase
 * compares the event type and threshold against workout progress and hands matching triggers to a
 * TriggerHandler.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RoutineTrigger {

	WorkoutEvent.WorkoutEventType eventType;
	/**
	 * Seconds for timer triggers, where LiveRoutinePhase truncates it to an int, and miles for
	 * distance triggers.
	 */
	float thresholdValue;
	
	ActionType actionType; //action to perform (speak, etc)
	String strActionContent; //content of where action happens (string to speak, url to visual, etc)
	
	boolean onlyTriggerOnce; //Trigger should be only fired once
	boolean hasBeenTriggered; //Whether the trigger has been fired
	
	
	public static enum ActionType {
		VOICE,
		VISUAL,
		VIDEO,
		SHOWIMAGE,
		STARTRECOVERY,
		ENDWORKOUT
	}
	
	static Map<String,ActionType> actionTypeMap;
	
	public WorkoutEvent.WorkoutEventType getEventType() {
		return eventType;
	}
	
	public void setEventType(WorkoutEvent.WorkoutEventType eventType) {
		this.eventType = eventType;
	}

	public float getThresholdValue() {
		return thresholdValue;
	}
	
	public void setThresholdValue(float thresholdValue) {
		this.thresholdValue = thresholdValue;
	}
	
	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}
	
	public String getActionContent() {
		return strActionContent;
	}
	public void setActionContent(String strActionContent) {
		this.strActionContent = strActionContent;
	}

	boolean onlyTriggerOnce() { return onlyTriggerOnce; }
	void setOnlyTriggerOnce(boolean triggerOnce) {
		this.onlyTriggerOnce = triggerOnce;
	}

    boolean hasBeenTriggered()
    {
        return hasBeenTriggered;
    }

    void setHasBeenTriggered(boolean triggered)
    {
        this.hasBeenTriggered = triggered;
    }
	
	//Pass back processed trigger from workout
	public interface TriggerHandler
	{
		void processTriggerAction(RoutineTrigger trigger);
	}
	
	/**
	 * Each key is optional and a missing one leaves its field as it was; an action name not in the
	 * map sets actionType to null.
	 */
	void fromJson(JSONObject jsonObject) {
		if (jsonObject.has("event")) {
			setEventType(WorkoutEvent.getEventTypeAsEnum(JSONUtils.getString(jsonObject, "event")));
		}
		if (jsonObject.has("threshold")) {
			setThresholdValue(JSONUtils.getFloat(jsonObject, "threshold"));
		}
		if (jsonObject.has("action")) {
			setActionType(getTriggerActionTypeAsEnum(JSONUtils.getString(jsonObject, "action")));
		}
		if (jsonObject.has("content")) {
			setActionContent(JSONUtils.getString(jsonObject, "content"));
		}
	}

	void toJson(JSONObject jsonObject) {
		
	}
	
	/**
	 * The map is built once on the first call and then shared by all triggers. Lookup is exact and
	 * case-sensitive, and any name without an entry, such as "endWorkout", returns null.
	 */
	static ActionType getTriggerActionTypeAsEnum(String action) {
		if (actionTypeMap == null)
		{
			 actionTypeMap = new HashMap<String, ActionType>();  
			 actionTypeMap.put("voiceAlert", ActionType.VOICE);
			 actionTypeMap.put("visualAlert", ActionType.VISUAL);
			 actionTypeMap.put("video", ActionType.VIDEO);
			 actionTypeMap.put("showImage", ActionType.SHOWIMAGE);
			 actionTypeMap.put("startRecovery", ActionType.STARTRECOVERY);
		}
		
		ActionType at = actionTypeMap.get(action);
		return at;
	}
	

}
