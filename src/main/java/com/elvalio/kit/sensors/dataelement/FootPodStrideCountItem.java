package com.elvalio.kit.sensors.dataelement;

/**
 * A foot pod stride count reading.
 */
public class FootPodStrideCountItem extends DeviceItem {

}
