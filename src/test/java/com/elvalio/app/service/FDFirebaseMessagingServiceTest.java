/*
 * Checks how the messaging service turns push messages into notifications and what tapping them
 * opens. The push helper delivers a message made of notification fields and data pairs, and
 * returns the notification with id 0, which is null when none is shown. The target helper returns
 * the last intent of the notification's back stack and checks that the main screen comes first.
 * The routes checked are achievement, url (embedded or in a browser), livetracking, goal and
 * app_review, a route passed in launch extras, an unknown host, and messages too incomplete to
 * show.
 */
package com.elvalio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.view.WorkoutViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FDFirebaseMessagingServiceTest {

    /** Delivers a push message (notification plus data pairs) as the messaging service gets it. */
    private static Notification push(String... data) {
        // Every message carries the same sender, title and body; the varargs add the route's data.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("notification.title", "Elvalio")
                .putExtra("notification.body", "Something new");
        // Data comes as key, value pairs, so an odd count would index past the end.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        NotificationManager manager = (NotificationManager) SignedIn.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that id 0 can only be this message's.
        manager.cancelAll();
        Robolectric.buildService(FDFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return shadowOf(manager).getNotification(0);
    }

    /** The screen that tapping the notification opens last (the main screen comes first). */
    private static Intent target(Notification shown) {
        // The pending intent's saved intents form the back stack, with the main screen at index 0.
        Intent[] intents = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), intents[0].getComponent().getClassName());
        return intents[intents.length - 1];
    }

    @Test
    public void achievementMessageOpensBestResults() throws Exception {
        SignedIn.account("push@example.com", "secret1");
        Notification shown = push("host", "achievement", "period", "year");
        assertEquals("Elvalio", shown.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent starts each screen in its back stack.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(SignedIn.app()).getNextStartedActivity();
        // Skips the screens started before the results screen, such as the main screen.
        while (!ResultsActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(SignedIn.app()).getNextStartedActivity();
        }
        // Builds the results screen from the intent the tap produced, with the same extras.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = results.findViewById(R.id.workout_view_pager);
        // The achievement route opens the pager at the My Bests tab.
        assertEquals(ResultsActivity.Tab.MyBests.ordinal(), pager.getCurrentItem());
        View bests = ((Fragment) ((WorkoutViewAdapter) pager.getAdapter()).getViews()[pager.getCurrentItem()]).getView();
        // Period year sets the custom start date to 1 January of the current year.
        assertEquals("1/1/" + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) bests.findViewById(R.id.results_timeframe_custom_start_date_text)).getText().toString());
    }

    @Test
    public void eachRouteOpensItsScreen() throws Exception {
        String deviceId = SignedIn.account("routes@example.com", "secret1");

        // With embed true, the page opens in the app's web view.
        Intent page = target(push("host", "url", "url", "https://example.com/news", "title", "News", "embed", "true"));
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.com/news", page.getStringExtra(WebViewActivity.WEB_VIEW_URL_KEY));
        // Without embed, the same url is opened as a view action, in the browser.
        Intent browser = target(push("host", "url", "url", "https://example.com/news"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        Intent live = target(push("host", "livetracking", "session_id", "s42"));
        // Live tracking and goal pages are web pages built from the id and the device id.
        assertTrue(live.getStringExtra(WebViewActivity.WEB_VIEW_URL_KEY).contains("/proto/livetracking/s42?device_id=" + deviceId));
        Intent goal = target(push("host", "goal", "goal_id", "g7"));
        assertTrue(goal.getStringExtra(WebViewActivity.WEB_VIEW_URL_KEY).contains("/proto/goals/g7?device_id=" + deviceId));

        Intent review = target(push("host", "app_review"));
        // The review route opens the main screen with the review request flag set.
        assertTrue(review.getBooleanExtra(MainActivity.MAIN_ACTIVITY_REQUEST_REVIEW_PARAM, false));

        // An app started with a route in its launch extras opens the route's screen too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(SignedIn.app(), MainActivity.class).putExtra("host", "goal").putExtra("goal_id", "g8")).setup().get();
        boolean opened = false;
        // Drains every activity the main screen started and records whether any is the g8 goal
        // page.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            opened |= i.hasExtra(WebViewActivity.WEB_VIEW_URL_KEY) && i.getStringExtra(WebViewActivity.WEB_VIEW_URL_KEY).contains("/proto/goals/g8");
        }
        assertTrue(opened);
    }

    @Test
    public void unknownRouteOpensOnlyMainScreenAndIncompleteMessagesShowNothing() throws Exception {
        SignedIn.account("unknown@example.com", "secret1");
        // An unknown host leaves the main screen as the only target, without the review flag.
        Intent main = target(push("host", "no_such_route"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(main.hasExtra(MainActivity.MAIN_ACTIVITY_REQUEST_REVIEW_PARAM));

        // A message with no host shows no notification.
        assertNull(push("period", "year"));
        NotificationManager manager = (NotificationManager) SignedIn.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A host and data, but no notification title or body, show nothing either.
        Robolectric.buildService(FDFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("host", "achievement").putExtra("period", "year")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).size());
    }
}
