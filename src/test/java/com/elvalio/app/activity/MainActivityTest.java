/*
 * Drives MainActivity for a user signed in through SignedIn.account. One test taps every drawer
 * item in order and checks each started intent against SECTIONS, then uses pickActivityType to run
 * the type picker and hand its result back. The other cancels a recorded run, drops the workout
 * manager to mimic a new process and checks that the main screen restores the run from its backup.
 * Both read next-intent queues and idle the main looper after each UI step, so posted work has run
 * before its effects are checked.
 */
package com.elvalio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.workout.settings.WorkoutTypeDefPickerActivity;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.ActiveWorkoutTest;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The main screen of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs after each test, even a failed one, so simulation mode that a test switches on does not
     * carry into later tests.
     */
    @After
    public void sensorsAreRealAgain() {
        DeviceConfig.getInstance(SignedIn.app()).setSimulationMode(false);
    }

    /**
     * Each row holds the drawer title, the simple class name that the item must start and, for web
     * view rows only, a part of the URL extra; the order must match the drawer menu's and the row
     * count its size.
     */
    private static final String[][] SECTIONS = {
            {"My upgrades", "MyUpgradesActivity"}, {"My activities", "ResultsActivity"},
            {"Calendar", "WebViewActivity", "/proto/calendar?device_id="}, {"Daily activity", "WebViewActivity", "/site/m.steps?device_id="},
            {"Goals", "WebViewActivity", "/site/m.goals?device_id="}, {"Groups", "GroupsListActivity"},
            {"Health", "HealthVitalsActivity"}, {"Health partners", "HealthPartnersActivity"},
            {"My sensors", "MySensorsActivity"}, {"Sync", "MyDataSync"}, {"Settings", "SettingsActivity"},
            {"Info & Help", "GettingStartedInfoHelpActivity"}};

    /**
     * Returns null once the queue is empty, and the caller then fails on getComponent rather than
     * on an assertion.
     */
    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // the location permission request
        }
        return intent;
    }

    /** The carousel's add button, then a type picked from the list of all. */
    public static void pickActivityType(MainActivity main, String title) {
        main.findViewById(R.id.activity_selector_add_carousel_item).performClick();
        // The same intent is passed back to receiveResult below, so main receives the request code
        // it asked with.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        WorkoutTypeDefPickerActivity picker = Robolectric.buildActivity(WorkoutTypeDefPickerActivity.class, pick).setup().get();
        ListView types = picker.findViewById(R.id.workout_type_list_activity_list);
        // populateItems makes the adapter's rows without a layout pass, so the loop below can read
        // and click them.
        shadowOf(types).populateItems();
        // Every row whose title matches is clicked; with no match the picker stays open and the
        // isFinishing assertion fails.
        for (int i = 0; i < types.getCount(); i++) {
            if (title.equals(((WorkoutTypeDef) types.getItemAtPosition(i)).getTitle())) {
                shadowOf(types).performItemClick(i);
            }
        }
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to main as onActivityResult, then idles so
        // whatever main posts in answer runs before the toolbar text is read.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensEverySectionAndSelectorPicksTheActivityType() throws Exception {
        SignedIn.account("main@example.com", "secret1");
        WorkoutHistory.getInstance(SignedIn.app()).clear(); // a new user's, kept by the singleton
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView drawer = main.findViewById(R.id.main_navigation_menu);
        assertEquals(SECTIONS.length, drawer.getMenu().size());
        for (int i = 0; i < SECTIONS.length; i++) {
            assertEquals(SECTIONS[i][0], drawer.getMenu().getItem(i).getTitle().toString());
            drawer.getMenu().performIdentifierAction(drawer.getMenu().getItem(i).getItemId(), 0);
            // One second of looper time lets delayed work posted by the item's handler run before
            // the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent section = next(main);
            // The leading dot stops a bare suffix match, so "SettingsActivity" does not pass for a
            // class named, say, AppSettingsActivity.
            assertTrue(SECTIONS[i][0], section.getComponent().getClassName().endsWith("." + SECTIONS[i][1]));
            if (SECTIONS[i].length > 2) {
                // Only the three web view rows have a third entry, and their intent must carry a
                // web_view_url containing it.
                assertTrue(section.getStringExtra("web_view_url").contains(SECTIONS[i][2]));
            }
        }

        // the carousel's add button picks a type from the list; the carousel then shows it
        pickActivityType(main, "Hike");
        assertEquals("Hike", ((TextView) main.findViewById(R.id.main_toolbar_activity_type_text)).getText().toString());
    }

    @Test
    public void interruptedWorkoutIsOfferedBackAndRestored() throws Exception {
        SignedIn.account("restore@example.com", "secret1");
        // Every sound the workout plays gets a 100 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActiveWorkout run = ActiveWorkoutTest.startRun(200);
        for (int i = 1; i <= 4; i++) {
            ActiveWorkoutTest.sample(run, 130, 0.3f, 40.0 + i * 0.001);
        }
        // the app is killed mid-run (its timer stops, ticks already queued still run); a new
        // process has no active workout
        run.cancelWorkout();
        shadowOf(Looper.getMainLooper()).idle();
        // The id and elapsed time are read before the manager is dropped and are compared with the
        // restored summary below.
        String id = run.getWorkout().getWorkoutId();
        int elapsed = run.getWorkout().getElapsedTimeValue();
        // With the static instance null, the next getInstance builds a manager with no active
        // workout.
        WorkoutManager.instance = null;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The restore offer is shown during setup; the cast fails if the latest dialog is of
        // another kind.
        ProgressDialog offered = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.restoring_workout), shadowOf(offered).getTitle().toString());
        // Up to 100 passes of 20 ms, about two seconds of real time, let background work run while
        // each idle runs what it posts to the main thread.
        for (int i = 0; i < 100 && offered.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(offered.isShowing());
        assertFalse(ActiveWorkoutBackup.doesBackupExist(main));
        WorkoutSummary restored = WorkoutHistory.getInstance(main).getLocalWorkoutById(id);
        assertEquals(elapsed, restored.elapsedSeconds);
        // The expected 1.2 equals four times the 0.3 passed to each sample above.
        assertEquals(1.2f, restored.distance, 0.001f);
        assertEquals(128, restored.getWorkoutType());
    }
}
