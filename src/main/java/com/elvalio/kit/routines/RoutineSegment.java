/*
 * Holds a routine set's definition as read from JSON (name, repeat count, optional video,
 * intervals and triggers) and, through the inner LiveRoutineSegment, the running state of one pass
 * through it. fromJson fills the lists, getTotalDurationSeconds sums the intervals against
 * numRepeats, and the live object scans the definition's triggers and hands each match to a
 * TriggerHandler. The RoutineTrigger objects belong to the definition and are shared by every live
 * object built from it.
 */
package com.elvalio.kit.routines;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.workout.WorkoutEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static definition of one set of a routine phase: its intervals, played numRepeats times, plus
 * segment-level triggers and an optional video. LiveRoutineSegment is the per-workout running
 * state built from it.
 */
public class RoutineSegment {
	private static final String TAG = "RoutineSegment";

	/**
	 * Inner, non-static class, so it is created from a RoutineSegment instance; it reads the
	 * definition only through its routineSegment field, not through the enclosing instance.
	 */
	public class LiveRoutineSegment {
		RoutineSegment routineSegment;

		/**
		 * These flags and times start as false and 0 and change only through the setters below;
		 * nothing here derives one from another.
		 */
		boolean hasStarted;
		boolean transitionCompleted;
		float startingSeconds;
		float elapsedSeconds;
		float transitionSeconds;

		/**
		 * As LiveRoutine does for routine triggers, the segment's fired flags are cleared so each
		 * trigger can fire once during this run.
		 */
		public LiveRoutineSegment(RoutineSegment routineSegment) {
			this.routineSegment = routineSegment;
			// The flags live on the shared RoutineTrigger objects, so building a new live segment
			// from the same definition also re-arms the triggers for any other live object that
			// uses it.
			for (RoutineTrigger trigger : routineSegment.aryTriggers) {
				trigger.setHasBeenTriggered(false);
			}
		}

		public RoutineSegment getRoutineSegment() {
			return routineSegment;
		}

		public boolean hasVideo() {
			return routineSegment.videoName != null;
		}

		public String getVideoName() {
			return routineSegment.videoName;
		}

		public boolean hasStarted() { return hasStarted; }
		public void startSegment() { hasStarted = true; }
		public void resetStarted() { hasStarted = false; }

		public boolean hasTransitionCompleted() { return transitionCompleted; }
		public void setTransitionCompleted() { transitionCompleted = true; }
		public void resetTransitionCompleted() { transitionCompleted = false; }

		public float getStartingSeconds() {
			return startingSeconds;
		}
		public void setStartingSeconds(float seconds) {
			startingSeconds = seconds;
		}
		public float getElapsedSeconds() {
			return elapsedSeconds;
		}
		public void setElapsedSeconds(float seconds) {
			elapsedSeconds = seconds;
		}
		public float getTransitionSeconds() {
			return transitionSeconds;
		}
		public void setTransitionSeconds(float seconds) {
			transitionSeconds = seconds;
		}

		/**
		 * Seconds of all timed intervals, repeats included.
		 */
		public float getTotalDuration() {
			return routineSegment.getTotalDurationSeconds();
		}

		/**
		 * Same rules as LiveRoutinePhase: matches on event type alone.
		 */
		public void checkTriggersForEvent(WorkoutEvent.WorkoutEventType eventType, RoutineTrigger.TriggerHandler handler) {
			for (int i = 0; i < routineSegment.getTriggerCount(); i++) {
				RoutineTrigger trigger = routineSegment.getTriggerAtIndex(i);
				if (trigger.getEventType() == eventType) {
					DebugLog.i(TAG, "LiveSegment checkTriggersForEvent. found trigger");
					handler.processTriggerAction(trigger);
				}
			}
		}

