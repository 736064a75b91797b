package com.elvalio.kit.sensors.dataelement;

/**
 * A heart-rate reading in beats per minute.
 */
public class BPMItem extends DeviceItem {

}
