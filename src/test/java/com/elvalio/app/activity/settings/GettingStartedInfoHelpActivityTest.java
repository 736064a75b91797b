/*
 * Drives the help screen through each of its rows in one Robolectric test. The screen is opened
 * from the main screen's support drawer item after a signed-in account has synced. Sending the
 * debug log first goes to settings while logging is off. Once logging is on, it yields a
 * multi-stream send intent whose first attachment is read back through the content resolver. The
 * other rows are checked by the intents or screens they start. The settings screen opened in the
 * first step is kept and used again at the end for the dark theme, so the steps must run in this
 * order.
 */
package com.elvalio.app.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class GettingStartedInfoHelpActivityTest {

    /** What the chooser the screen started offers to send. */
    private static Intent chosen(android.app.Activity screen) {
        // Takes the next intent the screen started and unwraps the intent a chooser carries in
        // EXTRA_INTENT. getNextStartedActivity removes that intent from the queue, so each call
        // sees the start after the last one read. A start with no EXTRA_INTENT gives null here.
        return shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void helpMailsTheDebugLogOnceLoggingIsOnAndOpensArticlesIdeasAndSettings() throws Exception {
        SignedIn.account("help@example.com", "secret1");
        Screens.synced(Robolectric.buildActivity(MyDataSync.class).setup().get()); // the full sync that follows signing in
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GettingStartedInfoHelpActivity help = Robolectric.buildActivity(GettingStartedInfoHelpActivity.class,
                Screens.drawerIntent(main.get(), R.id.menu_support)).setup().get();
        main.pause().stop();
        // Logging starts off, so the first tap on the debug-log row must take the settings route
        // instead of producing a log.
        DeviceConfig.getInstance(help).setDebugLoggingEnabled(false);

        // No log without logging: the settings open to switch it on.
        Screens.tap(help, "infoHelpPrefSendDebugLog");
        SettingsActivity settings = SignedIn.nextScreen(help, SettingsActivity.class);
        // Switching debug_logging on in that same settings screen is what lets the second tap on
        // the row open the log screen.
        Screens.tap(settings, "debug_logging");
        Screens.tap(help, "infoHelpPrefSendDebugLog");
        DataModeActivity log = SignedIn.nextScreen(help, DataModeActivity.class);
        Screens.button(log.getWindow().getDecorView(), log.getString(R.string.issues_tap_here_to_send_debug_log)).performClick();
        Intent mail = chosen(log);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Debug Log"));
        // The log goes as a list of streams that the mail app may read through the file provider.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Only the first stream is checked. Its content scheme shows it is served through a
        // provider rather than as a file path.
        Uri attached = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", attached.getScheme());
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token before the marker text is searched.
        assertTrue(new Scanner(help.getContentResolver().openInputStream(attached)).useDelimiter("\\A").next().contains("sending debug log"));

        Screens.tap(help, "emailSupport");
        String accountId = ElvalioAccount.getInstance(help).getAccountId();
        // The body embeds the account id's length after an X. For example, an id of 24 characters
        // must appear as X24- in the ticket line.
        assertTrue(chosen(help).getStringExtra(Intent.EXTRA_TEXT).contains("SUPPORT TICKET #: X" + accountId.length() + "-"));
        Screens.tap(help, "postIdea");
        // The idea row starts a view intent whose data string is the feedback site itself.
        assertEquals("https://examplefitness.uservoice.com", shadowOf(help).getNextStartedActivity().getDataString());
        Screens.tap(help, "infoHelpPrefPairingYourHeartMonitor");
        WebViewActivity article = SignedIn.nextScreen(help, WebViewActivity.class);
        assertEquals(help.getString(R.string.pairing_your_heart_monitor), article.getSupportActionBar().getTitle());
        String page = shadowOf((WebView) article.findViewById(R.id.web_view_activity_webview)).getLastLoadedUrl();
        // A prefix check allows anything the screen appends after the article path.
        assertTrue(page.startsWith("http://blog.examplefitness.example/tips-and-how-tos/pairing-ble-heart-rate-monitor-android/"));

        // The dark theme takes effect through a fresh main screen.
        Screens.tap(settings, "dark_theme_enabled");
        // Advancing the main looper by 250 ms lets work posted with a delay by the theme switch
        // run before its effects are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertTrue(DeviceConfig.getInstance(settings).isDarkTheme());
        // The relaunch must carry exactly FLAG_ACTIVITY_CLEAR_TOP with no other flag, and the
        // settings screen must be finishing.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, Screens.nextIntent(settings, MainActivity.class).getFlags());
        assertTrue(settings.isFinishing());
    }
}
