/*
 * Enters workouts by hand through the manual entry screen, reached from the main screen's activity
 * settings. One workout is followed from the viewer the save opens, to the history list, to the
 * server. The entry screen's refusals are checked separately. The public static helpers form a
 * chain that other tests call too. signIn resets the local lists, open navigates and may pick a
 * duration, and enter fills distance and calories, saves, and returns the viewer. pullToRefresh
 * triggers a page's refresh, and serverWorkouts counts what the server holds for the account.
 */
package com.elvalio.app.activity.workout;

import static com.elvalio.app.Screens.byText;
import static com.elvalio.app.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;

import com.codetroopers.betterpickers.hmspicker.HmsPicker;
import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.workout.settings.WorkoutPrefsActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutsCloudAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A workout entered by hand, from the main screen's activity settings. */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryActivityTest {

    /** Signs a new account in with empty local history, as after LogoutActivity. */
    public static void signIn(String email) throws Exception {
        SignedIn.account(email, "secret1");
        // Workout history, activity summaries and activity bests are all cleared, so every list
        // starts empty for the new account.
        WorkoutHistory.getInstance(SignedIn.app()).clear();
        ActivitySummaryList.getInstance(SignedIn.app()).clear();
        ActivityBestsList.getInstance(SignedIn.app()).clear();
    }

    /** Main screen → activity settings → manual entry, with the duration picked in its picker. */
    public static ManualEntryActivity open(MainActivity main, int minutes) {
        main.findViewById(R.id.activity_selector_gear_settings).performClick();
        WorkoutPrefsActivity prefs = SignedIn.nextScreen(main, WorkoutPrefsActivity.class);
        ((PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("manualWorkoutEntry").performClick();
        ManualEntryActivity entry = SignedIn.nextScreen(prefs, ManualEntryActivity.class);
        // A duration of 0 or less leaves the picker untouched. The refusal test uses that to save
        // with no duration.
        if (minutes > 0) {
            pickDuration(entry, minutes);
        }
        return entry;
    }

    static void pickDuration(ManualEntryActivity entry, int minutes) {
        entry.findViewById(R.id.manual_entry_workout_duration_area).performClick();
        // Idling lets the picker dialog fragment attach before it is looked up by its hms_dialog
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((DialogFragment) entry.getSupportFragmentManager().findFragmentByTag("hms_dialog")).getView();
        ((HmsPicker) picker.findViewById(R.id.hms_picker)).setTime(0, minutes, 0);
        picker.findViewById(R.id.done_button).performClick();
    }

    /** Enters and saves one workout; returns the viewer the save opens. */
    public static WorkoutViewer enter(MainActivity main, int minutes, String miles, String calories) throws Exception {
        final ManualEntryActivity entry = open(main, minutes);
        ((EditText) entry.findViewById(R.id.manual_entry_workout_distance)).setText(miles);
        ((EditText) entry.findViewById(R.id.manual_entry_workout_calories)).setText(calories);
        // Menu item 0 saves. The wait on isFinishing makes sure the viewer has been started before
        // it is looked up.
        shadowOf(entry).clickMenuItem(0);
        until(() -> entry.isFinishing());
        return SignedIn.nextScreen(entry, WorkoutViewer.class);
    }

    /** Pulls a page of a screen to refresh it; the workout list (ResultsWorkoutView) syncs the workouts. */
    public static void pullToRefresh(Activity screen, String page) {
        // Matches fragments by simple class name and calls onRefresh on each match. A match that
        // is not a refresh listener throws ClassCastException, and no match does nothing.
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals(page)) {
                ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
            }
        }
    }

    /** The workouts the server holds for the signed-in account, through the app's own API. */
    public static int serverWorkouts() throws Exception {
        String body = HttpConnection.getStringFromResponse(new WorkoutsCloudAPI(SignedIn.app(), null)
                .getWorkoutsListing(ElvalioAccount.getInstance(SignedIn.app()).getDeviceId(), true));
        // The count is read from response.total, so the reply must hold both keys.
        return new JSONObject(body).getJSONObject("response").getInt("total");
    }

    @Test
    public void workoutEnteredByHandIsShownListedAndUploaded() throws Exception {
        signIn("manual@example.com");
        ActivityController<MainActivity> home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();

        WorkoutViewer viewer = enter(main, 30, "3", "250");
        // Waits for the viewer to render 30:00, then looks for distance with two decimals (3.00)
        // and 250 calories.
        until(() -> byText(viewer.getWindow().getDecorView(), "30:00") != null);
        assertTrue(byText(viewer.getWindow().getDecorView(), "3.00") != null);
        assertTrue(byText(viewer.getWindow().getDecorView(), "250") != null);
        viewer.finish();

        // back on the main screen, the history lists it, pending upload, until the list is pulled
        home.pause().stop().restart().resume();
        View list = main.findViewById(R.id.main_activity_results_view);
        until(() -> list.getVisibility() == View.VISIBLE && byText(list, "250") != null);
        // Before the pull the workout exists only locally, and the server holds none.
        assertEquals(1, WorkoutHistory.getInstance(main).getLocalWorkouts().size());
        assertEquals(0, serverWorkouts());
        pullToRefresh(main, "ResultsWorkoutView");
        // The wait ends once the refresh has moved it to the cloud list, after which the server
        // must count exactly one.
        until(() -> WorkoutHistory.getInstance(main).getCloudWorkouts().size() == 1);
        assertEquals(1, serverWorkouts());
    }

    @Test
    public void missingDurationAndHeartRateOutOfRangeAreRefused() throws Exception {
        signIn("checks@example.com");
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        ManualEntryActivity entry = open(main, 0);
        // Saving with no duration is refused with a dialog.
        shadowOf(entry).clickMenuItem(0);
        assertEquals("You must enter a duration.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        pickDuration(entry, 20);
        EditText avgHr = entry.findViewById(R.id.manual_entry_workout_avg_hr);
        // 301 is one above the accepted range of 20 to 300, so the save is refused, the screen
        // stays open and nothing is stored.
        avgHr.setText("301");
        shadowOf(entry).clickMenuItem(0);
        assertEquals("Avg HR must be within valid range of 20 - 300.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(entry.isFinishing());
        assertEquals(0, WorkoutHistory.getInstance(main).getNumberOfWorkouts());

        // 300 is the upper bound of the range and is accepted.
        avgHr.setText("300");
        shadowOf(entry).clickMenuItem(0);
        assertEquals(1, WorkoutHistory.getInstance(main).getNumberOfWorkouts());
        // Twenty minutes picked earlier times 60 gives the stored 1200 seconds.
        assertEquals(1200, WorkoutHistory.getInstance(main).getLocalWorkouts().get(0).elapsedSeconds);
    }
}
