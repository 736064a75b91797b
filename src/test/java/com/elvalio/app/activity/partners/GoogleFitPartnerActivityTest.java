/*
 * Drives the Google Fit partner screen end to end under Robolectric. Each test signs in, reaches
 * GoogleFitPartnerActivity through the main drawer and the partners list, and waits for
 * asynchronous results with Screens.until. One test links Google Fit and answers two dialogs. It
 * then checks the server's step total, the notification setting and the main screen's count, and
 * unlinks through the menu. The other two tests cover no connection and a failing link check. row
 * and googleFitFromMenu hold the navigation, and answer handles the dialogs.
 */
package com.elvalio.app.activity.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.account.ElvalioAccount;
import com.google.android.gms.fitness.data.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitPartnerActivityTest {

    /**
     * Runs both before and after every test, so each test begins and ends with a Screens.restart
     * call for GoogleFitClient, whose instance the tests read through getInstance.
     */
    @Before
    @After
    public void newGoogleFitClient() throws Exception {
        Screens.restart(GoogleFitClient.class);
    }

    /**
     * Package-private so HealthPartnerLinkActivityTest can reuse it. It looks the key up in the
     * PreferenceFragmentCompat held in the android.R.id.content container, so it works only on
     * screens that put their preferences there.
     */
    static Preference row(AppCompatActivity screen, String key) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private static GoogleFitPartnerActivity googleFitFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation_menu)).getMenu().performIdentifierAction(R.id.menu_partners, 0);
        // Lets queued main-thread work from the drawer tap run for a second before the partners
        // screen is taken from the started intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HealthPartnersActivity partners = SignedIn.nextScreen(main, HealthPartnersActivity.class);
        row(partners, "googlefit").performClick();
        return SignedIn.nextScreen(partners, GoogleFitPartnerActivity.class);
    }

    /** Waits for a dialog with this title and taps its positive button. */
    private static void answer(int title) throws Exception {
        Screens.until(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title into the text null instead of throwing, so an
            // untitled dialog just keeps the wait going.
            return shown != null && SignedIn.app().getString(title).equals(String.valueOf(shadowOf(shown).getTitle()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's handler and anything it posts before the caller moves on to the next
        // dialog or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkingGoogleFitPutsTodaysStepsOnTheServer() throws Exception {
        SignedIn.account("fit1@example.com", "secret1");
        // Records 1234 steps five minutes (5 * 60000 = 300000 ms) before now, so the sample falls
        // on today for the Starting today choice.
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, System.currentTimeMillis() - 5 * 60000, 1234);
        // Granted before the screen is built, so any permission check it makes already sees the
        // grant.
        shadowOf(SignedIn.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleFitPartnerActivity fit = googleFitFromMenu();
        // The enable button may appear only after the screen's asynchronous setup, so the test
        // polls for it instead of finding it right away.
        Screens.until(() -> fit.findViewById(R.id.google_fit_partner_activity_enable_sharing_button) != null);

        fit.findViewById(R.id.google_fit_partner_activity_enable_sharing_button).performClick();
        answer(R.string.google_fit_synchronization); // "Starting today"
        answer(R.string.sync_finished);              // daily activity notifications: "Yes please"

        // The server holds the raw count 1234, while the main screen below shows it with a
        // grouping comma.
        assertEquals("1234", SyncSupport.serverSteps());
        assertEquals(HealthNotificationManager.HealthNotificationSetting.All, HealthNotificationManager.getInstance().getNotificationSetting());
        assertEquals(View.VISIBLE, fit.findViewById(R.id.google_fit_partner_activity_account_linked_layout).getVisibility());

        // the main screen shows today's steps from Google Fit
        TextView steps = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.activity_selector_steps_count_text);
        Screens.until(() -> "1,234".equals(steps.getText().toString()));

        // Disable unlinks it on the server and here
        shadowOf(fit).clickMenuItem(0);
        Screens.until(() -> {
            View unlinked = fit.findViewById(R.id.google_fit_partner_activity_account_unlinked_layout);
            return unlinked != null && unlinked.getVisibility() == View.VISIBLE;
        });
        // The client's own linked flag must be cleared too, not just the layout swapped.
        assertFalse(GoogleFitClient.getInstance().isGoogleFitPartnerLinked());
    }

    @Test
    public void withoutAConnectionTheScreenSaysSoAndCloses() throws Exception {
        SignedIn.account("fit2@example.com", "secret1");
        // Restored in finally so a failure here cannot leave later tests offline.
        SyncSupport.offline(true);
        try {
            GoogleFitPartnerActivity fit = googleFitFromMenu();
            // The screen closes itself after reporting the error, so waiting for isFinishing also
            // waits for the toast.
            Screens.until(() -> fit.isFinishing());
            assertEquals(fit.getString(R.string.connection_error_please_try_again_later), ShadowToast.getTextOfLatestToast());
        } finally {
            SyncSupport.offline(false);
        }
    }

    @Test
    public void aServerErrorOnTheLinkCheckStillShowsTheEnableButton() throws Exception {
        SignedIn.account("fit3@example.com", "secret1");
        // Replacing the device id with this value makes the link check end in the unexpected-error
        // toast awaited below. The screen must still fall back to the unlinked layout with its
        // enable button.
        ElvalioAccount.getInstance(SignedIn.app()).setDeviceId("expired-device");
        GoogleFitPartnerActivity fit = googleFitFromMenu();
        Screens.until(() -> fit.getString(R.string.unexpected_error_please_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(fit.findViewById(R.id.google_fit_partner_activity_enable_sharing_button));
        assertEquals(View.VISIBLE, fit.findViewById(R.id.google_fit_partner_activity_account_unlinked_layout).getVisibility());
    }
}
