/*
 * Feeds simulated fixes to AndroidSensorLocation through Robolectric's location shadow and checks
 * which fixes it keeps. Three of the six are dropped: the stale cached fix, the 120 m accurate fix
 * and the 11 km jump. Distance and speed come only from the fixes that are kept.
 */
package com.elvalio.kit.sensors.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elvalio.kit.util.UnitsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorLocationTest {

    private static final double LATITUDE = 40.25;
    private static final double LONGITUDE = -74.05;
    /** About 33 m of latitude. */
    private static final double STEP = 0.0003;

    private ShadowLocationManager phoneGps;

    /**
     * Every fix shares one longitude, so distance comes only from latitude. Idling the main looper
     * delivers each fix to the sensor before the next one is built.
     */
    private void fix(double latitude, long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LONGITUDE);
        location.setTime(time);
        location.setAccuracy(accuracy);
        phoneGps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsLiveAccurateHumanlyPossibleFixesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phoneGps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        phoneGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AndroidSensorLocation gps = new AndroidSensorLocation(app);
        gps.startRun();
        // Fix times are set relative to the real clock, so the two-hour-old fix reads as stale and
        // the others as live.
        long now = new Date().getTime();

        fix(LATITUDE + 0.5, now - 2 * 3600 * 1000, 5);      // cached from an earlier run, 55 km off
        fix(LATITUDE, now - 20000, 5);                      // the first live fix: where the run starts
        fix(LATITUDE + STEP, now - 10000, 5);
        fix(LATITUDE + 2 * STEP, now - 8000, 120);          // too inaccurate
        fix(LATITUDE + 0.1, now - 5000, 5);                 // 11 km in 5 s
        fix(LATITUDE + 2 * STEP, now, 5);
        gps.stopRun();

        assertEquals(2, gps.getNumberReadings());
        // Worked: the kept fixes climb from LATITUDE to LATITUDE + 2 STEP, which is 66.8 m or
        // about 0.0415 miles. The dropped jump would have added over 11 km. The tolerance of
        // 0.0005 miles is about 0.8 m.
        assertEquals(UnitsUtil.metersToMiles(2 * 33.4f), gps.getAccumulatedDistanceInMiles(), 0.0005f);
        // Speed over the kept fixes: 33.4 m in 10 s.
        assertEquals(UnitsUtil.metersPerSecondToMPH(3.34f), gps.getMph(), 0.1f);
    }
}
