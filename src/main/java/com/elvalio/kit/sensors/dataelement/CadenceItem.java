package com.elvalio.kit.sensors.dataelement;

/**
 * A cadence reading.
 */
public class CadenceItem extends DeviceItem {

}
