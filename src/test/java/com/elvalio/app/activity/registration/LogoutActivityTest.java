/*
 * Tests LogoutActivity. From a debug-mode profile, logout must warn about the one local workout
 * and clear the account, the profile name and the workouts folder. It then sends the user through
 * MainActivity to LaunchActivity. With no account, the screen closes at once without a dialog.
 */
package com.elvalio.app.activity.registration;

import static com.elvalio.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Test
    public void logoutFromTheProfileClearsTheAccountAndItsDataAndWelcomesANewUser() throws Exception {
        newPhone();
        SignedIn.account("leaving" + System.nanoTime() + "@example.com", "secret77");
        Profile.getInstance(SignedIn.app()).setName("Lee Leaving");
        // One file in the workouts folder, so the warning's count reads 1 and the folder can be
        // checked empty afterwards.
        assertTrue(FileUtil.retrieveFile(SignedIn.app(), "workouts", "local-workout").createNewFile());
        // The profile offers "Log out" in a testing-mode (debug) build only.
        DeviceConfig.getInstance(SignedIn.app()).setDebugBuild(true);
        Activity logout;
        try {
            MainActivity main = (MainActivity) start();
            main.findViewById(R.id.main_activity_menu_profile_name).performClick();
            Intent toProfile = shadowOf(main).getNextStartedActivity();
            // Skips started intents that name no component and takes the first one that targets a
            // screen.
            while (toProfile.getComponent() == null) {
                toProfile = shadowOf(main).getNextStartedActivity();
            }
            ActivityController<MyProfileActivity> profile = Robolectric.buildActivity(MyProfileActivity.class, toProfile).setup();
            ((PreferenceFragmentCompat) profile.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .findPreference(MyProfileActivity.LOGOUT_KEY).performClick();
            profile.pause(); // as Android pauses it under the logout screen
            logout = SignedIn.nextScreen(profile.get(), LogoutActivity.class);
        } finally {
            // Reset in finally, so a failure while opening the profile does not leave later tests
            // in debug mode.
            DeviceConfig.getInstance(SignedIn.app()).setDebugBuild(false);
        }
        // The warning starts with the number of local workouts, 1 from the file made above.
        assertEquals("1" + logout.getString(R.string.locally_stored_workouts_will_be_lost_including), alert());
        assertEquals("", alert()); // "You have been logged out."
        assertTrue(logout.isFinishing());

        assertFalse(ElvalioAccount.getInstance(SignedIn.app()).hasRegistered());
        assertEquals("", Profile.getInstance(SignedIn.app()).getName());
        // The workouts folder itself stays, but with no files in it.
        assertEquals(0, new File(SignedIn.app().getFilesDir(), "workouts").list().length);
        MainActivity main = SignedIn.nextScreen(logout, MainActivity.class);
        // MainActivity closes at once for a signed-out user and starts LaunchActivity.
        assertTrue(main.isFinishing());
        SignedIn.nextScreen(main, LaunchActivity.class);
    }

    @Test
    public void logoutWithoutAnAccountOnlyCloses() throws Exception {
        newPhone();
        Activity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
        assertTrue(logout.isFinishing());
        // With no account, no warning dialog is shown at all.
        assertEquals(null, dialog());
    }
}
