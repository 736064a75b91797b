/*
 * Drives a running workout routine by turning incoming workout events into phase and segment
 * lifecycle steps and firing the routine's triggers. The constructor wraps each routine phase in a
 * live wrapper and clears every routine-level trigger. processWorkoutEvent is the main entry
 * point: timer ticks update elapsed phase and segment times, and in automatic timing mode they
 * complete and advance segments. Each lifecycle step checks routine triggers, then the current
 * segment's triggers, and then tells the delegate. The delegate supplies elapsed time and
 * distance, so it must be set before events arrive.
 */
package com.elvalio.kit.routines;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.routines.RoutinePhase.LiveRoutinePhase;
import com.elvalio.kit.routines.RoutineSegment.LiveRoutineSegment;
import com.elvalio.kit.routines.RoutineTrigger.TriggerHandler;
import com.elvalio.kit.workout.WorkoutEvent;
import com.elvalio.kit.workout.WorkoutEvent.WorkoutEventType;

import java.util.ArrayList;

public class LiveRoutine implements TriggerHandler {
	private static final String TAG = "ActiveRoutine";
	/**
	 * Callback contract for the host: the two request methods supply the clock and distance that
	 * all elapsed values are measured against, and the rest receive lifecycle notifications and
	 * fired trigger actions.
	 */
	public static interface LiveRoutineInterface {
		float routineDidRequestElapsedTimeValue();
		float routineDidRequestElapsedDistanceValue();


		void routineSegmentDidLaunch(RoutineSegment segment);
		void routineSegmentDidStart(RoutineSegment segment);
		void routineSegmentDidComplete(RoutineSegment segment);
		void routineSegmentDidChange(RoutineSegment segment);
		void routineSegmentTransitionDidComplete(RoutineSegment segment);

		void routinePhaseDidLaunch(RoutinePhase phase);
		void routinePhaseDidStart(RoutinePhase phase);
		void routinePhaseDidComplete(RoutinePhase phase);

		void routineDidRequestActionHandler(RoutineTrigger trigger);


	}

	/**
	 * Live wrappers in the same order as the routine's phases, so list indexes match phase indexes
	 * in the routine.
	 */
	ArrayList<LiveRoutinePhase> aryActivePhases;
	boolean complete;
	int startingPhaseIndex;

	String mainPhaseName;
	/**
	 * Index into aryActivePhases; -1 is treated as no current phase, and the field starts at 0,
	 * the first phase.
	 */
	int currentActivePhase;
	LiveRoutineInterface delegate;

	private Context context;
	private Routine routine;

	/**
	 * Application context is kept rather than the given one so the routine does not hold on to a
	 * shorter-lived context; it is used only to read the timing mode.
	 */
	public LiveRoutine(Context context, Routine knownRoutine) {
		this.context = context.getApplicationContext();
		this.routine = knownRoutine;
		
		//Reset Triggers
		for (int t = 0; t < knownRoutine.getTriggerCount(); t++) {
			RoutineTrigger trigger = knownRoutine.getTriggerAtIndex(t);
			trigger.setHasBeenTriggered(false);
		}
		
		complete = false;
		aryActivePhases = new ArrayList<LiveRoutinePhase>();
		
		int numPhases = knownRoutine.getNumPhases();
		for (int i = 0; i < numPhases; i++) {
			RoutinePhase rp = knownRoutine.getPhase(i);
			// LiveRoutinePhase is an inner class of RoutinePhase, so each wrapper is created
			// through its own phase instance.
			LiveRoutinePhase arp = rp.new LiveRoutinePhase(rp);
			aryActivePhases.add(arp);
		}
		
	}

	public void setDelegate(LiveRoutineInterface inDelegate)    {
		delegate = inDelegate;
	}
	
	
	
	public Routine getRoutine() {
		return routine;
	}

	public String getRoutineName() {
		return routine.getName();
	}
	
	public void setMainPhaseName(String aPhaseName) {
		mainPhaseName = aPhaseName;
	}
	
	public String getMainPhaseName() {
		return mainPhaseName;
	}
	
	float getTotalDurationTimeSeconds() {
		return routine.getTotalDurationSeconds();
	}


	public ArrayList<String> getVideoUrlsForRoutine() {
		ArrayList<String> arrVideoUrls = new ArrayList<String>();
		// Concatenates each phase's segment video URLs in phase order; duplicates are kept.
		for (LiveRoutinePhase arp : aryActivePhases) {
			arrVideoUrls.addAll(arp.requestVideoUrlsForRoutineSegments());
		}
		
		return arrVideoUrls;
	}
	
	public int getActivePhaseCount() {
		return aryActivePhases.size();
	}
	
	public LiveRoutinePhase getPhase(int phaseIndex) {
		return aryActivePhases.get(phaseIndex);
	}
	
