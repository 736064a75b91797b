/*
 * Holds one routine's phases and routine-level triggers in two lists kept in insertion order;
 * RoutineDef fills them from its JSON, and LiveRoutine is built on the result to run it.
 */
package com.elvalio.kit.routines;

import java.util.ArrayList;

/**
 * A whole routine: its phases in play order (for example warm-up, main set, cool-down) plus
 * routine-level triggers. LiveRoutine runs one.
 */
public class Routine {

	String id;
	String name;
	String description;
	String activityType;

	/**
	 * Phases play in the order they were added; getPhase indexes this list directly, so an index
	 * outside 0 to getNumPhases() - 1 throws.
	 */
	ArrayList<RoutinePhase> aryPhases = new ArrayList<RoutinePhase>();
	ArrayList<RoutineTrigger> aryTriggers = new ArrayList<RoutineTrigger>();

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public void addPhase(RoutinePhase phase) {
		aryPhases.add(phase);
	}

	public int getNumPhases() {
		return aryPhases.size();
	}

	public RoutinePhase getPhase(int index) {
		return aryPhases.get(index);
	}

	public void addTrigger(RoutineTrigger trigger) {
		aryTriggers.add(trigger);
	}

	public int getTriggerCount() {
		return aryTriggers.size();
	}

	public RoutineTrigger getTriggerAtIndex(int index) {
		return aryTriggers.get(index);
	}

	/**
	 * Sums each phase's own total, so phases of 300 and 1200 seconds give 1500; a routine with no
	 * phases gives 0.
	 */
	public float getTotalDurationSeconds() {
		float duration = 0f;
		for (RoutinePhase phase : aryPhases) {
			duration += phase.getTotalDurationSeconds();
		}
		return duration;
	}
}
