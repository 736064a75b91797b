/*
 * Tests the activity-type list reached from the settings. The tests cover the lower limit on
 * home-screen favorites, a custom type's settings surviving a definitions reload, and the
 * lap-alert preview closing on its own while the screen is stopped. homeScreenTypes opens the list
 * from the settings. tapType clicks the row for a given workout type, which adds that type to or
 * removes it from the favorites. favorites counts the current favorites. Each test signs in as its
 * own account first.
 */
package com.elvalio.app.activity.workout.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.ListView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.settings.LapPrefsActivity;
import com.elvalio.app.activity.settings.SettingsActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.app.Config;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTypeListActivityTest {

    /** The home screen activity list, opened from the settings. */
    private static WorkoutTypeListActivity homeScreenTypes() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.tap(settings, "homeScreen");
        return SignedIn.nextScreen(settings, WorkoutTypeListActivity.class);
    }

    /**
     * Finds the row by its workout type rather than its position. If no row matches, nothing is
     * clicked.
     */
    private static void tapType(WorkoutTypeListActivity list, int workoutType) {
        ListView types = (ListView) list.findViewById(R.id.workout_type_list_activity_list);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (((WorkoutTypeDef) types.getAdapter().getItem(i)).getWorkoutType() == workoutType) {
                types.performItemClick(types, i, i);
                return;
            }
        }
    }

    private static int favorites() {
        return Config.appConfig().favoriteActivities(false).size();
    }

    @Test
    public void theHomeScreenKeepsAtLeastFiveActivityTypes() throws Exception {
        SignedIn.account("favorites@example.com", "secret1");
        WorkoutTypeListActivity list = homeScreenTypes();
        tapType(list, 65);                                  // Yoga joins the home screen
        assertTrue(Config.activityConfig(65).isFavoriteActivity());
        // Taking away the first favorite each time brings the count down to exactly five.
        while (favorites() > 5) {
            tapType(list, Config.appConfig().favoriteActivities(false).get(0).getId());
        }
        // One more removal at five must be refused: the count stays at five, the type stays a
        // favorite, and the toast shows the list's minimum-favorites message.
        int kept = Config.appConfig().favoriteActivities(false).get(0).getId();
        tapType(list, kept);
        assertEquals(5, favorites());
        assertTrue(Config.activityConfig(kept).isFavoriteActivity());
        assertEquals(list.getString(R.string.carousel_requires_at_least_3_favorite_activity_types), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCustomTypeKeepsItsOwnSettingsWhenTheDefinitionsReload() throws Exception {
        SignedIn.account("custom@example.com", "secret1");
        WorkoutTypeListActivity list = homeScreenTypes();
        tapType(list, 1024);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        Screens.field(name.getWindow().getDecorView()).setText("Canoe Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The custom type's number is found by its title, because it is assigned when the type is
        // created.
        int canoe = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle("Canoe Trip").getWorkoutType();
        assertTrue(Config.activityConfig(canoe).isFavoriteActivity());

        // The "ViewType" extra picks which type's settings the preference screens edit.
        Intent ofCanoe = new Intent().putExtra("ViewType", canoe);
        VoicePrefsActivity voice = Robolectric.buildActivity(VoicePrefsActivity.class, ofCanoe).setup().get();
        // The tap switches feedback off for the custom type only. After the reload it must still
        // be off, while type 1024's stays on.
        Screens.tap(voice, "enableFeedback");
        Screens.choose(voice, "distanceList", "3 Mile");
        LapPrefsActivity laps = Robolectric.buildActivity(LapPrefsActivity.class, ofCanoe).setup().get();
        Screens.choose(laps, "autoLapDistance", "10");

        // As an update to the app does on its first start; the built-in Other stays as it was.
        WorkoutTypeDefManager.getInstance().reloadDefinitions();
        // The screens are rebuilt after the reload, so they read the stored values again instead
        // of showing those already on screen.
        voice = Robolectric.buildActivity(VoicePrefsActivity.class, ofCanoe).setup().get();
        assertFalse(((SwitchPreferenceCompat) Screens.preference(voice, "enableFeedback")).isChecked());
        assertEquals("3 Mile", ((ListPreference) Screens.preference(voice, "distanceList")).getValue());
        laps = Robolectric.buildActivity(LapPrefsActivity.class, ofCanoe).setup().get();
        assertEquals("10", ((ListPreference) Screens.preference(laps, "autoLapDistance")).getValue());
        assertTrue(Config.activityConfig(1024).voiceFeedbackEnabled());
        // Type 1024's auto-lap distance must still be "1", unchanged by the custom type's choice
        // of "10".
        assertEquals("1", WorkoutProfile.getInstance(SignedIn.app(), 1024).getAutoLapDistance());
    }

    @Test
    public void theLapAlertPreviewClosesOnItsOwnAfterTheScreenIsLeft() throws Exception {
        SignedIn.account("lapalert@example.com", "secret1");
        ActivityController<LapPrefsActivity> laps = Robolectric.buildActivity(LapPrefsActivity.class,
                new Intent().putExtra("ViewType", 1)).setup();
        Screens.tap(laps.get(), "lapPopupAlert");
        // Tapping the preview shows the alert as a fragment tagged "workoutAlert".
        assertTrue(laps.get().getFragmentManager().findFragmentByTag("workoutAlert").isAdded());

        // The user leaves the app within the alert's ten seconds.
        laps.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        laps.start().resume();
        // After start and resume, the alert fragment must be gone, so it closed while the screen
        // was stopped.
        assertNull(laps.get().getFragmentManager().findFragmentByTag("workoutAlert"));
    }
}
