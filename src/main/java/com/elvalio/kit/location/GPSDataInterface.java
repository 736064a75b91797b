package com.elvalio.kit.location;

import android.location.Location;

/**
 * A source of GPS fixes: started and stopped around a run, it keeps the latest fix and the
 * distance summed across fixes.
 */
public interface GPSDataInterface {

    void startRun();

    void stopRun();

    void raiseGPSAccuracyFilter();

    void setReasonableSpeedFilter(float speed);

    /** Altitude in meters of the latest fix, or -999999 with none. */
    float getElevation();

    /** Speed of the latest fix in miles per hour, or -1 with none. */
    float getMph();

    Location getLastReading();

    float getAccumulatedDistanceInMiles();

    void clearAccumulatedDistance();
}
