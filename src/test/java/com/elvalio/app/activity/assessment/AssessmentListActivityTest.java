/*
 * Walks one cardio assessment from the main screen's settings gear through the assessment list,
 * launch screen, active workout and workout viewer, each screen taken with SignedIn.nextScreen.
 * run() advances real time and the main looper together so background work and timers both
 * progress, and ok() confirms whichever alert is newest. The test ends by pressing the viewer's
 * set-all button and checking that the profile now holds the shown VO2 Max and a heart rate zone
 * set id.
 */
package com.elvalio.app.activity.assessment;

import static com.elvalio.app.Screens.byText;
import static com.elvalio.app.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.workout.ManualEntryActivityTest;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.settings.WorkoutPrefsActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Date;

/**
 * The 30 minute cardio assessment, from the activity settings, with a paired heart strap and
 * the app's own simulated sensor data; the half hour passes by moving the start time back.
 */
@RunWith(RobolectricTestRunner.class)
public class AssessmentListActivityTest {

    /**
     * Each pass sleeps 100 ms of real time and moves the paused main looper 100 ms, so background
     * threads and delayed posts both advance; ms rounds up to whole steps, so run(250) makes three
     * passes.
     */
    static void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Idling first lets pending work show its dialog; the latest alert is whatever was shown last,
     * so a step that shows none would click an earlier dialog's button again. The second idle runs
     * the click's handlers.
     */
    static void ok() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardioAssessmentRunsAndItsResultsAreShownAndKept() throws Exception {
        // Sounds get a 200 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ManualEntryActivityTest.signIn("assess@example.com");
        // assessments bought (the server holds the subscription: tests alone set it), and a strap paired
        SignedIn.subscribed("PRIVILEGE_ID_CARDIOASSESSMENTS");
        SensorList.getInstance(SignedIn.app()).createAndAddBluetoothLeDevice(
                org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_selector_gear_settings).performClick();
        WorkoutPrefsActivity prefs = SignedIn.nextScreen(main, WorkoutPrefsActivity.class);
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("fitnessAssessments").performClick();
        AssessmentListActivity list = SignedIn.nextScreen(prefs, AssessmentListActivity.class);
        ListView routines = list.findViewById(R.id.assessment_list_view);
        // Exactly one routine must be listed, and the next assertion requires it to be the cardio
        // assessment.
        assertEquals(1, routines.getAdapter().getCount());
        // getView builds the row straight from the adapter, and performItemClick below is given
        // that row, so no layout pass is needed.
        View item = routines.getAdapter().getView(0, null, routines);
        assertEquals("30 Minute Cardio Assessment", ((TextView) item.findViewById(R.id.assessment_list_item_primary_text)).getText().toString());
        routines.performItemClick(item, 0, 0);

        AssessmentLaunchActivity launch = SignedIn.nextScreen(list, AssessmentLaunchActivity.class);
        launch.findViewById(R.id.assessment_launch_button).performClick();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exercise disclaimer", shadowOf(disclaimer).getTitle().toString());
        ok();
        assertEquals(254, shadowOf(launch).getResultCode());

        WorkoutActivity workout = SignedIn.nextScreen(launch, WorkoutActivity.class);
        ok(); // simulation mode warning
        ActiveWorkout active = WorkoutManager.getInstance(workout).getActiveWorkout();
        // Three seconds, thirty passes, go by before recording starts; six more seconds of
        // recorded data follow once it has.
        run(3000);
        workout.findViewById(R.id.workout_controls_start_button).performClick();
        until(() -> active.isRecording());
        run(6000);
        Workout recorded = active.getWorkout();
        // 1800 * 1000 ms is 1,800,000 ms, the 30 minutes of the assessment.
        recorded.setStartTime(new Date(recorded.getStartTime().getTime() - 1800 * 1000L));
        // Up to 40 runs of 500 ms, 20 seconds in all, for the workout to enter recovery.
        for (int i = 0; i < 40 && !active.isInRecovery(); i++) {
            run(500);
        }
        assertTrue(active.isInRecovery());
        workout.findViewById(R.id.workout_controls_cancel_button).performClick(); // cancel recovery
        // Confirms the alert the cancel button opens; the workout screen must then finish before
        // its next screen is read.
        ok();
        until(() -> workout.isFinishing());

        WorkoutViewer viewer = SignedIn.nextScreen(workout, WorkoutViewer.class);
        // The test waits for the assessment section rather than expecting it right after setup.
        until(() -> viewer.findViewById(R.id.assessment_layout) != null);
        View results = viewer.findViewById(R.id.assessment_layout);
        assertNotNull(byText(results, "VO2 Max"));
        // The first local workout must be marked as a completed assessment.
        assertTrue(WorkoutHistory.getInstance(viewer).getLocalWorkouts().get(0).isCompletedAssessment());

        // kept: applied to the profile, with the zone set made from the lactate threshold
        viewer.findViewById(R.id.workout_assessment_view_set_all_button).performClick();
        ok();
        // The value is read from the row holding the VO2 Max label: the label's parent also holds
        // the result view, and that text must be what the profile stores after set all.
        String vo2 = ((TextView) ((View) byText(results, "VO2 Max").getParent()).findViewById(R.id.workout_assessment_view_item_result)).getText().toString();
        assertEquals(vo2, Profile.getInstance(viewer).getVO2Max());
        assertTrue(Profile.getInstance(viewer).getDefaultHeartRateZoneSetId().startsWith("TID"));
    }
}