		/**
		 * Passes to the handler each WORKOUTTIMER trigger whose threshold, truncated to int, is at
		 * or below seconds: a threshold of 30.9 matches once seconds reaches 30. This loop does
		 * not read the fired flag, so each call hands over every trigger already passed.
		 */
		public void checkTriggersForSecondsElapsed(int seconds, RoutineTrigger.TriggerHandler handler) {
			for (int i = 0; i < routineSegment.getTriggerCount(); i++) {
				RoutineTrigger trigger = routineSegment.getTriggerAtIndex(i);
				if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTTIMER
						&& (int) trigger.getThresholdValue() <= seconds) {
					DebugLog.i(TAG, "LiveSegment checkTriggersForSecondsElapsed. found trigger");
					handler.processTriggerAction(trigger);
				}
			}
		}

		/**
		 * Works like the timer check, but the float threshold is not truncated: a threshold of 0.5
		 * matches at a distance of 0.5 and not at 0.49.
		 */
		public void checkTriggersForDistanceElapsed(float distance, RoutineTrigger.TriggerHandler handler) {
			for (int i = 0; i < routineSegment.getTriggerCount(); i++) {
				RoutineTrigger trigger = routineSegment.getTriggerAtIndex(i);
				if (trigger.getEventType() == WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE
						&& trigger.getThresholdValue() <= distance) {
					DebugLog.i(TAG, "LiveSegment checkTriggersForDistanceElapsed. found trigger");
					handler.processTriggerAction(trigger);
				}
			}
		}
	}

	String name;
	String videoName;
	/**
	 * Defaults to 1, so a segment without "repeats" plays its intervals once.
	 */
	int numRepeats = 1;

	ArrayList<RoutineInterval> aryIntervals = new ArrayList<RoutineInterval>();
	ArrayList<RoutineTrigger> aryTriggers = new ArrayList<RoutineTrigger>();

	public String getName() {
		return name;
	}

	public int getNumIntervals() {
		return aryIntervals.size();
	}

	public RoutineInterval getInterval(int index) {
		return aryIntervals.get(index);
	}

	public int getNumRepeats() {
		return numRepeats;
	}

	/**
	 * Multiplies each interval's own total by numRepeats: intervals of 60 and 30 seconds with 3
	 * repeats give 180 + 90 = 270. No intervals, or 0 repeats, give 0.
	 */
	public float getTotalDurationSeconds() {
		float duration = 0f;
		for (RoutineInterval ri : aryIntervals) {
			duration += ri.getTotalDurationSeconds() * numRepeats;
		}
		return duration;
	}

	int getTriggerCount() {
		return aryTriggers.size();
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to getTriggerCount() - 1, as ArrayList.get does;
	 * getInterval behaves the same.
	 */
	RoutineTrigger getTriggerAtIndex(int index) {
		return aryTriggers.get(index);
	}

	/**
	 * Reads "title", "repeats", "video", "intervalList" and "triggerList"; missing keys keep the
	 * current values.
	 */
	void fromJson(JSONObject obj) {
		if (obj.has("title")) {
			name = JSONUtils.getString(obj, "title");
		}
		if (obj.has("repeats")) {
			numRepeats = JSONUtils.getInt(obj, "repeats");
		}
		if (obj.has("video")) {
			videoName = JSONUtils.getString(obj, "video");
		}

		// A present intervalList replaces every interval, even when it is empty; when
		// JSONUtils.getJSONArray gives null, the old intervals stay.
		JSONArray jaIntervals = JSONUtils.getJSONArray(obj, "intervalList");
		if (jaIntervals != null) {
			aryIntervals.clear();
			for (int i = 0; i < jaIntervals.length(); i++) {
				RoutineInterval ri = new RoutineInterval();
				ri.fromJson(JSONUtils.getJSONObjectFromArray(jaIntervals, i));
				aryIntervals.add(ri);
			}
		}

		// Triggers follow the same replace-or-keep rule. Live segments fetch triggers through
		// getTriggerAtIndex on each check, so a reload changes what they test.
		JSONArray jaTriggers = JSONUtils.getJSONArray(obj, "triggerList");
		if (jaTriggers != null) {
			aryTriggers.clear();
			for (int i = 0; i < jaTriggers.length(); i++) {
				RoutineTrigger trigger = new RoutineTrigger();
				trigger.fromJson(JSONUtils.getJSONObjectFromArray(jaTriggers, i));
				aryTriggers.add(trigger);
			}
		}
	}
}
