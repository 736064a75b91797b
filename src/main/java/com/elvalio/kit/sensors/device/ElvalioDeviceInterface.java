/*
 * Sets the contract for one device back-end: connection control, GPS filter tuning, per-reading
 * active flags, typed reading getters and capability queries. Setting a reading active asks the
 * back-end to collect it, and doesSupportX tells whether it can at all; the interface keeps these
 * two apart. Each getter returns its own DeviceItem subclass, so callers read type-specific fields
 * without casting.
 */
package com.elvalio.kit.sensors.device;

import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.FootPodDistanceItem;
import com.elvalio.kit.sensors.dataelement.FootPodSpeedItem;
import com.elvalio.kit.sensors.dataelement.FootPodStrideCountItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;

import java.util.ArrayList;

/**
 * One device back-end (a connection type) that DeviceList holds and SensorService starts, polls
 * for readings and stops.
 */
public interface ElvalioDeviceInterface {

    // Setup and connection
    boolean doesSupportSensorType(int type);
    boolean isDeviceEnabled();
    String getErrorInfo();
    /**
     * Takes the workout's ActiveSensor list and an int interval. The interface fixes no unit for
     * the interval.
     */
    void startForWorkout(ArrayList<ActiveSensor> activeSensors, int interval);
    void connect();
    void disconnect();
    boolean isConnected();
    int getConnectionType();
    /**
     * retryConnection applies to the whole back-end; reconnectLostSensor targets a single
     * ActiveSensor.
     */
    void retryConnection();
    void reconnectLostSensor(ActiveSensor activeSensor);
    boolean hasReceivedSensorData();
    String getDeviceName();

    // GPS filters
    void raiseGPSAccuracyFilter();
    /**
     * These filter values are plain numbers with no unit set by the interface, except the wheel
     * circumference, which is in feet.
     */
    void setGPSSmoothingWindow(int smoothingWindow);
    void setReasonableSpeedFilter(float speed);
    void setGPSAccuracyFilter(int accuracyFilter);
    void setBikeWheelCircumferenceInFeet(float circumference);

    // Which readings are collected
    void setBPMActive(boolean active);
    void setCadenceActive(boolean active);
    void setSpeedActive(boolean active);
    void setPowerActive(boolean active);
    void setFootPodActive(boolean active);
    void setDistanceActive(boolean active);
    void setLocationActive(boolean active);
    /**
     * Each isXActive getter pairs with the setXActive setter above it.
     */
    boolean isBPMActive();
    boolean isCadenceActive();
    boolean isSpeedActive();
    boolean isPowerActive();
    boolean isFootPodActive();
    boolean isDistanceActive();
    boolean isLocationActive();

    // Readings
    BPMItem getBPM();
    /**
     * Check SpeedItem.isSpeedInMph before using the speed value. LocationItem's value is miles
     * since the previous reading, and its coordinate may be invalid, which isValidCoordinate
     * tests.
     */
    SpeedItem getSpeed();
    CadenceItem getCadence();
    PowerItem getPower();
    FootPodDistanceItem getFootPodDistance();
    FootPodStrideCountItem getFootPodStrideCount();
    FootPodSpeedItem getFootPodSpeed();
    LocationItem getLocation();

    // What the device can read
    boolean doesSupportBPM();
    boolean doesSupportCadence();
    boolean doesSupportSpeed();
    boolean doesSupportPower();
    boolean doesSupportFootPodDistance();
    boolean doesSupportFootPodStrideCount();
    boolean doesSupportFootPodSpeed();
    /**
     * GPS support and location support are separate queries; the interface does not tie one to the
     * other.
     */
    boolean doesSupportGPS();
    boolean doesSupportLocation();
}
