/*
 * Checks the summary list's totals, computed from the workout history for this month and for all
 * time, and broken down by type. It then fetches the server's all-time summary and checks that,
 * after a restart, the stored copy is served even though a newer local workout exists. Deleting a
 * synced workout drops the stored summaries, so totals come from the history again. The saved
 * helper, also used by the bests test, puts each workout into both the history and its file, as a
 * finished workout is saved.
 */
package com.elvalio.app.model.activitysummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.app.model.activitysummary.ActivitySummaryList.ActivitySummaryType;
import com.elvalio.kit.asynctasks.DeleteWorkoutTask;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** Summaries by type and range from the workout history, and the server's kept in their store. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySummaryListTest {

    /** A workout saved as the app saves a finished one: in the history and to its file. */
    public static Workout saved(int type, int minutes, float miles, float calories, Date start) throws Exception {
        // Minutes are stored as elapsed seconds, and distance and calories as given.
        Context app = SignedIn.app();
        Workout workout = new Workout(app);
        workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(type, 0));
        workout.setStartTime(start);
        workout.setElapsedSeconds(minutes * 60);
        workout.setTotalDistanceValue(miles);
        workout.setCalories(calories);
        workout.generateTempId();
        // Without the pause, two workouts saved back to back could be given the same temporary id.
        Thread.sleep(2); // temporary ids are milliseconds
        WorkoutHistory.getInstance(app).addWorkout(workout);
        // The workout is also written to its file, so a sync can upload it like a finished one.
        new JsonStreamer(app, null).writeJsonObjectToFile(workout);
        return workout;
    }

    /**
     * Moves the calendar back by amount units of field, for example 90 minutes before now.
     */
    static Date ago(int field, int amount) {
        Calendar when = Calendar.getInstance();
        when.add(field, -amount);
        return when.getTime();
    }

    @Test
    public void totalsAreByTypeAndRangeAndADeleteDropsTheStoredSummary() throws Exception {
        ManualEntryActivityTest.signIn("summary@example.com");
        // Rebuilding the singleton drops summaries an earlier test left behind.
        Screens.restart(ActivitySummaryList.class);
        Context app = SignedIn.app();
        saved(1, 30, 3f, 250f, ago(Calendar.MINUTE, 90));
        saved(128, 45, 5f, 400f, ago(Calendar.MINUTE, 30));
        // A year old, so it counts toward all-time totals only.
        saved(128, 20, 2f, 100f, ago(Calendar.YEAR, 1));

        ActivitySummary month = ActivitySummaryList.getInstance(app).getSummary(ActivitySummaryType.THIS_MONTH, null, null, null, false);
        assertEquals(2, month.getTotal());
        // 3 + 5 gives 8.00 for the two workouts this month.
        assertEquals("8.00", month.getDistanceSummary().total);
        assertEquals("1:15:00", month.getDurationSummary().total);
        // (250 + 400) / 2 = 325.
        assertEquals("325", month.getCalorieSummary().workout_average);
        // Only the 45-minute type-128 workout falls in this month, so its 400 calories make up
        // that type's total.
        assertEquals("400", month.getSummaryByWorkoutType("128").calories);
        assertEquals(1, month.getSummaryByWorkoutType("1").total_workouts);
        ActivitySummary all = ActivitySummaryList.getInstance(app).getSummary(ActivitySummaryType.ALL_TIME, null, null, null, false);
        assertEquals(3, all.getTotal());
        // Type 128 all time: (45 + 20) / 2 = 32.5 minutes, shown as 0:32:30.
        assertEquals("0:32:30", all.getSummaryByWorkoutType("128").duration_average);
        // No type-2 workout exists yet, so that type has no entry at all.
        assertNull(all.getSummaryByWorkoutType("2"));

        // the server's summary, once asked, is kept in the store and read back after a restart
        Screens.runSync(SyncManager.WORKOUTS_SYNC); // the list's pull to refresh
        final ActivitySummary[] fetched = new ActivitySummary[1];
        // This call has a listener and passes true, and its result arrives asynchronously through
        // onComplete.
        ActivitySummaryList.getInstance(app).getSummary(ActivitySummaryType.ALL_TIME, null, null, new ActivitySummaryList.ActivitySummaryListener() {
            public void onComplete(ActivitySummary summary) { fetched[0] = summary; }
            public void onError() { }
        }, true);
        Screens.until(() -> fetched[0] != null);
        Screens.restart(ActivitySummaryList.class);
        saved(2, 10, 4f, 50f, ago(Calendar.MINUTE, 5)); // not on the server yet
        // The history now holds 4 workouts, but the stored server summary still says 3, so the
        // stored copy is the one being served.
        assertEquals(3, ActivitySummaryList.getInstance(app).getSummary(ActivitySummaryType.ALL_TIME, null, null, null, false).getTotal());

        // deleting a synced workout drops the stored summaries: totals come from the history again
        String runId = WorkoutHistory.getInstance(app).sortedWorkouts().get(1).workoutId;
        new DeleteWorkoutTask(app, null, WorkoutHistory.getInstance(app).getWorkoutById(runId)).execute();
        // The delete finishes asynchronously; the wait ends when 3 of the 4 workouts remain.
        Screens.until(() -> WorkoutHistory.getInstance(app).getNumberOfWorkouts() == 3);
        ActivitySummary after = ActivitySummaryList.getInstance(app).getSummary(ActivitySummaryType.ALL_TIME, null, null, null, false);
        // Left are the type-1, the year-old type-128 and the type-2 workouts: 3 in all.
        assertEquals(3, after.getTotal());
        assertEquals("100", after.getSummaryByWorkoutType("128").calories);
        // Type 2 is counted now, which shows the totals are computed from the history rather than
        // the stored summary.
        assertEquals("50", after.getSummaryByWorkoutType("2").calories);
    }
}