	public LiveRoutinePhase getPhaseByName(String aName) {
		for (int i = 0; i < aryActivePhases.size(); i++) {
			LiveRoutinePhase arp = aryActivePhases.get(i);
			// Returns the first phase whose name matches exactly; throws if a phase name is null.
			if (arp.getName().equals(aName) ) return arp;
		}
		return null;
	}
	
	//PHASE HANDLING
	public void setStartingPhaseIndex(int startPhaseIndex) {
		startingPhaseIndex = startPhaseIndex;
	}

	public LiveRoutinePhase getStartingPhase() {
		return aryActivePhases.get(startingPhaseIndex);
	}
	
	public void setCurrentPhase(LiveRoutinePhase aPhase) {
		int index = aryActivePhases.indexOf(aPhase);
		// A phase not in the list leaves the current index unchanged instead of setting -1.
		if (index >= 0) {
			currentActivePhase = index;
		}
	}
	public  LiveRoutinePhase getCurrentPhase() {
		if (currentActivePhase != -1)   {
			return aryActivePhases.get(currentActivePhase);
		}
		return null;
	}

	public LiveRoutinePhase getNextPhase() {
		// With three phases and current index 2 there is no next phase, so this returns null.
		if ( (currentActivePhase != -1) && (currentActivePhase < aryActivePhases.size() - 1) ) {
			return aryActivePhases.get(currentActivePhase + 1);
		}
		return null;
	}
	LiveRoutinePhase getPreviousPhase() {
		if ( (currentActivePhase != -1) && (currentActivePhase > 0) ) {
			return aryActivePhases.get(currentActivePhase - 1);
		}
		return null;
	}


	void handlePhaseTimeElapsed()    {
		LiveRoutinePhase arp = getCurrentPhase();
		
		if (arp.hasStarted() )   {
			float currentTime = delegate.routineDidRequestElapsedTimeValue();
			
			// Elapsed is measured from the recorded start, e.g. a phase started at 30 s and a
			// clock of 75 s gives 45 s.
			float elapsedTime = currentTime - arp.getStartingSeconds();
			arp.setElapsedSeconds(elapsedTime);
		}
	}



	void handlePhaseLaunched() {
		LiveRoutinePhase arp = getCurrentPhase();

		checkTriggersForEvent(WorkoutEventType.ROUTINEPHASELAUNCHED);
		delegate.routinePhaseDidLaunch(arp.getRoutinePhase());
	}

	void handlePhaseStarted() {
		LiveRoutinePhase arp = getCurrentPhase();

		// The phase is marked started before its start time is recorded, so later ticks in
		// handlePhaseTimeElapsed can measure against it.
		arp.startPhase();

		float startingTime = delegate.routineDidRequestElapsedTimeValue();
		arp.setStartingSeconds(startingTime);

		checkTriggersForEvent(WorkoutEventType.ROUTINEPHASESTARTED);
		delegate.routinePhaseDidStart(arp.getRoutinePhase());
	}

	void handlePhaseCompleted() {

		LiveRoutinePhase arp = getCurrentPhase();

		// Elapsed time and completion triggers apply only to a phase that actually started; the
		// delegate is told of completion either way.
		if (arp.hasStarted() == true) {
			float endingTime = delegate.routineDidRequestElapsedTimeValue();
			arp.setElapsedSeconds(endingTime - arp.getStartingSeconds());

			checkTriggersForEvent(WorkoutEventType.ROUTINEPHASECOMPLETE);

		}

		delegate.routinePhaseDidComplete(arp.getRoutinePhase());

	}






	//SEGMENT HANDLING
	public LiveRoutineSegment getCurrentSegment() {
		if (currentActivePhase != -1) {
			LiveRoutinePhase arp = getPhase(currentActivePhase);
			return arp.getCurrentSegment();
		}
		return null;
	}
	public void setCurrentSegment(LiveRoutineSegment arSegment)    {
		
		if (currentActivePhase != -1)   {
			LiveRoutinePhase arp = getPhase(currentActivePhase);
			arp.setCurrentSegment(arSegment);

			// The segment is read back from the phase for the delegate, and this call needs the
			// delegate to be set.
			LiveRoutineSegment arCurrentSegment = getCurrentSegment();
			delegate.routineSegmentDidChange(arCurrentSegment.getRoutineSegment());
		}
	}
	
	public LiveRoutineSegment getNextSegment() {
		if (currentActivePhase != -1) {
			LiveRoutinePhase arp = getPhase(currentActivePhase);
			return arp.getNextSegment();
		}
		return null;
	}
	public LiveRoutineSegment getPreviousSegment() {
		if (currentActivePhase != -1) {
			LiveRoutinePhase arp = getPhase(currentActivePhase);
			return arp.getPreviousSegment();
		}
		return null;
	}



