package com.elvalio.kit.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.UnitsUtil;

/**
 * Listens to the GPS provider and GPS status events, keeping the latest fix, the distance summed
 * in meters across fixes, and a lost-fix flag that forces listeners to be re-registered.
 */
public class GPSTester implements LocationListener, GPSDataInterface, GpsStatus.Listener {

    private final static String TAG = "GPSTester";

    LocationManager gpsLocManager;

    // Location data.
    // (Cumulative) Distance is held in meters (always)
    Location lastLocation; // latest reading
    long lastLocationMillis; // elapsed millis around time of lastLocation
    float accumulatedDistanceInMeters; // in meters
    boolean isGPSFixLost;

    public GPSTester(Context context) {
        gpsLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts receiving GPS updates. When done, STOP().
     */
    public void startRun() {
        DebugLog.i(TAG, "start()");

        // GPS DATA
        requestUpdates();
    }

    /**
     * Stops receiving GPS updates, so START() can be called again
     */
    public void stopRun() {
        DebugLog.i(TAG, "stop()");

        removeUpdates();
    }

    // Gps.Status Listener stuff
    // ---------------------------
    private void requestUpdates() {
        try {
            DebugLog.i(TAG, "requesting location updates");

            // A min time of 0 and a min distance of 0 request every fix the provider delivers, so
            // distance is summed over each consecutive pair of fixes.
            gpsLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);

            // register a GpsStatus listener, so we can react to GPS status changes.
            // (really just want to know when lost)
            gpsLocManager.addGpsStatusListener(this);

        } catch (IllegalArgumentException e) {
            // thrown if GPS_PROVIDER is not available
            DebugLog.i(TAG, "IllegalArgumentException: " + e);
        } catch (SecurityException e) {
            // thrown if permissions don't allow
            DebugLog.i(TAG, "SecurityException: " + e);
        } catch (RuntimeException e) {
            DebugLog.i(TAG, "RuntimeException: " + e);
        }
    }

    /**
     * Clearing lastLocation makes the next fix start a new segment, so no jump from a stale point
     * is added; the accumulated distance is kept.
     */
    private void refreshUpdates() {

        // Reset values
        isGPSFixLost = false;
        lastLocation = null;

        removeUpdates();
        requestUpdates();
    }

    private void removeUpdates() {

        DebugLog.i(TAG, "removing location updates");

        // unregister the GpsStatus listener (listens for established/lost GPS fix)
        gpsLocManager.removeGpsStatusListener(this);

        try {
            gpsLocManager.removeUpdates(this);
        } catch (IllegalArgumentException e) {
            DebugLog.i(TAG, "IllegalArgumentException: " + e);
        }

    }

    /**
     * Altitude in meters of the latest fix.
     */
    public float getElevation() {
        if (null != lastLocation) {
            return (float) lastLocation.getAltitude();
        } else {
            // We have never reported a value; sentinel.
            return -999999f;
        }
    }

    /**
     * Speed of the latest fix, converted from meters per second.
     */
    public float getMph() {
        if (null != lastLocation) {
            return UnitsUtil.metersPerSecondToMPH(lastLocation.getSpeed());
        } else {
            // We have never reported a value; sentinel.
            return -1f;
        }
    }

    public Location getLastReading() {
        return lastLocation;
    }

    /**
     * Get distance in Miles.
     */
    public float getAccumulatedDistanceInMiles() {
        return UnitsUtil.metersToMiles(accumulatedDistanceInMeters);
    }

    /**
     * For run resets.
     */
    public void clearAccumulatedDistance() {
        // Only the distance is cleared; lastLocation is kept, so the next fix still adds its
        // distance from the last reading.
        accumulatedDistanceInMeters = 0;
    }

    public void setReasonableSpeedFilter(float speedInMeterPerSecond) {

    }

    public void raiseGPSAccuracyFilter() {

    }

    public void onLocationChanged(Location location) {
        if (null != location) {
            Location previousLocation;

            DebugLog.i(TAG, "onLocationChanged(): Provider = " + location.getProvider());

            // Any delivered fix means the fix is no longer lost.
            if (isGPSFixLost) {
                isGPSFixLost = false;
            }

            // precondition
            if (null == lastLocation) {
                // no previous loc.
                previousLocation = null;
            } else {
                previousLocation = lastLocation;
            }

            // Add displacement to our pot
            if (null != previousLocation) {
                // distanceTo gives meters. Nothing is added for the first fix after start or
                // refresh.
                float d = previousLocation.distanceTo(location);
                accumulatedDistanceInMeters += d;
            }

            // This becomes the previous point for the next fix. elapsedRealtime is monotonic, so
            // wall-clock changes don't skew the lost-fix check.
            lastLocation = location;

            // store this reported data's timestamp. This will let us know when a fix has been lost.
            lastLocationMillis = SystemClock.elapsedRealtime();
        } else {
            DebugLog.e(TAG, "onLocationChanged(): location null. returning");
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        DebugLog.i(TAG, "LOCATIONLISTENER: onStatusChanged(): provider = " + provider + " status = " + status + " Extras: " + extras);
    }

    public void onProviderDisabled(String provider) {
        DebugLog.i(TAG, "LOCATIONLISTENER: onProviderDisabled(): " + provider);
    }

    public void onProviderEnabled(String provider) {
        DebugLog.i(TAG, "LOCATIONLISTENER: onProviderEnabled(): " + provider);
    }


    /**
     * Watch the GPS lifecycle status. Detects when a fix is established or lost.
     * This is called by the Android OS, events in the GPS lifecycle.
     */
    @Override
    public void onGpsStatusChanged(int event) {

        //noinspection ResourceType
        switch (event) {

            /**
             * GPS fix established
             */
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // A new first fix also clears a lost flag set earlier.
                isGPSFixLost = false;
                break;

            /**
             * Treat the fix as lost when no location arrived for a while
             */
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                // Until a fix arrives, the flag is not recomputed and stays at its last value. For
                // example, a last fix at 100000 ms and a status event at 110000 ms gives 10000 >=
                // 10000, so the fix is lost.
                if (lastLocation != null) {
                    final long LOST_FIX_TRESHOLD_IN_MILLIS = 10 * 1000;
                    long timePassedSinceLastFixInMillis = SystemClock.elapsedRealtime() - lastLocationMillis;

                    isGPSFixLost = (timePassedSinceLastFixInMillis >= LOST_FIX_TRESHOLD_IN_MILLIS);

                }
                if (isGPSFixLost) {
                    DebugLog.e(TAG, "GPS FIX HAS BEEN LOST!!");
                    DebugLog.e(TAG, "ONLOCATIONCHANGED() HAS STOPPED REPORTING");

                    // The refresh nulls lastLocation, so later satellite events skip the check
                    // until a new fix arrives instead of refreshing again on every event.
                    refreshUpdates();
                }
                break;

        }
    }

}
