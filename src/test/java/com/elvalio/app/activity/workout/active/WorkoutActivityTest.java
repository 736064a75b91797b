/*
 * Records a run (and, in a second test, a hike) from the main screen with simulated sensors, then
 * checks its live views, laps, pause, recovery, saving and upload. startRunOf resets the
 * WorkoutManager singleton and the history and turns on simulation mode. It then steps the
 * activity carousel until the wanted type is shown, quick-starts it, accepts the dialogs, and
 * waits for recording to begin. run, doubleTap and startRun are public static because
 * NewAchievementMetActivityTest reuses them. Waits are done by sleeping in real time while idling
 * Robolectric's main looper, so most checks poll with a loop bound instead of waiting once.
 */
package com.elvalio.app.activity.workout.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.Config;
import com.elvalio.app.service.WorkoutService;
import com.elvalio.app.view.ActivitySelector;
import com.elvalio.app.widgets.WorkoutCountdownAlert;
import com.elvalio.kit.asynctasks.LoadWorkoutTask;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutSummary;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A run recorded from the main screen, with the sensor service's simulated fixes and heart
 * rate (DeviceConfig's simulation mode; Play services' fused locations are not here).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutActivityTest {

    /**
     * This undoes the simulation mode that startRunOf sets, so it does not leak into later tests.
     */
    @After
    public void sensorsAreRealAgain() {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /** Lets real time pass for the workout's timers while the main looper keeps up. */
    public static void run(long millis) throws InterruptedException {
        // Each 100 ms step sleeps in real time and then advances the paused main looper by 300 ms,
        // so looper tasks run ahead of the wall clock. The millis value is rounded up to a whole
        // step: run(250) loops at t = 0, 100 and 200, which is 300 ms of sleep and 900 ms of
        // looper time.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /**
     * Sends two down/up pairs at (5, 5), 100 ms apart, with each up event 20 ms after its down. It
     * then idles the looper so that anything the gesture posted runs before the caller checks the
     * result.
     */
    public static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the view tree depth-first and appends the text of every TextView in tree order. Since
     * Button extends TextView, button labels are included. The same list is returned so a call can
     * be used inline.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * A signed-in user in simulation mode picks Run on the main screen (where `onMain` may do
     * more first) and starts it.
     */
    public static WorkoutActivity startRun(String email, Consumer<MainActivity> onMain) throws Exception {
        return startRunOf(email, "Run", onMain);
    }

    private static WorkoutActivity startRunOf(String email, String activity, Consumer<MainActivity> onMain) throws Exception {
        SignedIn.account(email, "secret1");
        // Gives every MediaPlayer source a 100 ms duration and no preparation delay. Without this,
        // Robolectric's MediaPlayer rejects sources it has no media info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Clearing the singleton makes getInstance build a fresh manager, so no active workout is
        // left over from an earlier test.
        WorkoutManager.instance = null;
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        onMain.accept(main);
        TextView type = main.findViewById(R.id.main_toolbar_activity_type_text);
        // Presses the right arrow up to 12 times until the toolbar names the wanted activity. If
        // the name never appears, quick start begins whatever type is selected.
        for (int i = 0; i < 12 && !activity.contentEquals(type.getText()); i++) {
            main.findViewById(R.id.activity_selector_right_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        main.findViewById(R.id.activity_selector_quick_start).performClick();
        WorkoutActivity workout = SignedIn.nextScreen(main, WorkoutActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // the simulation warning, then sensor acquisition and the countdown
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialogs are compared by identity: only a new alert shown after the warning is
        // treated as the heart-rate prompt.
        if (ShadowAlertDialog.getLatestAlertDialog() != warning) {
            // a heart-rate sensor without the sensor upgrade: "give it a try" (the five-minute trial)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        ActiveWorkout active = WorkoutManager.getInstance(workout).getActiveWorkout();
        boolean countdown = false;
        // This waits up to 15 s of real time for recording to start. The countdown dialog is noted
        // while it is showing, because it may be gone by the time recording begins.
        for (int i = 0; i < 150 && !active.isRecording(); i++) {
            run(100);
            countdown |= ShadowDialog.getLatestDialog() instanceof WorkoutCountdownAlert;
        }
        assertTrue(countdown);
        assertTrue(active.isRecording());
        return workout;
    }

    @Test
    public void runStartedFromMainScreenIsRecordedSavedAndSentToTheServer() throws Exception {
        WorkoutActivity screen = startRun("runner@example.com", main -> { });
        ActiveWorkout active = WorkoutManager.getInstance(screen).getActiveWorkout();
        // Started-service intents without a component are skipped, up to the first one that names
        // a service.
        Intent service = shadowOf(screen).getNextStartedService();
        while (service.getComponent() == null) service = shadowOf(screen).getNextStartedService();
        assertEquals(WorkoutService.class.getName(), service.getComponent().getClassName());
        // Builds the service from the captured intent and runs its start command, to check that it
        // posts a foreground notification.
        WorkoutService foreground = Robolectric.buildService(WorkoutService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(foreground).getLastForegroundNotification());
        List<String> tabs = texts(screen.findViewById(R.id.workout_view_tabs), new ArrayList<String>());
        assertTrue(tabs.toString(), tabs.containsAll(Arrays.asList("Stats", "Map", "Pace")));
        // Four seconds of simulated fixes must move the total distance above zero.
        run(4000);
        assertTrue(active.getWorkout().getTotalDistanceValueInStandard() > 0);

        // a lap from the in-workout settings
        screen.findViewById(R.id.workout_controls_gear_button).performClick();
        // The settings screen is started for a result. The test builds it from the captured
        // intent, taps "lap", and hands its result code back to the workout screen, which then
        // adds the split.
        Intent options = shadowOf(screen).getNextStartedActivityForResult().intent;
        InWorkoutSettingsActivity settings = Robolectric.buildActivity(InWorkoutSettingsActivity.class, options).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference("lap").performClick();
        shadowOf(screen).receiveResult(options, shadowOf(settings).getResultCode(), null);
        assertEquals(1, active.getWorkout().getSplitsArray().size());

        // double tap on the slider pauses; the paused seconds are not counted
        View slider = screen.findViewById(R.id.workout_controls_slide_to_pause);
        doubleTap(slider);
        assertTrue(active.isWorkoutPaused());
        Dialog paused = ShadowDialog.getLatestDialog();
        // The value is captured after the pause. Since three seconds of pause must leave it
        // unchanged, paused time is shown not to count.
        int before = active.getWorkout().getElapsedTimeValue();
        run(3000);
        assertEquals(before, active.getWorkout().getElapsedTimeValue());
        paused.findViewById(R.id.pause_resume).performClick();
        assertFalse(active.isWorkoutPaused());
        // After resuming, 3.5 s of running must raise the whole-second elapsed value.
        run(3500);
        assertTrue(active.getWorkout().getElapsedTimeValue() > before);

        // finish: saved locally, then the results
        doubleTap(slider);
        ShadowDialog.getLatestDialog().findViewById(R.id.pause_end).performClick();
        run(1000);
        assertTrue(screen.isFinishing());
        // Ending the workout clears the manager's active workout. The local summary must then
        // carry the same elapsed seconds as the workout.
        assertNull(WorkoutManager.getInstance(screen).getActiveWorkout());
        Workout workout = active.getWorkout();
        WorkoutSummary summary = WorkoutHistory.getInstance(screen).getLocalWorkoutById(workout.getWorkoutId());
        assertEquals(workout.getElapsedTimeValue(), summary.elapsedSeconds);
        WorkoutViewer viewer = SignedIn.nextScreen(screen, WorkoutViewer.class);
        run(1000);
        // The viewer's window must show a "Splits" label and the workout's formatted elapsed time.
        List<String> shown = texts(viewer.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Splits") && shown.contains(workout.getElapsedTime()));

        // back on the main screen, a pull on the results list sends it to the server
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calling onRefresh on every page that listens for pull-to-refresh starts the sync, in the
        // same way a pull does.
        for (android.app.Fragment page : main.getFragmentManager().getFragments()) {
            if (page instanceof SwipeRefreshLayout.OnRefreshListener) ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        }
        // the upload moves the summary from the local list to the cloud list on the sync thread
        for (int i = 0; i < 300 && WorkoutHistory.getInstance(main).getCloudWorkouts().isEmpty(); i++) run(100);
        assertTrue(WorkoutHistory.getInstance(main).getLocalWorkouts().isEmpty());
        assertEquals(1, WorkoutHistory.getInstance(main).getCloudWorkouts().size());
        WorkoutSummary cloud = WorkoutHistory.getInstance(main).getCloudWorkouts().get(0);
        AtomicReference<Workout> fromServer = new AtomicReference<>();
        // Loads the uploaded workout back through a proxy listener that keeps only the
        // onLoadFinished argument. The loaded workout must have the same snapshot count as the
        // recorded one.
        new LoadWorkoutTask(main, (LoadWorkoutTask.LoadWorkoutTaskInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LoadWorkoutTask.LoadWorkoutTaskInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onLoadFinished")) fromServer.set((Workout) args[0]);
                    return null;
                }), cloud).execute();
        for (int i = 0; i < 300 && fromServer.get() == null; i++) run(100);
        assertEquals(workout.getSnapshotArray().size(), fromServer.get().getSnapshotArray().size());
        // The cloud summary's distance must match the recorded distance to within 0.001.
        assertEquals(workout.getTotalDistanceValueInStandard(), cloud.distance, 0.001f);
    }

    @Test
    public void hikeWithHeartSensorShowsEveryLiveViewAndItsRecovery() throws Exception {
        WorkoutActivity screen = startRunOf("hiker@example.com", "Hike", main -> {
            // This turns on the lap screen in the preferences file named for type 512. The Laps
            // tab in the expected tab list depends on it.
            main.getSharedPreferences(WorkoutProfile.getInstance(main, 512).getStringForWorkoutType(512), 0)
                    .edit().putBoolean(WorkoutProfile.TPREF_LAP_SCREEN, true).commit();
            // An enabled heart-rate strap is added before the workout starts, so that the bpm tab
            // and live heart rate appear.
            Sensor strap = new Sensor();
            strap.setId("SID2");
            strap.setSensorId("00:07:80:00:00:01");
            strap.setName("HXM");
            strap.setDescription("Zephyr HxM");
            strap.setType(1);
            strap.setConnectionType(5);
            strap.setSensorEnabled(true);
            SensorList.getInstance(main).addSensor(strap);
            // Hike was added to the carousel earlier (MainActivityTest picks a type); it shows on resume
            Config.activityConfig(512).setFavoriteActivity(true);
            ((ActivitySelector) main.findViewById(R.id.main_activity_carousel)).refresh();
        });
        ActiveWorkout active = WorkoutManager.getInstance(screen).getActiveWorkout();
        // The finally block removes the strap and the favorite again even if an assertion fails,
        // so that later tests do not see them.
        try {
            List<String> tabs = texts(screen.findViewById(R.id.workout_view_tabs), new ArrayList<String>());
            // The exact list, in order, is checked, so one missing or extra tab fails the test.
            assertEquals(Arrays.asList("Stats", "Laps", "bpm", "Map", "Pace", "Compass"), tabs);
            run(4000);
            List<String> shown = texts(screen.findViewById(R.id.workout_view), new ArrayList<String>());
            // The live view must show the current heart rate as an integer and the "Lap 1" label.
            assertTrue(shown.toString(), shown.contains(active.getWorkout().getCurrBPMValueAsInt() + "") && shown.contains("Lap 1"));

            doubleTap(screen.findViewById(R.id.workout_controls_slide_to_pause));
            ShadowDialog.getLatestDialog().findViewById(R.id.pause_recovery).performClick();
            run(2000);
            assertTrue(active.isInRecovery());
            assertEquals(View.GONE, screen.findViewById(R.id.workout_view).getVisibility());
            // The "1:5" prefix matches any remaining time from 1:50 to 1:59, which allows some
            // timer drift.
            assertTrue(((TextView) screen.findViewById(R.id.workout_live_recovery_remaining)).getText().toString().startsWith("Recovery: 1:5"));

            // ending the recovery early saves the workout
            screen.findViewById(R.id.workout_controls_cancel_button).performClick();
            // Confirming the early end of recovery must finish the screen and save the workout
            // locally.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run(1000);
            assertTrue(screen.isFinishing());
            assertNotNull(WorkoutHistory.getInstance(screen).getLocalWorkoutById(active.getWorkout().getWorkoutId()));
        } finally {
            SensorList.getInstance(screen).deleteSensorById("SID2");
            Config.activityConfig(512).setFavoriteActivity(false);
        }
    }
}
