/*
 * Records a short run through ActiveWorkoutTest's helpers, ends it in the order the workout screen
 * uses, attaches notes and adds it to the history. SaveWorkoutTask then writes the workout, and
 * LoadWorkoutTask reads it back by id from the history. The loaded copy is compared field by field
 * with the original. Both tasks report through listener, a dynamic proxy whose callbacks fill an
 * AtomicReference that Screens.until polls.
 */
package com.elvalio.kit.asynctasks;

import static org.junit.Assert.assertEquals;

import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.ActiveWorkoutTest;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutNotes;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A finished workout saved to its file (JSON streaming) and loaded back as the viewer loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveWorkoutTaskTest {

    @After
    public void sensorsAreRealAgain() {
        // Simulation mode is switched off after each test so it does not carry into the next one.
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    @SuppressWarnings("unchecked")
    private static <T> T listener(Class<T> type, AtomicReference<Object> finished) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A Finished callback stores its first argument, or TRUE when it has none, and an
            // Error callback stores its error. Either way the reference becomes non-null and the
            // wait ends; the test tells the cases apart by the stored value.
            if (method.getName().endsWith("Finished")) finished.set(args == null ? Boolean.TRUE : args[0]);
            if (method.getName().endsWith("Error")) finished.set(args[0]);
            return null;
        });
    }

    @Test
    public void savedWorkoutLoadsBackTheSame() throws Exception {
        SignedIn.account("saver@example.com", "secret1");
        // Robolectric's media player needs media info for each data source. This gives every
        // source 100 ms of audio and no preparation delay, so sounds played during the run can
        // load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActiveWorkout run = ActiveWorkoutTest.startRun(240);
        for (int i = 1; i <= 5; i++) {
            // Five samples at 121 to 125 bpm, with 0.25 distance each and latitudes 40.001 to
            // 40.005. That gives a total distance of 5 × 0.25 = 1.25 and a maximum of 125 bpm, the
            // values checked after loading.
            ActiveWorkoutTest.sample(run, 120 + i, 0.25f, 40.0 + i * 0.001);
        }
        // as WorkoutActivity.endActivity finishes a workout
        run.recordAndAddSnapshot();
        // Closing the lap before stopping gives the second split checked after loading.
        run.startNewLapWithLapType(4);
        run.stopWorkout();
        run.stopRecording();
        Workout workout = run.getWorkout();
        WorkoutNotes notes = new WorkoutNotes();
        notes.title = "Lunch run";
        notes.rating = 4;
        workout.setNotes(notes);
        WorkoutHistory.getInstance(SignedIn.app()).addWorkout(workout);

        AtomicReference<Object> saved = new AtomicReference<>();
        new SaveWorkoutTask(SignedIn.app(), listener(SaveWorkoutTask.SaveWorkoutTaskInterface.class, saved), workout).execute();
        Screens.until(() -> saved.get() != null);
        // TRUE means the save finished with no error value.
        assertEquals(Boolean.TRUE, saved.get());

        AtomicReference<Object> loaded = new AtomicReference<>();
        // The workout is looked up again by id, so loading starts from the history entry rather
        // than the object in hand.
        new LoadWorkoutTask(SignedIn.app(), listener(LoadWorkoutTask.LoadWorkoutTaskInterface.class, loaded),
                WorkoutHistory.getInstance(SignedIn.app()).getWorkoutById(workout.getWorkoutId())).execute();
        Screens.until(() -> loaded.get() != null);
        Workout back = (Workout) loaded.get();

        assertEquals(workout.getElapsedTimeValue(), back.getElapsedTimeValue());
        assertEquals(1.25f, back.getTotalDistanceValueInStandard(), 0.001f);
        assertEquals(workout.getCaloriesValue(), back.getCaloriesValue(), 0.01f);
        assertEquals(workout.getAvgBPM(), back.getAvgBPM(), 0.01f);
        assertEquals(125f, back.getMaxBPM(), 0.01f);
        // Start times are divided by 1000 before comparing, so only whole seconds have to survive
        // the file.
        assertEquals(workout.getStartTime().getTime() / 1000, back.getStartTime().getTime() / 1000);
        assertEquals(workout.getSnapshotArray().size(), back.getSnapshotArray().size());
        // Snapshot 5 holds the fifth sample's latitude, 40.0 + 5 × 0.001.
        assertEquals(40.005, back.getSnapshotArray().get(5).getLatitude(), 1e-6);
        assertEquals(2, back.getSplitsArray().size());
        for (int i = 0; i < 2; i++) {
            WSplit was = workout.getSplitsArray().get(i), is = back.getSplitsArray().get(i);
            assertEquals(was.getTotalFootpodDistance(), is.getTotalFootpodDistance(), 0.001f);
            assertEquals(was.getTotalSeconds(), is.getTotalSeconds());
        }
        assertEquals("Lunch run", back.getNotes().title);
        assertEquals(4, back.getNotes().rating);
        assertEquals(128, back.getWorkoutTypeDef().getWorkoutType());
    }
}
