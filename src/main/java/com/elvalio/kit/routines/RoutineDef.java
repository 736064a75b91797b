package com.elvalio.kit.routines;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.routines.RoutinePhase.LiveRoutinePhase;
import com.elvalio.kit.workout.WorkoutEvent;
import com.elvalio.kit.workout.WorkoutEvent.WorkoutEventType;
import com.elvalio.kit.workout.WorkoutManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A routine the user can pick for a workout, most often a fitness assessment: the settings that
 * the assessment screens and AssessmentResults read, and the Routine it runs. While the workout
 * runs, WorkoutManager hands every workout event here; a LiveRoutine turns them into phase and
 * segment progress, and this object, as its delegate, moves on to the next phase and carries out
 * the trigger actions.
 */
public class RoutineDef implements LiveRoutine.LiveRoutineInterface {
	private static final String TAG = "RoutineDef";

	String id;
	String name;
	boolean assessment;
	boolean createHeartZonesFromLactateThreshold;
	boolean createHeartZonesFromMaxHr;
	boolean requiresHrData;
	boolean requiresSpeedData;
	boolean shouldCalcRestingHr;
	boolean shouldCalcVO2Max;
	boolean suppressStandardVoiceAlerts;
	int vO2MaxCalcMethod;
	int workoutType;
	int durationInSeconds;
	float effortAdjustmentFactor;
	float minimumRequiredDistance;
	String routineInfoURL;
	String routineInfoResource;
	String voiceName;

	Routine routine = new Routine();

	private LiveRoutine liveRoutine;
	private boolean routineComplete;

