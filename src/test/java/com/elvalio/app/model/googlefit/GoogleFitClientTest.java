/*
 * Checks that the Google Fit client adds up each day's step samples and calories into daily
 * entries. It also checks that an entry turns into the string measures sent in a sync. Samples are
 * planted through SyncSupport, and the blocking connect, query and disconnect run in that order on
 * a worker thread. A fresh client singleton is built before and after the test.
 */
package com.elvalio.app.model.googlefit;

import static org.junit.Assert.assertEquals;

import com.elvalio.app.Screens;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.model.health.HealthEntry;
import com.elvalio.kit.util.DateUtil;
import com.google.android.gms.fitness.data.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitClientTest {

    /**
     * One hour in milliseconds, so day boundaries can be built as offsets.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Runs both before and after, so neither this test nor the next shares a connected client.
     */
    @Before
    @After
    public void newGoogleFitClient() throws Exception {
        Screens.restart(GoogleFitClient.class);
    }

    @Test
    public void readsEachDaysStepsAndCaloriesAsTheSyncSendsThem() throws Exception {
        // Local midnight today, the start of the second day bucket.
        Date today = DateUtil.startOfDayForDate(new Date());
        Date yesterday = new Date(today.getTime() - 24 * HOUR);
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, yesterday.getTime() + HOUR, 1200);
        // Two of yesterday's samples, 1200 + 800, which should add up to 2000.
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, yesterday.getTime() + 2 * HOUR, 800);
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, today.getTime(), 1500);
        // Calories are recorded for today only.
        SyncSupport.steps(DataType.TYPE_CALORIES_EXPENDED, today.getTime(), 300);

        // the client blocks on Google Fit, so it is asked off the main thread, as the app does
        GoogleFitClient client = GoogleFitClient.getInstance();
        // A single worker keeps the connect, query and disconnect calls in order on one thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Future<List<DailyActivityEntry>> read = worker.submit(() -> {
            client.blockingConnect();
            List<DailyActivityEntry> days = client.queryDailyActivity(yesterday, new Date());
            client.disconnect();
            return days;
        });
        // Waits for the worker's job to finish before reading its result.
        Screens.until(read::isDone);
        worker.shutdown();
        List<DailyActivityEntry> days = read.get();
        assertEquals(2, days.size());
        // Each daily entry starts at local midnight.
        assertEquals(yesterday.getTime(), days.get(0).getStartTime());
        assertEquals(2000, days.get(0).getSteps());
        assertEquals(1500, days.get(1).getSteps());
        assertEquals(300f, days.get(1).getActiveEnergy(), 0.01f);
        // The measures map holds strings: 1500 steps and 300 calories, written without decimals.
        Map<String, String> measures = HealthEntry.syncMeasuresForDailyActivityEntry(days.get(1));
        assertEquals("1500", measures.get(HealthEntry.kWLHealthEntryMeasureSteps));
        assertEquals("300", measures.get(HealthEntry.kWLHealthEntryMeasureCalories));
    }
}
