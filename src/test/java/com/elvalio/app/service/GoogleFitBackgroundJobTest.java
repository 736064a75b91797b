/*
 * Checks the background step job from start to finish. A signed-in account with Google Fit linked
 * on the server and on the phone first syncs 1000 steps, then 500 more steps are added and the
 * scheduled GoogleFitBackgroundJob is started by hand. The job must upload the new total and post
 * exactly one notification. setUp sets the default time zone so the local hour is 12, and tearDown
 * puts back the zone saved when the test object was built. Both call Screens.restart on
 * GoogleFitClient, before and after each test.
 */
package com.elvalio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.SyncSupport;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.util.DateUtil;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.fitness.data.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitBackgroundJobTest {

    /**
     * JUnit builds the test object before setUp runs, so this holds the zone the run started with
     * and tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Screens.restart(GoogleFitClient.class);
        // noon here, within the hours in which step notifications are shown
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 12 minus the current UTC hour, so the local hour becomes 12 and the
        // minutes stay as they are. At 15:xx UTC this gives GMT-3, and at 00:xx UTC it gives
        // GMT+12. The %+d format always writes the sign that the zone ID needs.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        Screens.restart(GoogleFitClient.class);
    }

    /**
     * Installs a Play services package signed with a certificate that Play services' own check
     * accepts (the first one the basement library knows), so that the app sees Play services.
     */
    private static void installPlayServicesPackage(String name) throws Exception {
        Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certificates.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Setting the version to the library's own required version code keeps the installed
        // package from counting as too old.
        info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        info.signatures = new Signature[] {new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]))};
        shadowOf(SignedIn.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void theScheduledJobUploadsNewStepsAndNotifies() throws Exception {
        // Google Fit linked earlier: on the server, on the phone, and today's steps synced
        String deviceId = SignedIn.account("job1@example.com", "secret1");
        HttpConnection link = new HttpConnection(null);
        link.request(DeviceConfig.getInstance(SignedIn.app()).getWeblockerAPI("dataprovider/authenticate"),
                "{\"deviceId\":\"" + deviceId + "\",\"params\":{\"providerName\":\"GoogleFit\",\"mobile\":\"true\"}}", false);
        // The server must accept the provider link for this device before the job has anywhere to
        // upload.
        assertEquals("{\"response\":true}", HttpConnection.getStringFromResponse(link.getResponse()));
        GoogleFitClient.getInstance().setGoogleFitPartnerLinked(true);
        HealthEntryList.getInstance().clear();
        // The entries are cleared and the last sync is set to today's midnight, so the first full
        // sync counts only today's steps.
        HealthEntryList.getInstance().setDefaultLastSync(DateUtil.startOfDayForDate(new Date()));
        long now = System.currentTimeMillis();
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, now - 20 * 60000, 1000);
        ElvalioHealthClient.fullSync();
        // The test waits until a last sync time is set, which marks the first sync as finished.
        Screens.until(() -> HealthEntryList.getInstance().getLastSync() != null);
        assertEquals("1000", SyncSupport.serverSteps());
        HealthNotificationManager.getInstance().clear();
        // Notifications are cleared and set to "All" only after the first sync, so the one counted
        // at the end can only come from the job.
        HealthNotificationManager.getInstance().setNotificationSetting("All");

        // more steps since, then the job that the app schedules
        SyncSupport.steps(DataType.TYPE_STEP_COUNT_DELTA, now - 10 * 60000, 500);
        // Both packages are installed before the job is scheduled or run.
        installPlayServicesPackage("com.google.android.gms");
        installPlayServicesPackage("com.android.vending");
        GoogleFitBackgroundJob.schedule(SignedIn.app());

        GoogleFitBackgroundJob job = Robolectric.setupService(GoogleFitBackgroundJob.class);
        // A true result means the job keeps working after the call returns, so the test then waits
        // for the shadow to report the job finished.
        assertTrue(job.onStartJob((android.app.job.JobParameters) null));
        Screens.until(() -> shadowOf(job).getIsJobFinished());

        // The total is the 1000 steps from the first sync plus the 500 added since.
        assertEquals("1500", SyncSupport.serverSteps());
        List<Notification> shown = shadowOf((NotificationManager) SignedIn.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The count is written with a thousands separator, 1,500, and the greeting reflects the
        // local noon set in setUp.
        assertEquals("Good afternoon! You have taken 1,500 steps so far today.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
