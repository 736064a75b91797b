/*
 * Feeds GPSTester fixes through Robolectric's location manager shadow and checks its speed and
 * distance. Before startRun it reports -1 mph. After startRun, speed follows the latest fix, and
 * distance adds the gap between each fix and the one before it, even across
 * clearAccumulatedDistance.
 */
package com.elvalio.kit.location;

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

@RunWith(RobolectricTestRunner.class)
public class GPSTesterTest {

    private ShadowLocationManager phoneGps;

    private void fix(double latitude, float metersPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // The longitude is fixed, so the distance between fixes comes from latitude alone.
        location.setLongitude(-74.05);
        location.setSpeed(metersPerSecond);
        phoneGps.simulateLocation(location);
        // Idling delivers the simulated fix to GPSTester's listener before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sumsTheDistanceBetweenTheFixesThePhoneReports() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phoneGps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        phoneGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSTester gps = new GPSTester(app);
        assertEquals(-1f, gps.getMph(), 0f);
        gps.startRun();

        fix(40.25, 3f);
        fix(40.251, 4.47f);             // 111 m north
        // 4.47 m/s × 3600 / 1609.344 ≈ 10.0 mph, so the first fix's 3 m/s no longer counts.
        assertEquals(10f, gps.getMph(), 0.05f);
        fix(40.252, 4.47f);
        // Two steps of 0.001° of latitude, about 111.2 m each, give 222.4 m.
        assertEquals(UnitsUtil.metersToMiles(222.4f), gps.getAccumulatedDistanceInMiles(), 0.001f);
        gps.clearAccumulatedDistance();
        fix(40.253, 4.47f);             // counted from the last fix, not from the start
        assertEquals(UnitsUtil.metersToMiles(111.2f), gps.getAccumulatedDistanceInMiles(), 0.001f);
    }
}
