/*
 * Builds a routine from the JSON in ROUTINE, selects it, and sets up a type 128 assessment in
 * simulation mode. It then starts the workout and recording and moves the elapsed time forward
 * with tick. The timeline is Warmup's easy segment from 0 s, strides from 10 s repeated twice for
 * 20 s, Run's steady segment from 30 s to 60 s, and a routine-level trigger at 45 s. Each check
 * looks at whether the matching trigger has fired, one second before its time and at it.
 */
package com.elvalio.kit.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A routine picked for a workout and driven by that workout's events: launch, the start of
 * recording and the one-second timer move it through its phases and segments to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutineDefTest {

    @After
    public void sensorsAreRealAgain() {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /**
     * org.json accepts single-quoted strings, so the JSON needs no escaped double quotes. Each
     * segment's first trigger fires on routineSegmentStarted, which is what started() reads.
     */
    private static final String ROUTINE = "{'routineDef': {'id': 'ladder', 'name': 'Ladder', 'workoutType': 128},"
            + " 'phaseList': ["
            + "  {'title': 'Warmup', 'setList': ["
            + "    {'title': 'easy', 'intervalList': [{'duration': 10}], 'triggerList': [{'event': 'routineSegmentStarted', 'action': 'voiceAlert', 'content': 'STD_ELAPSED_TIME'}]},"
            + "    {'title': 'strides', 'repeats': 2, 'intervalList': [{'duration': 10}], 'triggerList': [{'event': 'routineSegmentStarted', 'action': 'voiceAlert', 'content': 'STD_ELAPSED_TIME'}]}]},"
            + "  {'title': 'Run', 'setList': ["
            + "    {'title': 'steady', 'intervalList': [{'duration': 30}], 'triggerList': [{'event': 'routineSegmentStarted', 'action': 'voiceAlert', 'content': 'STD_ELAPSED_TIME'},"
            + "                                                           {'event': 'routineSegmentComplete', 'action': 'startRecovery'}]}]}],"
            + " 'triggerList': [{'event': 'workoutTimer', 'threshold': 45, 'action': 'voiceAlert', 'content': 'STD_TIME_REMAINING'}]}";

    private ActiveWorkout run;

    private void tick(int elapsedSeconds) {
        // Moving the start time back by elapsedSeconds makes the next timerFunc see that much
        // elapsed time without waiting.
        run.getWorkout().setStartTime(new Date(System.currentTimeMillis() - elapsedSeconds * 1000L));
        run.timerFunc();
    }

    private static boolean started(RoutineDef def, int phase, int segment) {
        return def.routine.getPhase(phase).getSegment(segment).getTriggerAtIndex(0).hasBeenTriggered();
    }

    @Test
    public void workoutEventsMoveTheRoutineThroughItsPhasesAndSegmentsToRecovery() throws Exception {
        SignedIn.account("routine@example.com", "secret1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(true);
        // Cleared so the manager used below is created in this test, after the routine is
        // selected.
        WorkoutManager.instance = null;
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        RoutineDef def = new RoutineDef(new JSONObject(ROUTINE));
        RoutineDefinitions.getInstance().setSelectedRoutine(def);
        WorkoutManager.getInstance(SignedIn.app()).setupAssessment(WorkoutTypeDefManager.getWorkoutTypeDefinition(128, 0),
                false, WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
        run = WorkoutManager.getInstance(SignedIn.app()).getActiveWorkout();
        assertEquals("Ladder", run.getWorkout().getRoutineDef().getName());

        run.initWorkoutStart();
        run.startWorkoutWithListener((ActiveWorkout.ActiveWorkoutListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActiveWorkout.ActiveWorkoutListener.class}, (proxy, method, args) -> null));
        assertFalse(started(def, 0, 0));
        // Recording, not starting the workout, starts the first segment.
        run.startRecording();
        assertTrue(started(def, 0, 0));

        tick(9);
        assertFalse(started(def, 0, 1));
        tick(10);
        assertTrue(started(def, 0, 1));
        tick(29);
        assertFalse(started(def, 1, 0));   // the repeated segment runs 2 x 10 s
        tick(30);
        assertTrue(started(def, 1, 0));    // the next phase
        tick(44);
        assertFalse(def.routine.getTriggerAtIndex(0).hasBeenTriggered());
        // The routine trigger's threshold of 45 is measured on the workout timer.
        tick(45);
        assertTrue(def.routine.getTriggerAtIndex(0).hasBeenTriggered());
        assertFalse(run.isInRecovery());
        // At 60 s the steady segment has run its 30 s.
        tick(60);
        assertTrue(run.isInRecovery());    // the last segment's end starts the recovery
        run.cancelWorkout();
        // The selection is cleared so later workouts start without this routine.
        RoutineDefinitions.getInstance().setSelectedRoutine(null);
    }
}
