package com.elvalio.kit.sensors.dataelement;

/**
 * A foot pod speed reading.
 */
public class FootPodSpeedItem extends DeviceItem {

}
