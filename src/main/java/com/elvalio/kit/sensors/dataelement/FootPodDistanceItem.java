package com.elvalio.kit.sensors.dataelement;

/**
 * A foot pod distance reading.
 */
public class FootPodDistanceItem extends DeviceItem {

}
