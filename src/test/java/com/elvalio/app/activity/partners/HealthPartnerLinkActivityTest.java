/*
 * Tests HealthPartnerLinkActivity for partners reached from the partners list under Robolectric.
 * partnerScreen opens the list, taps the partner's row and builds the link screen from the intent
 * that tap started. settled waits for the screen's server check to end in either its layout or its
 * closing. One test links Fitbit through the partner's web page, resumes the screen to see the
 * linked display and unlinks from the menu. The other covers an unregistered device and no
 * connection.
 */
package com.elvalio.app.activity.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.kit.account.ElvalioAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HealthPartnerLinkActivityTest {

    /** Partners screen, then the partner's row; waits for the link check. */
    private static ActivityController<HealthPartnerLinkActivity> partnerScreen(String key) throws Exception {
        HealthPartnersActivity partners = Robolectric.buildActivity(HealthPartnersActivity.class).setup().get();
        GoogleFitPartnerActivityTest.row(partners, key).performClick();
        Intent next = shadowOf(partners).getNextStartedActivity();
        // Built from the tapped row's intent, so the screen gets the same extras the real list
        // sends for this partner.
        ActivityController<HealthPartnerLinkActivity> screen = Robolectric.buildActivity(HealthPartnerLinkActivity.class, next).setup();
        settled(screen.get());
        return screen;
    }

    /** Waits until the screen shows its layout, or closes. */
    private static void settled(HealthPartnerLinkActivity screen) throws Exception {
        // Finishing counts as settled too, so callers in error cases get the closed screen back
        // and can assert on it.
        Screens.until(() -> screen.isFinishing() || screen.findViewById(R.id.health_partner_link_activity_link_button) != null);
    }

    private static int linkedDisplay(HealthPartnerLinkActivity screen) {
        return screen.findViewById(R.id.health_partner_link_activity_account_already_linked_display).getVisibility();
    }

    @Test
    public void linkAndUnlinkFitbitThroughTheServer() throws Exception {
        SignedIn.account("partner1@example.com", "secret1");
        ActivityController<HealthPartnerLinkActivity> controller = partnerScreen("fitbit");
        HealthPartnerLinkActivity screen = controller.get();
        assertEquals(View.GONE, linkedDisplay(screen));

        screen.findViewById(R.id.health_partner_link_activity_link_button).performClick();
        // The test polls for a started activity instead of reading it right after the click, as
        // the page may be launched later.
        Screens.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        WebViewActivity page = SignedIn.nextScreen(screen, WebViewActivity.class);
        // Robolectric's WebView loads nothing: the test opens the page it was given, as the user would
        String url = shadowOf((WebView) page.findViewById(R.id.web_view_activity_webview)).getLastLoadedUrl();
        // The \A delimiter makes the scanner return the whole response body at once. The linked
        // display checked after the resume depends on this request having been made.
        assertTrue(new Scanner(new URL(url).openStream()).useDelimiter("\\A").next().contains("now linked"));

        // back from the partner's page, the screen asks the server again
        controller.pause().resume();
        settled(screen);
        assertEquals(View.VISIBLE, linkedDisplay(screen));

        shadowOf(screen).clickMenuItem(0); // Unlink
        Screens.until(() -> {
            View link = screen.findViewById(R.id.health_partner_link_activity_link_button);
            return link != null && link.getVisibility() == View.VISIBLE;
        });
        // Unlinking brings back the link button and hides the linked display again.
        assertEquals(View.GONE, linkedDisplay(screen));
    }

    @Test
    public void serverErrorsAndNoConnection() throws Exception {
        // an unregistered phone is asked to register before linking
        SignedIn.account("partner2@example.com", "secret1");
        ElvalioAccount.getInstance(SignedIn.app()).setDeviceId("expired-device");
        // settled accepts a finishing screen, so partnerScreen returns here even though the screen
        // has already closed.
        HealthPartnerLinkActivity screen = partnerScreen("garmin").get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.register_for_free_to_link_with_partners), ShadowToast.getTextOfLatestToast());
        // An unregistered device is sent on to LaunchActivity, not only shown the toast.
        assertEquals(LaunchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Reset in finally so later tests are not left offline.
        SyncSupport.offline(true);
        try {
            screen = partnerScreen("garmin").get();
            assertTrue(screen.isFinishing());
            assertEquals(screen.getString(R.string.connection_error_please_try_again_later), ShadowToast.getTextOfLatestToast());
        } finally {
            SyncSupport.offline(false);
        }
    }
}
