package com.elvalio.kit.workout;

/**
 * Something that happened in the running workout (launch, timer tick, distance, pause, resume,
 * recovery) or in the routine attached to it (phase and segment progress). WorkoutManager hands
 * each event on to the workout's routine, whose triggers are keyed on the event type.
 */
public class WorkoutEvent {

	public static enum WorkoutEventType {
		WORKOUTLAUNCHED,
		WORKOUTTIMER,
		WORKOUTDISTANCE,
		WORKOUTPAUSED,
		WORKOUTRESUMED,
		RECOVERYSTARTED,
		RECOVERYENDED,
		ROUTINEPHASELAUNCHED,
		ROUTINEPHASESTARTED,
		ROUTINEPHASECOMPLETE,
		ROUTINESEGMENTLAUNCHED,
		ROUTINESEGMENTSTARTED,
		ROUTINESEGMENTTRANSITIONCOMPLETE,
		ROUTINESEGMENTCOMPLETE
	}

	WorkoutEventType eventType;

	public WorkoutEventType getEventType() {
		return eventType;
	}

	public void setEventType(WorkoutEventType eventType) {
		this.eventType = eventType;
	}

	/**
	 * Maps a trigger's "event" string to its type, ignoring case, so "workoutTimer" gives
	 * WORKOUTTIMER. Unknown strings give null.
	 */
	public static WorkoutEventType getEventTypeAsEnum(String event) {
		for (WorkoutEventType type : WorkoutEventType.values()) {
			if (type.name().equalsIgnoreCase(event)) {
				return type;
			}
		}
		return null;
	}
}
