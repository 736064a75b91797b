/*
 * Builds and keeps the single current ActiveWorkout for the whole app, and routes workout events
 * and voice clip requests to it. getInstance(Context) must run before the no-argument getInstance,
 * which throws until an instance exists. setupWorkout and setupAssessment each clear the debug log
 * and store the workout type, quick-start flag and location in static fields. They then call
 * createWorkout, which reads those fields to tag the new workout and set its location;
 * setupAssessment also attaches the selected routine. The remaining methods use activeWorkout
 * without a null check, so they need a prior setup and no clearActiveWorkout in between.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.voice.VoiceMessage;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;

/**
 * Singleton for defining the workout type (currently active)
 * and keeping the application-wide single instance of ActiveWorkout
 *
 */
public class WorkoutManager {

    private final static String TAG = "WorkoutManager";

    /**
     * Assigned only by getInstance(Context), and stays null until that first call.
     */
    public static WorkoutManager instance = null;

    /**
     * Package-private; each createWorkout call replaces it, and clearActiveWorkout sets it to
     * null.
     */
    ActiveWorkout activeWorkout = null;
    private Context context = null;


    /**
     * These are static, so they hold the values from the most recent setup call, and createWorkout
     * reads them rather than taking parameters.
     */
    private static boolean isQuickStart = false;
    private static WorkoutTypeDef currentWorkoutType = null;
    private static WorkoutType.WorkoutLocation workoutLocation = null;

    private WorkoutManager(Context context) {
        // Keeps the application context instead of the one passed in, so the long-lived singleton
        // does not hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public static WorkoutManager getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            // Create the instance
            instance = new WorkoutManager(context);
        }

