/*
 * Checks that the bests list fetches the server's all-time bests for a synced workout, stores
 * them, and serves them from that store after the list singleton is rebuilt. The first call, with
 * a listener, gets nothing back at once and receives the bests later through onComplete. The
 * second call, after a restart and with no listener, returns the stored copy directly.
 */
package com.elvalio.app.model.activitybests;

import static com.elvalio.app.model.activitysummary.ActivitySummaryListTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.app.model.activitybests.ActivityBestsList.ActivityBestsType;
import com.elvalio.kit.weblocker.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The server's bests kept in their store and read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBestsListTest {

    @Test
    public void theServersBestsAreStoredAndReadBackAfterARestart() throws Exception {
        ManualEntryActivityTest.signIn("bests@example.com");
        // Rebuilding the singleton drops any bests an earlier test left in memory.
        Screens.restart(ActivityBestsList.class);
        Context app = SignedIn.app();
        // One workout of 30 minutes and 3 miles, started an hour ago, is the only thing the server
        // can rank.
        saved(1, 30, 3f, 250f, new Date(System.currentTimeMillis() - 3600000L));
        // The sync uploads the workout, so the server has something to compute bests from.
        Screens.runSync(SyncManager.WORKOUTS_SYNC);

        final ActivityBests[] fetched = new ActivityBests[1];
        // The array lets the anonymous listener hand its result back to the test thread.
        ActivityBests none = ActivityBestsList.getInstance(app).getBests(ActivityBestsType.ALL_TIME, null, null, new ActivityBestsList.ActivityBestsListener() {
            public void onComplete(ActivityBests bests) { fetched[0] = bests; }
            public void onError() { }
        }, false);
        // With nothing stored yet, the call returns null and leaves the answer to the listener.
        assertEquals(null, none);
        Screens.until(() -> fetched[0] != null);
        // Best distance is the workout's 3 miles, written with two decimals.
        assertEquals("3.00", fetched[0].getCategoryBestByComparisonType("WORKOUT_COMPARE_DISTANCE").items.get(0).bestMeasure);

        Screens.restart(ActivityBestsList.class);
        // No listener and a fresh singleton, so a non-null result can only come from the store.
        ActivityBests stored = ActivityBestsList.getInstance(app).getBests(ActivityBestsType.ALL_TIME, null, null, null, false);
        assertNotNull(stored);
        // The best time is kept in seconds: 30 minutes × 60 = 1800.
        assertEquals("1800", stored.getCategoryBestByComparisonType("WORKOUT_COMPARE_TIME").items.get(0).bestMeasure);
    }
}
