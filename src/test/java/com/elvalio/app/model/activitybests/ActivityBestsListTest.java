package com.elvalio.app.model.activitybests;

import static com.elvalio.app.model.activitysummary.ActivitySummaryListTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.app.model.activitybests.ActivityBestsList.ActivityBestsType;
import com.elvalio.app.model.activitysummary.ActivitySummaryListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The server's bests kept in their store, and a new workout that beats them found. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBestsListTest {

    static List<String> found(List<ActivityBests.Achievement> achievements) {
        List<String> descriptions = new ArrayList<>();
        for (ActivityBests.Achievement a : achievements) {
            descriptions.add(a.getDescription() + " " + a.getBestMeasure());
        }
        return descriptions;
    }

    @Test
    public void storedBestsAreReadBackAndANewBestIsFound() throws Exception {
        ManualEntryActivityTest.signIn("bests@example.com");
        ActivitySummaryListTest.restart(ActivityBestsList.class);
        Context app = SignedIn.app();
        saved(1, 30, 3f, 250f, new Date(System.currentTimeMillis() - 3600000L));
        ActivitySummaryListTest.syncWorkouts();

        final ActivityBests[] fetched = new ActivityBests[1];
        ActivityBests none = ActivityBestsList.getInstance(app).getBests(ActivityBestsType.ALL_TIME, null, null, new ActivityBestsList.ActivityBestsListener() {
            public void onComplete(ActivityBests bests) { fetched[0] = bests; }
            public void onError() { }
        }, false);
        assertEquals(null, none);
        ManualEntryActivityTest.waitFor(() -> fetched[0] != null);
        assertEquals("3.00", fetched[0].getCategoryBestByComparisonType("WORKOUT_COMPARE_DISTANCE").items.get(0).bestMeasure);

        ActivitySummaryListTest.restart(ActivityBestsList.class);
        ActivityBests stored = ActivityBestsList.getInstance(app).getBests(ActivityBestsType.ALL_TIME, null, null, null, false);
        assertNotNull(stored);
        assertEquals("1800", stored.getCategoryBestByComparisonType("WORKOUT_COMPARE_TIME").items.get(0).bestMeasure);

        // farther and longer, as many calories: two new bests; a ten-minute workout counts for none
        String longer = saved(1, 45, 5f, 250f, new Date()).getWorkoutId();
        List<String> bests = found(ActivityBestsList.getInstance(app).evaluateAchievementsForWorkout(longer, ActivityBestsType.ALL_TIME));
        assertEquals(2, bests.size());
        assertTrue(bests.contains("Farthest distance 5.0"));
        assertTrue(bests.contains("Longest workout 2700"));
        String short10 = saved(1, 10, 9f, 900f, new Date()).getWorkoutId();
        assertTrue(ActivityBestsList.getInstance(app).evaluateAchievementsForWorkout(short10, ActivityBestsType.ALL_TIME).isEmpty());
    }
}
