package com.elvalio.kit.sensors.dataelement;

import android.location.Location;

/**
 * A location reading: the coordinate, the altitude in feet (NaN when none was averaged) and, as
 * its value, the distance in miles since the previous reading.
 */
public class LocationItem extends DeviceItem {

    public Location currentCoordinate;
    public float altitudeInFeetAboveSeaLevel = Float.NaN;
    public boolean distanceActive;

    public Location getCurrentCoordinate() {
        return currentCoordinate;
    }

    public void setCurrentCoordinate(Location coordinate) {
        currentCoordinate = coordinate;
    }

    public boolean isDistanceActive() {
        return distanceActive;
    }

    public void setDistanceActive(boolean active) {
        distanceActive = active;
    }

    /**
     * False with no coordinate or one out of range, such as the -91/-181 marker for no fix.
     */
    public boolean isValidCoordinate() {
        return currentCoordinate != null
                && Math.abs(currentCoordinate.getLatitude()) <= 90
                && Math.abs(currentCoordinate.getLongitude()) <= 180;
    }
}