        // Return the instance
        return instance;
    }    

    /**
     * Callers that have no Context use this overload, which throws a RuntimeException if
     * getInstance(Context) has not yet run.
     */
    public static WorkoutManager getInstance() {
        if (instance == null) {
            // Throw Exception, the WorkoutManager should already exist by this point...
            throw new RuntimeException("WorkoutManager instance does not exist. Be sure to call getInstance(Context) with a proper context first!");
        }

        // Return the instance
        return instance;
    }

    public void setupWorkout(WorkoutTypeDef workoutType, boolean quickStart, WorkoutType.WorkoutLocation lastWorkoutLocation) {

        DebugLog.getInstance(context).clearLog();

        currentWorkoutType = workoutType;
        isQuickStart = quickStart;
        workoutLocation = lastWorkoutLocation;

        // createWorkout reads the statics assigned just above, so those assignments must come
        // first.
        createWorkout();
    }

    public void setupAssessment(WorkoutTypeDef assessmentWorkoutType, boolean quickStart, WorkoutType.WorkoutLocation lastWorkoutLocation) {

        DebugLog.getInstance(context).clearLog();

        currentWorkoutType = assessmentWorkoutType;
        isQuickStart = quickStart;
        workoutLocation = lastWorkoutLocation;

        createWorkout();
        // The routine is attached after createWorkout so that it lands on the newly built workout;
        // with no selected routine, processEvent later forwards nothing.
        RoutineDef routine = RoutineDefinitions.getInstance().getSelectedRoutine();
        if(routine != null) {
            DebugLog.i(TAG, "Adding Routine Tag");
            activeWorkout.getWorkout().addTag(routine.getName());
            activeWorkout.getWorkout().setRoutine(routine);
        }
    }

    private void createWorkout() {

        // Setup the initial workout type
        activeWorkout = new ActiveWorkout(context, currentWorkoutType);
        // The flag is copied onto the ActiveWorkout as well as being kept in the static field.
        activeWorkout.isQuickStart = isQuickStart;

        if(isQuickStart) {
            DebugLog.i(TAG, "Adding Quick Start TAG");
            activeWorkout.getWorkout().addTag("QuickStart");
        }

        // An explicit location is set on the workout and also adds an "Indoors" or "Outdoors" tag;
        // any other enum value sets the location without adding a tag.
        if(WorkoutManager.workoutLocation != null) {
            DebugLog.i(TAG, "Setting Workout Location to: " + workoutLocation);
            activeWorkout.getWorkout().setWorkoutLocation(workoutLocation);

            if(workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS) {
                activeWorkout.getWorkout().addTag("Indoors");
            } else if(workoutLocation == WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS) {
                activeWorkout.getWorkout().addTag("Outdoors");
            }
        } else {
            // With no location given, no tag is added, and the type decides the location: for
            // example, a null location with an indoors-only type yields WORKOUT_LOCATION_INDOORS,
            // and any other type yields outdoors.
            DebugLog.i(TAG, "Workout Location not specified: defaulting to outdoors");
            if(currentWorkoutType.isWorkoutTypeDefinitionIndoorsOnly()) {
                activeWorkout.getWorkout().setWorkoutLocation(WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS);
            } else {
                activeWorkout.getWorkout().setWorkoutLocation(WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
            }
        }
    }

    public ActiveWorkout getActiveWorkout() { return activeWorkout; }
    public void clearActiveWorkout() { activeWorkout = null; }

    void processEvent(WorkoutEvent event) {
        DebugLog.i(TAG, "processEvent: " + event.getEventType().toString());

        // Events reach the workout's routine only when one is set, as setupAssessment does;
        // otherwise they are only logged.
        if(activeWorkout.getWorkout().getRoutineDef() != null) {
            activeWorkout.getWorkout().getRoutineDef().processWorkoutEvent(event);
        }
    }

    public void beginRecovery() {
        activeWorkout.beginRecovery();
    }

    public int getWorkoutElapsedTimeValue() {
        WorkoutPresenter presenter = this.getActiveWorkout().getWorkout();
        return presenter.getElapsedTimeValue();
    }

    public float getWorkoutElapsedDistanceValue() {
        WorkoutPresenter presenter = this.getActiveWorkout().getWorkout();
        return presenter.getTotalDistanceValue();
    }

    public void playVoiceMessage(String clip, String voiceName) {

        // Check for known std clips
        if (clip.equals("STD_ELAPSED_TIME")) {

            int time = getActiveWorkout().getWorkout().getElapsedTimeValue();
            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerWorkoutElapsedTime(time, true);

        } else if (clip.equals("STD_ELAPSED_DISTANCE")) {

            float meters = getActiveWorkout().getWorkout().getTotalDistanceValue();
            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerWorkoutDistance(meters, true);

        } else if (clip.equals("STD_WORKOUT_STARTED")) {

            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerWorkoutStarted(true);

        } else if (clip.equals("STD_WORKOUT_COMPLETE")) {

            int duration = getWorkoutElapsedTimeValue();
            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerWorkoutComplete(duration, true);

        } else if (clip.equals("STD_RECOVERY_STARTED")) {

            DebugLog.i(TAG,"Recovery started clip");
            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerRecoveryStarted(true);

        } else if (clip.equals("STD_RECOVERY_COMPLETE")) {

            DebugLog.i(TAG, "Recovery complete clip");
            int duration = getWorkoutElapsedTimeValue();
            getActiveWorkout().getVoiceTrigger().voiceAlertTriggerRecoveryComplete(duration, true);

        } else if (clip.equals("STD_TIME_REMAINING")) {

            // This clip is always built from the same three fixed components, whatever time
            // actually remains.
            VoiceMessage msg = new VoiceMessage(context);
            msg.begin()
               .addClipComponent("60")
               .addClipComponent("Seconds")
               .addClipComponent("Left")
               .end()
               .play();

        } else {

            // For a custom clip, the current voice is saved, the requested one is selected for
            // playback, and the saved voice is restored afterwards; when voiceName is null, the
            // restore step is skipped.
            String oldVoiceName = VoiceFeedback.getInstance(context).getVoiceName();
            DebugLog.i(TAG, "Old Voice Name: " + oldVoiceName);
            DebugLog.i(TAG, "New Voice Name: " + voiceName);

            VoiceFeedback.getInstance(context).selectVoice(voiceName);
            VoiceMessage msg = new VoiceMessage(context);
            msg.begin().addClipComponent(clip).end().play();
            DebugLog.i(TAG, "Message as String: " + msg.messageComponentsAsString());
            if(voiceName != null) {
                VoiceFeedback.getInstance(context).selectVoice(oldVoiceName);
            }

        }
    }
}
