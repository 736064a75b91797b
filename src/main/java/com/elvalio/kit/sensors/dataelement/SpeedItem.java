package com.elvalio.kit.sensors.dataelement;

/**
 * A speed reading; isSpeedInMph tells that the value is in miles per hour.
 */
public class SpeedItem extends DeviceItem {

    public boolean isSpeedInMph;

}
