/*
 * Adds a custom activity type from the main screen's add button, sets its per-type lap, voice and
 * countdown preferences, and checks that the next workout of that type reads them back. The type
 * picker runs as a result screen: its result is passed back to the main screen, which selects the
 * new type in the carousel. The gear opens the settings for that selected type, so every choice
 * made there is stored under the custom type's number. Finally, launching an indoor workout from
 * those settings confirms that the active workout has that type.
 */
package com.elvalio.app.activity.workout.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.settings.LapPrefsActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.view.ActivitySelector;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTypeDefPickerActivityTest {

    @Test
    public void aCustomTypeIsAddedAndItsLapVoiceAndCountdownChoicesGoToItsNextWorkout() throws Exception {
        SignedIn.account("types@example.com", "secret1");
        Application app = SignedIn.app();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.activity_selector_add_carousel_item).performClick();
        // The add button starts the picker for a result. The main screen is paused and stopped, as
        // it would be with the picker in front.
        Intent pick = Screens.nextForResult(main.get());
        main.pause().stop();

        // Other: a new type named by the user.
        WorkoutTypeDefPickerActivity picker = Robolectric.buildActivity(WorkoutTypeDefPickerActivity.class, pick).setup().get();
        ListView types = (ListView) picker.findViewById(R.id.workout_type_list_activity_list);
        int other = 0;
        // This searches for the adapter row whose workout type is 1024, the Other entry that asks
        // the user for a name.
        while (((WorkoutTypeDef) types.getAdapter().getItem(other)).getWorkoutType() != 1024) {
            other++;
        }
        types.performItemClick(types, other, other);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        Screens.field(name.getWindow().getDecorView()).setText("Kayak Tour");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's result code and intent are passed back to the main screen, which is how the
        // carousel learns about the new type.
        shadowOf(main.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ActivitySelector carousel = (ActivitySelector) main.get().findViewById(R.id.main_activity_carousel);
        assertEquals("Kayak Tour", carousel.getSelection().getTitle());
        // The custom type's number is assigned when the type is created, so it is read from the
        // carousel selection rather than fixed in the test.
        int kayak = carousel.getSelection().getWorkoutType();

        main.get().findViewById(R.id.activity_selector_gear_settings).performClick();
        WorkoutPrefsActivity prefs = SignedIn.nextScreen(main.get(), WorkoutPrefsActivity.class);
        Screens.tap(prefs, "laps");
        LapPrefsActivity laps = SignedIn.nextScreen(prefs, LapPrefsActivity.class);
        Screens.choose(laps, "autoLapType", "Time");
        Screens.tap(laps, "autoLapDuration");
        // The keypad entry 800 is read as minutes and seconds: 8:00, which is 8 × 60 = 480 s, the
        // value the profile must hold.
        Screens.keypad("800");
        assertEquals("8:00", Screens.preference(laps, "autoLapDuration").getSummary());
        Screens.tap(prefs, "voiceFeedback");
        VoicePrefsActivity voice = SignedIn.nextScreen(prefs, VoicePrefsActivity.class);
        Screens.choose(voice, "voiceType", "Male");
        // The choice "10 Minutes" must be stored as a 600 s time trigger.
        Screens.choose(voice, "elapsedTime", "10 Minutes");
        Screens.tap(prefs, "quickStartCountdown");
        Screens.keypad("12");
        assertEquals("12 seconds", Screens.preference(prefs, "quickStartCountdown").getSummary());

        // The next workout of the type reads them back.
        Screens.tap(prefs, "launchIndoorWorkout");
        Screens.nextIntent(prefs, WorkoutActivity.class);
        assertEquals(kayak, WorkoutManager.getInstance(app).getActiveWorkout().getWorkout().getWorkoutType());
        WorkoutProfile next = WorkoutProfile.getInstance(app, kayak);
        // The lap type choice "Time" is stored as 2.
        assertEquals(2, next.autoLapType());
        assertEquals(480, next.autoLapDuration());
        assertEquals("Male", next.getVoiceType());
        assertEquals(600, next.getTimeTriggerInSeconds());
        assertEquals(12, next.getCountdownTimerSeconds());
    }
}
