/*
 * Checks that step notifications follow the notification setting and their rules. The default time
 * zone is moved so that it is 15:00 locally. An entry sent while the setting is Off, and one with
 * zero steps, show nothing. The first counted entry shows a greeting with the step count, and an
 * entry soon after doesn't replace it. The manager's state is cleared first, and the time zone is
 * restored after each test.
 */
package com.elvalio.app.model.health;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elvalio.app.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HealthNotificationManagerTest {

    /**
     * The default zone is captured when the test instance is created, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * An entry dated now, carrying only a steps measure, as a step count from Google Fit.
     */
    private static HealthEntry today(int steps) {
        return new HealthEntry(new Date(), null, "GoogleFit", "STEPS",
                Collections.singletonMap(HealthEntry.kWLHealthEntryMeasureSteps, String.valueOf(steps)), null);
    }

    /**
     * All notifications the shadow notification manager has recorded for the app.
     */
    private static List<Notification> shown() {
        return shadowOf((NotificationManager) SignedIn.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void stepNotificationsFollowTheSettingAndTheirRules() {
        // 15:00 here, within the hours in which step notifications are shown
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes local time 15:00 and stays within GMT-9 to GMT+14. UTC hour 3
        // gives 15 - 3 = 12, so GMT+12; UTC hour 0 gives 15 > 14, so 15 - 24 = -9, and GMT-9 is
        // 15:00 of the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour > 14 ? 15 - utcHour - 24 : 15 - utcHour)));
        HealthNotificationManager manager = HealthNotificationManager.getInstance();
        // Clears any state an earlier test left in the shared manager.
        manager.clear();

        HealthNotificationManager.processHealthNotification(today(1500)); // the setting starts Off
        manager.setNotificationSetting("All");
        HealthNotificationManager.processHealthNotification(today(0));    // no steps yet
        assertEquals(0, shown().size());

        HealthNotificationManager.processHealthNotification(today(1500));
        assertEquals(1, shown().size());
        // The count is shown with a thousands separator, and 15:00 brings the afternoon greeting.
        assertEquals("Good afternoon! You have taken 1,500 steps so far today.", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

        // the next one waits three hours
        HealthNotificationManager.processHealthNotification(today(2500));
        // The 2500-step entry doesn't change the shown text, which still reports 1,500 steps.
        assertEquals("Good afternoon! You have taken 1,500 steps so far today.", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
