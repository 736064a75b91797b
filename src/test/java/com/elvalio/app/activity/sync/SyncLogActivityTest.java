/*
 * Opens the sync log from the main menu through settings and taps its sync rows. It checks the
 * completion dialog, the row summaries that show the last sync date, and the redirect to sign-in
 * when the session has expired. row finds a preference by key in the fragment placed in the
 * screen's content area. syncRow taps such a row and then waits for a dialog titled with the
 * sync-complete text, so each test reads results only after the sync has ended.
 */
package com.elvalio.app.activity.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.activity.settings.SettingsActivity;
import com.elvalio.kit.account.ElvalioAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncLogActivityTest {

    private static Preference row(AppCompatActivity screen, String key) {
        // Expects a PreferenceFragmentCompat in android.R.id.content. If the fragment or the key
        // is missing, the caller's performClick ends in an exception.
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** Main menu, Settings, Sync log. */
    private static SyncLogActivity syncLog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // One second of main looper time lets the menu action start the settings screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SettingsActivity settings = SignedIn.nextScreen(main, SettingsActivity.class);
        row(settings, "syncLog").performClick();
        return SignedIn.nextScreen(settings, SyncLogActivity.class);
    }

    /** Taps a sync row and waits for the dialog that tells the sync is complete. */
    private static AlertDialog syncRow(SyncLogActivity log, String key) throws Exception {
        row(log, key).performClick();
        Screens.until(() -> {
            // A dialog with any other title keeps the wait going. Only one titled with the
            // sync-complete string ends it.
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && SignedIn.app().getString(R.string.sync_complete).equals(shadowOf(shown).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void workoutsRowSyncsAndShowsItsDate() throws Exception {
        SignedIn.account("synclog1@example.com", "secret1");
        SyncLogActivity log = syncLog();
        // Before any sync, the sync_now row's summary says the account has never been synced.
        assertEquals(log.getString(R.string.account_has_not_been_synced_yet), row(log, "sync_now").getSummary());

        AlertDialog done = syncRow(log, "workouts_sync");

        assertEquals(log.getString(R.string.sync_complete), shadowOf(done).getTitle());
        // The success message has the synced part's name, Workouts, formatted into it.
        assertEquals(String.format(log.getString(R.string.account_successfully_synced), "Workouts"), shadowOf(done).getMessage());
        String date = ElvalioAccount.getInstance(SignedIn.app()).getLastSyncDateForWorkout();
        assertTrue(date != null);
        // After a workouts sync, the sync_now row shows the same summary as the workouts row.
        assertEquals(row(log, "sync_now").getSummary(), row(log, "workouts_sync").getSummary());
        // Only the text before the first % of the last-sync format is compared, because the date
        // filled in after it varies. If the format were "Last sync: %s", the summary must start
        // with "Last sync: ".
        assertTrue(row(log, "workouts_sync").getSummary().toString().startsWith(log.getString(R.string.last_sync_date).split("%")[0]));
    }

    @Test
    public void expiredSessionSendsTheUserToSignInAgain() throws Exception {
        SignedIn.account("synclog2@example.com", "secret1");
        ElvalioAccount.getInstance(SignedIn.app()).setDeviceId("expired-device");
        SyncLogActivity log = syncLog();

        // The profile row still shows its completion dialog before reauthentication is started,
        // which is why syncRow can wait on it here.
        syncRow(log, "profile_sync");

        assertEquals(UserReauthenticationActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }
}