	void handleSegmentLaunched() {

		
		LiveRoutineSegment arSegment = getCurrentSegment();
		// Resets the segment for a fresh run: a 5-second transition window, zero elapsed time, and
		// cleared started and transition flags, so a segment can be launched again.
		arSegment.setTransitionSeconds(5f);
		arSegment.setElapsedSeconds(0f);
		arSegment.resetStarted();
		arSegment.resetTransitionCompleted();
		
		checkTriggersForEvent(WorkoutEventType.ROUTINESEGMENTLAUNCHED);
		
		delegate.routineSegmentDidLaunch(arSegment.getRoutineSegment());
	}
	
	void handleSegmentStarted() {

		LiveRoutineSegment arSegment = getCurrentSegment();
		
		arSegment.startSegment();
		
		// Start time comes from the delegate's clock, the same clock later ticks use, so the
		// elapsed values stay consistent.
		float startingTime = delegate.routineDidRequestElapsedTimeValue();
		arSegment.setStartingSeconds(startingTime);
		
		checkTriggersForEvent(WorkoutEventType.ROUTINESEGMENTSTARTED);
		
		delegate.routineSegmentDidStart(arSegment.getRoutineSegment());
	}
	
	void handleSegmentTransitionCompleted() {
		LiveRoutineSegment ars = getCurrentSegment();
		// Setting this flag first stops the tick loop from completing the transition a second
		// time.
		ars.setTransitionCompleted();
		
		checkTriggersForEvent(WorkoutEventType.ROUTINESEGMENTTRANSITIONCOMPLETE);
		
		delegate.routineSegmentTransitionDidComplete(ars.getRoutineSegment());
	}


	void handleSegmentTimeElapsed() {
		LiveRoutineSegment ars = getCurrentSegment();
		
		if (ars.hasStarted() ) {
			float currentTime = delegate.routineDidRequestElapsedTimeValue();
			
			float elapsedTime = currentTime - ars.getStartingSeconds();
			
			ars.setElapsedSeconds(elapsedTime);
			
			// Only automatic timing mode moves through segments on its own; other modes leave
			// completion to explicit events.
			RoutineManager.RoutineTimingMode rtm = RoutineManager.getRoutineTimingMode(context);
			if (rtm == RoutineManager.RoutineTimingMode.AUTOMATIC)   {
				
				float totalTime = ars.getTotalDuration();
				
				// Logs when the total lies outside the 20 to 60 second range; the log text
				// mentions only the upper bound.
				if ( (totalTime > 60f) || (totalTime < 20f)) {
					DebugLog.i(TAG,"Duration > 60 seconds");
				}
				
				
				// The transition ends once, on the first tick past the transition window, e.g.
				// after 5 s with the default set at launch.
				if ( ( (elapsedTime > ars.getTransitionSeconds() ) && (ars.hasTransitionCompleted() == false) )   ) {
					handleSegmentTransitionCompleted();
				}
				
				// Example: a 30 s segment started at 100 s completes on the tick at 130 s or
				// later.
				if ( elapsedTime >= totalTime)   {
					
					handleSegmentCompleted();

					LiveRoutineSegment nextSegment = getNextSegment();
					// No next segment means the phase has run out of segments, so the phase is
					// completed instead of advancing.
					if (nextSegment == null) {
						    handlePhaseCompleted();

						getNextPhase();
					}  else   {
						// Advancing is done in order: make it current, then launch it, which
						// resets its state, then start it, which records its start time.
						setCurrentSegment(nextSegment);

						handleSegmentLaunched();

						handleSegmentStarted();
					}
				}
			}
			
		}
	}


	void handleSegmentCompleted() {

		LiveRoutineSegment arSegment = getCurrentSegment();

		// Completion triggers fire only for a started segment, but the delegate is always
		// notified.
		if (arSegment.hasStarted() == true)     {
			checkTriggersForEvent(WorkoutEventType.ROUTINESEGMENTCOMPLETE);
		}

		delegate.routineSegmentDidComplete(arSegment.getRoutineSegment());
	}


	boolean isComplete()    {
		return true;
	}

	

	/**
	 * Routine-level triggers are checked before the current segment's triggers; this needs a
	 * current segment to exist.
	 */
	void checkTriggersForEvent(WorkoutEventType eventType) {
		DebugLog.i(TAG,"checkTriggersForEvent(): "+eventType);
		
		//Process Routine Triggers
		int numTriggers = routine.getTriggerCount();
		for (int t = 0; t < numTriggers; t++) {
			RoutineTrigger trigger = routine.getTriggerAtIndex(t);
			if (trigger.getEventType() == eventType) {
				processTriggerAction(trigger);
			}
		}
		
		//Get Segment Triggers
		LiveRoutineSegment currentSegment = getCurrentSegment();
		currentSegment.checkTriggersForEvent(eventType, this);
	}
	
