package com.elvalio.kit.sensors.dataelement;

/**
 * A power reading.
 */
public class PowerItem extends DeviceItem {

}
