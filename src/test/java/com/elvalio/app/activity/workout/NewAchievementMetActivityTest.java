/*
 * Checks that a run longer than the user's earlier run ends on the new-record screen. The test
 * first seeds an earlier run on the server: elevenMinuteRunOnServer runs inside startRun's
 * main-screen callback, before Run is picked, and the all-time bests are then fetched through a
 * proxy listener built by quiet and polled until they arrive. The new workout's start time is then
 * moved twelve minutes back, and the workout is ended through the pause dialog. Finally, the
 * record screen's five right/left text rows are read into a map and checked. The @After hook
 * undoes the simulation mode that startRun turns on.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivityTest;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.ActiveWorkoutTest;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A run longer than the user's longest one ends on the new-record screen. */
@RunWith(RobolectricTestRunner.class)
public class NewAchievementMetActivityTest {

    /**
     * startRunOf switches DeviceConfig into simulation mode, so it is turned off after every test
     * to keep the flag from carrying over.
     */
    @After
    public void sensorsAreRealAgain() {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /**
     * Every method of the returned proxy returns null, and only a call named onComplete stores its
     * first argument in result. A caller can then poll result for non-null to learn that the
     * callback ran.
     */
    @SuppressWarnings("unchecked")
    private static <T> T quiet(Class<T> type, AtomicReference<Object> result) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("onComplete")) result.set(args[0]);
            return null;
        });
    }

    /** An 11-minute run, finished as WorkoutActivity finishes one and sent to the server. */
    private static void elevenMinuteRunOnServer() {
        ActiveWorkout earlier = ActiveWorkoutTest.startRun(660);
        ActiveWorkoutTest.sample(earlier, 120, 0.5f, 40.001);
        earlier.recordAndAddSnapshot();
        earlier.startNewLapWithLapType(4);
        // Stopping the workout, stopping the recording and clearing the manager's active workout
        // all happen before the workout is added to history. This leaves no active workout behind
        // when the test's own run starts.
        earlier.stopWorkout();
        earlier.stopRecording();
        WorkoutManager.getInstance(SignedIn.app()).clearActiveWorkout();
        WorkoutHistory.getInstance(SignedIn.app()).addWorkout(earlier.getWorkout());
        // The workout is written to its JSON file before the sync, and the assertion below
        // requires exactly one cloud workout, so the bests have one earlier run to compare with.
        new JsonStreamer(SignedIn.app(), null).writeJsonObjectToFile(earlier.getWorkout());
        Screens.runSync(SyncManager.WORKOUTS_SYNC);
        assertEquals(1, WorkoutHistory.getInstance(SignedIn.app()).getCloudWorkouts().size());
    }

    @Test
    public void longerRunShowsTheNewRecord() throws Exception {
        WorkoutActivity screen = WorkoutActivityTest.startRun("record@example.com", main -> {
            // A Consumer cannot throw checked exceptions, so an InterruptedException from
            // WorkoutActivityTest.run is rethrown as an AssertionError that fails the test.
            try {
                elevenMinuteRunOnServer();
                // the all-time bests, as the results' bests page or a workout's notes page fetch them
                ActivityBestsList.getInstance(main).clear();
                AtomicReference<Object> bests = new AtomicReference<>();
                ActivityBestsList.getInstance(main).getBests(ActivityBestsList.ActivityBestsType.ALL_TIME, null, null,
                        quiet(ActivityBestsList.ActivityBestsListener.class, bests), false);
                // This polls at most 50 times, about 5 s of real time. If the listener never
                // fires, bests stays null and the assertion on the next line fails.
                for (int i = 0; i < 50 && bests.get() == null; i++) WorkoutActivityTest.run(100);
                assertNotNull(((ActivityBests) bests.get()).getCategoryBestByComparisonType("WORKOUT_COMPARE_TIME"));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActiveWorkout active = WorkoutManager.getInstance(screen).getActiveWorkout();
        // twelve minutes in
        active.getWorkout().setStartTime(new Date(System.currentTimeMillis() - 720 * 1000L));
        // This gives the workout's timers 1.5 s of real time to pick up the moved start time
        // before it is ended.
        WorkoutActivityTest.run(1500);
        WorkoutActivityTest.doubleTap(screen.findViewById(R.id.workout_controls_slide_to_pause));
        ShadowDialog.getLatestDialog().findViewById(R.id.pause_end).performClick();
        // This waits up to 30 × 100 ms for the workout screen to finish after End.
        for (int i = 0; i < 30 && !screen.isFinishing(); i++) WorkoutActivityTest.run(100);

        // the record screen opens over the workout's results
        NewAchievementMetActivity record = SignedIn.nextScreen(screen, NewAchievementMetActivity.class);
        assertTrue(shadowOf(screen).getNextStartedActivity().getComponent().getClassName().endsWith(".WorkoutViewer"));
        assertEquals(record.getString(R.string.a_new_record), ((TextView) record.findViewById(R.id.text_view)).getText().toString());
        assertEquals("Run", ((TextView) record.findViewById(R.id.title_text)).getText().toString());
        Map<String, String> rows = new HashMap<>();
        // Each pair lists the right cell first, so the map goes from the right-hand text to the
        // left-hand text. For example, the key "Longest workout" maps to the value shown beside
        // it.
        int[][] cells = {{R.id.row1_right, R.id.row1_left}, {R.id.row2_right, R.id.row2_left}, {R.id.row3_right, R.id.row3_left},
                {R.id.row4_right, R.id.row4_left}, {R.id.row5_right, R.id.row5_left}};
        for (int[] row : cells) {
            rows.put(((TextView) record.findViewById(row[0])).getText().toString(), ((TextView) record.findViewById(row[1])).getText().toString());
        }
        // The record value must equal the finished workout's elapsed time value, written as a
        // plain number.
        assertEquals(String.valueOf(active.getWorkout().getElapsedTimeValue()), rows.get("Longest workout"));
    }
}