	/**
	 * Reads the object that Workout.writeRoutine writes, {"routineDef": {...}}, whose flags and
	 * numbers may be strings ("true", "3"). A bundled definition also has "phaseList" and
	 * "triggerList" beside "routineDef": the phases and routine-level triggers that it runs.
	 */
	public RoutineDef(JSONObject jsonObject) {
		JSONObject def = JSONUtils.getJSONObject(jsonObject, "routineDef");
		if (def == null) {
			def = new JSONObject();
		}
		id = JSONUtils.getString(def, "id");
		name = JSONUtils.getString(def, "name");
		assessment = JSONUtils.getBoolean(def, "assessment");
		createHeartZonesFromLactateThreshold = JSONUtils.getBoolean(def, "createheartzonesfromlactatethreshold");
		createHeartZonesFromMaxHr = JSONUtils.getBoolean(def, "createheartzonesfrommaxhr");
		requiresHrData = JSONUtils.getBoolean(def, "requireshrdata");
		requiresSpeedData = JSONUtils.getBoolean(def, "requiresspeeddata");
		shouldCalcRestingHr = JSONUtils.getBoolean(def, "shouldcalcrestinghr");
		shouldCalcVO2Max = JSONUtils.getBoolean(def, "shouldcalcvo2max");
		suppressStandardVoiceAlerts = JSONUtils.getBoolean(def, "suppressstandardvoicealerts");
		vO2MaxCalcMethod = def.optInt("v02maxcalcmethod", 0);
		workoutType = def.optInt("workoutType", 0);
		durationInSeconds = def.optInt("duration", 0);
		effortAdjustmentFactor = (float) def.optDouble("effortadjustmentfactor", 0);
		minimumRequiredDistance = (float) def.optDouble("minimumrequireddistance", 0);
		routineInfoURL = JSONUtils.getString(def, "routineinfourl");
		routineInfoResource = JSONUtils.getString(def, "routineinforesource");
		voiceName = JSONUtils.getString(def, "voicename");

		routine.setId(id);
		routine.setName(name);
		JSONArray phases = JSONUtils.getJSONArray(jsonObject, "phaseList");
		for (int i = 0; phases != null && i < phases.length(); i++) {
			RoutinePhase phase = new RoutinePhase();
			phase.fromJson(JSONUtils.getJSONObjectFromArray(phases, i));
			routine.addPhase(phase);
		}
		JSONArray triggers = JSONUtils.getJSONArray(jsonObject, "triggerList");
		for (int i = 0; triggers != null && i < triggers.length(); i++) {
			RoutineTrigger trigger = new RoutineTrigger();
			trigger.fromJson(JSONUtils.getJSONObjectFromArray(triggers, i));
			routine.addTrigger(trigger);
		}
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public boolean isAssessment() { return assessment; }
	public boolean getShouldCreateHeartZonesFromLactateThreshold() { return createHeartZonesFromLactateThreshold; }
	public boolean getShouldCreateHeartZonesFromMaxHr() { return createHeartZonesFromMaxHr; }
	public boolean getRequiresHrData() { return requiresHrData; }
	public boolean getRequiresSpeedData() { return requiresSpeedData; }
	public boolean getShouldCalcRestingHr() { return shouldCalcRestingHr; }
	public boolean getShouldCalcVO2Max() { return shouldCalcVO2Max; }
	public boolean getShouldSuppressStandardVoiceAlerts() { return suppressStandardVoiceAlerts; }
	public int getVO2MaxCalcMethod() { return vO2MaxCalcMethod; }
	public int getWorkoutType() { return workoutType; }
	public int getDurationInSeconds() { return durationInSeconds; }
	public float getEffortAdjustmentFactor() { return effortAdjustmentFactor; }
	/** In miles. */
	public float getMinimumRequiredDistance() { return minimumRequiredDistance; }
	public String getRoutineInfoURL() { return routineInfoURL; }
	public String getRoutineInfoResource() { return routineInfoResource; }

	/**
	 * WORKOUTLAUNCHED starts a fresh run and launches the first phase and segment; the first
	 * WORKOUTRESUMED (recording starts) starts them. Once the last phase has completed, the clock
	 * and distance no longer reach the routine, but other events still reach its triggers. A
	 * definition without phases (as read back from a saved workout) ignores events.
	 */
	public void processWorkoutEvent(WorkoutEvent event) {
		WorkoutEventType type = event.getEventType();
		if (type == WorkoutEventType.WORKOUTLAUNCHED) {
			liveRoutine = null;
			routineComplete = false;
			if (routine.getNumPhases() > 0) {
				liveRoutine = new LiveRoutine(ElvalioApplication.get(), routine);
				liveRoutine.setDelegate(this);
			}
		}
		if (liveRoutine == null) {
			return;
		}
		if (routineComplete && (type == WorkoutEventType.WORKOUTTIMER || type == WorkoutEventType.WORKOUTDISTANCE)) {
			return;
		}
		liveRoutine.processWorkoutEvent(event);

		if (type == WorkoutEventType.WORKOUTLAUNCHED) {
			launchPhase(liveRoutine.getStartingPhase());
		}
	}

	private void launchPhase(LiveRoutinePhase phase) {
		liveRoutine.setCurrentPhase(phase);
		sendRoutineEvent(WorkoutEventType.ROUTINEPHASELAUNCHED);
		liveRoutine.setCurrentSegment(phase.getFirstSegment());
		sendRoutineEvent(WorkoutEventType.ROUTINESEGMENTLAUNCHED);
	}

	private void sendRoutineEvent(WorkoutEventType type) {
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(type);
		liveRoutine.processWorkoutEvent(event);
	}

	@Override
	public float routineDidRequestElapsedTimeValue() {
		return WorkoutManager.getInstance().getWorkoutElapsedTimeValue();
	}

	@Override
	public float routineDidRequestElapsedDistanceValue() {
		return WorkoutManager.getInstance().getWorkoutElapsedDistanceValue();
	}

	@Override
	public void routineSegmentDidLaunch(RoutineSegment segment) {
		DebugLog.i(TAG, "segment launched: " + segment.getName());
	}

	@Override
	public void routineSegmentDidStart(RoutineSegment segment) {
		DebugLog.i(TAG, "segment started: " + segment.getName());
	}

	@Override
	public void routineSegmentDidComplete(RoutineSegment segment) {
		DebugLog.i(TAG, "segment complete: " + segment.getName());
	}

	@Override
	public void routineSegmentDidChange(RoutineSegment segment) {
		DebugLog.i(TAG, "segment changed: " + segment.getName());
	}

	@Override
	public void routineSegmentTransitionDidComplete(RoutineSegment segment) {
		DebugLog.i(TAG, "segment transition complete: " + segment.getName());
	}

	@Override
	public void routinePhaseDidLaunch(RoutinePhase phase) {
		DebugLog.i(TAG, "phase launched: " + phase.getName());
	}

	@Override
	public void routinePhaseDidStart(RoutinePhase phase) {
		DebugLog.i(TAG, "phase started: " + phase.getName());
	}

	/**
	 * The workout is running, so the next phase is launched and started at once. After the last
	 * phase the routine is complete.
	 */
	@Override
	public void routinePhaseDidComplete(RoutinePhase phase) {
		DebugLog.i(TAG, "phase complete: " + phase.getName());
		LiveRoutinePhase nextPhase = liveRoutine.getNextPhase();
		if (nextPhase != null) {
			launchPhase(nextPhase);
			sendRoutineEvent(WorkoutEventType.ROUTINEPHASESTARTED);
			sendRoutineEvent(WorkoutEventType.ROUTINESEGMENTSTARTED);
		} else {
			DebugLog.i(TAG, "routine complete: " + name);
			routineComplete = true;
		}
	}

	/**
	 * A voice action speaks the trigger's clip (the STD_ clips are the standard announcements);
	 * a recovery action ends the active part of the workout and starts its recovery.
	 */
	@Override
	public void routineDidRequestActionHandler(RoutineTrigger trigger) {
		RoutineTrigger.ActionType actionType = trigger.getActionType();
		DebugLog.i(TAG, "trigger action: " + actionType + " " + trigger.getActionContent());
		if (actionType == RoutineTrigger.ActionType.VOICE) {
			WorkoutManager.getInstance().playVoiceMessage(trigger.getActionContent(), voiceName);
		} else if (actionType == RoutineTrigger.ActionType.STARTRECOVERY) {
			WorkoutManager.getInstance().beginRecovery();
		}
	}
}
