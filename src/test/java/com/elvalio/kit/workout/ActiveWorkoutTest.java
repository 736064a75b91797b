package com.elvalio.kit.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.elvalio.app.SignedIn;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;

import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A run fed sensor samples as SensorService hands them on, with the one-second timer ticking:
 * what the workout reports, and what its backup gives back after the app was killed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveWorkoutTest {

    @After
    public void sensorsAreRealAgain() {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /**
     * A quick-start run set up as MainActivity does and started as WorkoutActivity does, recording
     * since secondsAgo. The sensor service runs in simulation mode and is never idled: the test
     * hands the samples on itself.
     */
    public static ActiveWorkout startRun(int secondsAgo) {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(true);
        // both keep the first context they saw, and each test has its own application
        WorkoutManager.instance = null;
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        WorkoutManager manager = WorkoutManager.getInstance(SignedIn.app());
        manager.setupWorkout(WorkoutTypeDefManager.getWorkoutTypeDefinition(128, 0), true, WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
        ActiveWorkout run = manager.getActiveWorkout();
        run.initWorkoutStart();
        run.startWorkoutWithListener((ActiveWorkout.ActiveWorkoutListener) Proxy.newProxyInstance(ActiveWorkoutTest.class.getClassLoader(),
                new Class<?>[] {ActiveWorkout.ActiveWorkoutListener.class}, (proxy, method, args) -> null));
        run.startRecording();
        run.getWorkout().startTime = new Date(System.currentTimeMillis() - secondsAgo * 1000L);
        return run;
    }

    /** One sampling tick: a heart rate and a GPS fix that moved `miles`, then the timer. */
    public static void sample(ActiveWorkout run, float bpm, float miles, double latitude) {
        BPMItem heart = new BPMItem();
        heart.setDataValue(bpm);
        heart.setSensor(new ActiveSensor());
        LocationItem fix = new LocationItem();
        fix.setDataValue(miles);
        fix.setDistanceActive(true);
        Location where = new Location("gps");
        where.setLatitude(latitude);
        where.setLongitude(-105.0);
        fix.setCurrentCoordinate(where);
        fix.setSensor(new ActiveSensor());
        run.onBeginDataReceived();
        run.onDataReceived(heart);
        run.onDataReceived(fix);
        run.onEndDataReceived();
        run.timerFunc();
    }

    @Test
    public void samplesGiveDistanceTimeMileLapsAndZonesAndPausedTimeIsNotCounted() throws Exception {
        SignedIn.account("model@example.com", "secret1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActiveWorkout run = startRun(200);
        Workout workout = run.getWorkout();

        // 0.3 miles a sample: the default auto lap (every mile) falls on the sample that crosses it
        for (int i = 1; i <= 8; i++) {
            sample(run, i % 2 == 0 ? 239 : 40, 0.3f, 40.0 + i * 0.001);
        }
        assertEquals(2.4f, workout.getTotalDistanceValueInStandard(), 0.001f);
        int elapsed = workout.getElapsedTimeValue();
        assertEquals(200, elapsed, 1.0);
        assertEquals(2, workout.getSplitsArray().size());
        assertEquals(1.2f, workout.getSplitsArray().get(0).getTotalFootpodDistance(), 0.001f);
        assertEquals(2.4f, workout.getSplitsArray().get(1).getTotalFootpodDistance(), 0.001f);
        assertEquals(0f, workout.getCurrentLapDistanceValue(), 0.001f);
        // one timer tick per sample: above the zones at 239 bpm, below them at 40
        assertEquals(4, workout.timeInAboveZones);
        assertEquals(4, workout.timeInBelowZones);
        assertEquals(8, workout.timeInOtherZones);

        // a minute paused: no distance, no zone time, and the minute is not counted
        run.pauseWorkout();
        sample(run, 239, 0.3f, 40.1);
        run.datePauseStarted = new Date(System.currentTimeMillis() - 60000L);
        run.resumeWorkout();
        run.timerFunc();
        assertEquals(elapsed - 60, workout.getElapsedTimeValue(), 1.0);
        assertEquals(2.4f, workout.getTotalDistanceValueInStandard(), 0.001f);
        assertEquals(5, workout.timeInAboveZones); // the paused tick adds none, the one after resuming does

        // the app is killed here; on the next start the backup gives the workout back as it stood
        String id = workout.getWorkoutId();
        WorkoutManager.getInstance(SignedIn.app()).clearActiveWorkout();
        assertTrue(ActiveWorkoutBackup.doesBackupExist(SignedIn.app()));
        ActiveWorkoutBackup.restoreWorkoutFromCSVBackup(SignedIn.app());
        assertFalse(ActiveWorkoutBackup.doesBackupExist(SignedIn.app()));
        WorkoutSummary restored = WorkoutHistory.getInstance(SignedIn.app()).getLocalWorkoutById(id);
        assertEquals(workout.getElapsedTimeValue(), restored.elapsedSeconds);
        Workout saved = new Workout(SignedIn.app());
        saved.setWorkoutId(id);
        new JsonStreamer(SignedIn.app(), null).readJsonObjectFromFile(saved);
        assertEquals(2.4f, saved.getTotalDistanceValueInStandard(), 0.001f);
        assertEquals(2, saved.getSplitsArray().size());
        assertEquals(workout.getSnapshotArray().size(), saved.getSnapshotArray().size());
        assertEquals(239f, saved.getSnapshotBPMAtIndex(1), 0.5f);
        assertEquals(128, saved.getWorkoutType());
        run.cancelWorkout();
    }
}