	void checkTriggersForSecondsElapsed(int secondsElapsed) {
		int numTriggers = routine.getTriggerCount();
		for (int t = 0; t < numTriggers; t++) {
			RoutineTrigger trigger = routine.getTriggerAtIndex(t);
			if (trigger.getEventType() == WorkoutEventType.WORKOUTTIMER) {
				// The threshold is truncated, so a 90.7 threshold fires once 90 whole seconds have
				// elapsed.
				int thresholdValue = (int)trigger.getThresholdValue();
				// Uses at-or-past rather than equality, so a tick that skips the exact second
				// still fires; repeats are stopped in processTriggerAction.
				if (thresholdValue <= secondsElapsed) {
					processTriggerAction(trigger);
				}
			}
		}
		
		//Get Segment Triggers
		LiveRoutineSegment currentSegment = getCurrentSegment();
		currentSegment.checkTriggersForSecondsElapsed(secondsElapsed,this);

	}
	
	void checkTriggersForDistanceElapsed(float distanceElapsed) {
		int numTriggers = routine.getTriggerCount();
		for (int t = 0; t < numTriggers; t++) {
			RoutineTrigger trigger = routine.getTriggerAtIndex(t);
			if (trigger.getEventType() == WorkoutEventType.WORKOUTDISTANCE) {
				float thresholdValue = trigger.getThresholdValue();
				// Distance is compared as a float without truncation, in whatever unit the
				// delegate reports.
				if (thresholdValue <= distanceElapsed) {
					processTriggerAction(trigger);
				}
			}
		}
		
		//Get Segment Triggers
		LiveRoutineSegment currentSegment = getCurrentSegment();
		currentSegment.checkTriggersForDistanceElapsed(distanceElapsed, this);
	}
	
	@Override
	public void processTriggerAction(RoutineTrigger trigger) {
		// Each trigger fires at most once until a new LiveRoutine resets it; the flag is set even
		// when there is no delegate to act on it.
		if (!trigger.hasBeenTriggered) {
			trigger.setHasBeenTriggered(true);
			if (delegate != null) {
				delegate.routineDidRequestActionHandler(trigger);
			}
		}
	}

	public void processWorkoutEvent(WorkoutEvent event) {
		DebugLog.i(TAG,"processWorkoutEvent: "+event.getEventType());
		WorkoutEventType workoutEventType = event.getEventType();
		switch (workoutEventType) {
			case WORKOUTTIMER: 	{
				if (delegate != null) {
					// Elapsed time is truncated to whole seconds for triggers, e.g. 12.9 s is
					// checked as 12.
					float elapsedWorkoutTime = delegate.routineDidRequestElapsedTimeValue();
					checkTriggersForSecondsElapsed( (int) elapsedWorkoutTime);
					
					// Phase time is updated before segment time, because the segment step may
					// complete the phase or move to another segment.
					handlePhaseTimeElapsed();
					
					handleSegmentTimeElapsed();
				}
				break;
			}
			case ROUTINESEGMENTLAUNCHED: {
				handleSegmentLaunched();
				break;
			}
			case ROUTINESEGMENTSTARTED: {
				handleSegmentStarted();
				break;
			}
			case ROUTINESEGMENTCOMPLETE: {
				handleSegmentCompleted();
				break;
			}
			case ROUTINEPHASELAUNCHED: {
				handlePhaseLaunched();
				break;
			}
			case ROUTINEPHASESTARTED: {
				handlePhaseStarted();
				break;
			}
			case ROUTINEPHASECOMPLETE: {
				handlePhaseCompleted();
				break;
			}
			// Pausing needs no work here; elapsed values are taken from the delegate's clock on
			// each tick.
			case WORKOUTPAUSED:
				break;
			case WORKOUTRESUMED: {
				// On resume, a phase or segment that never started is started now, so a routine
				// resumed before its first start still begins timing.
				LiveRoutinePhase activePhase = getCurrentPhase();
				if (activePhase != null) {
					if (!activePhase.hasStarted()) {
						handlePhaseStarted();
					}
				}
				LiveRoutineSegment activeSegment = getCurrentSegment();
				if (activeSegment != null) {
					if (!activeSegment.hasStarted()) {
						handleSegmentStarted();
					}
				}
				break;
			}
			case WORKOUTDISTANCE: {
				if (delegate != null) {
					float elapsedWorkoutDistance = delegate.routineDidRequestElapsedDistanceValue();
					checkTriggersForDistanceElapsed(elapsedWorkoutDistance);
				}
				break;
			}
			default: {
				// Any other event type only checks triggers whose event type matches it.
				checkTriggersForEvent(workoutEventType);
				break;
			}
		}
	}
	
}
