/*
 * Checks which new bests a finished workout sets against a set of stored bests read from JSON.
 * Each case adds one workout to the history and passes its id to evaluateAchievementsForWorkout.
 * The cases cover one that beats both stored bests, a tie, a workout too short to count, and a
 * workout of another type. The history is cleared before and after, so no other workout is
 * compared.
 */
package com.elvalio.app.model.activitybests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bests a finished workout sets, measured against the stored ones of its activity type. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBestsTest {

    /**
     * Stored bests for type 128 only: 900 seconds and 3.10 distance. Gson parses leniently, so the
     * single quotes are accepted.
     */
    private static final String BESTS = "{'TIME_CATEGORY': [{'comparison': 'WORKOUT_COMPARE_TIME', 'description': 'Longest workout',"
            + " 'items': [{'eco_module': '128', 'bestMeasure': '900'}]}],"
            + " 'DISTANCE_CATEGORY': [{'comparison': 'WORKOUT_COMPARE_DISTANCE', 'description': 'Farthest distance',"
            + " 'items': [{'eco_module': '128', 'bestMeasure': '3.10'}]}]}";

    /**
     * The workout is added to the history and only its id is returned, the form in which the
     * evaluation receives it.
     */
    private static String finished(String id, int type, int seconds, float miles) {
        Workout workout = new Workout(SignedIn.app());
        workout.setWorkoutId(id);
        workout.setWorkoutType(WorkoutTypeDefManager.getWorkoutTypeDefinition(type, 0));
        workout.setElapsedSeconds(seconds);
        workout.setTotalDistanceValue(miles);
        workout.setStartTime(new Date());
        WorkoutHistory.getInstance(SignedIn.app()).addWorkout(workout);
        return id;
    }

    /**
     * Joins each achievement as description=measure; so that both achievements and their order can
     * be checked with a single string.
     */
    private static String described(List<ActivityBests.Achievement> achievements) {
        StringBuilder all = new StringBuilder();
        for (ActivityBests.Achievement a : achievements) all.append(a.getDescription()).append('=').append(a.getBestMeasure()).append(';');
        return all.toString();
    }

    @Test
    public void onlyALongerOrFartherWorkoutOfTheSameTypeSetsABest() {
        // Clears the history so that only the workouts added here are compared.
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        ActivityBests bests = new Gson().fromJson(BESTS, ActivityBests.class);

        // 901 > 900 seconds and 3.2 > 3.10 both set bests. The result lists distance first and
        // reports the new measures.
        assertEquals("Farthest distance=3.2;Longest workout=901;",
                described(bests.evaluateAchievementsForWorkout(SignedIn.app(), finished("TIDbeats", 128, 901, 3.2f))));
        // a tie sets none
        assertTrue(bests.evaluateAchievementsForWorkout(SignedIn.app(), finished("TIDties", 128, 900, 3.1f)).isEmpty());
        // ten minutes or less never counts, however far
        assertTrue(bests.evaluateAchievementsForWorkout(SignedIn.app(), finished("TIDshort", 128, 600, 5f)).isEmpty());
        // a ride is measured against rides only
        assertTrue(bests.evaluateAchievementsForWorkout(SignedIn.app(), finished("TIDride", 2, 1200, 20f)).isEmpty());
        // Clears again so later tests don't see these four workouts.
        WorkoutHistory.getInstance(SignedIn.app()).clear();
    }
}
