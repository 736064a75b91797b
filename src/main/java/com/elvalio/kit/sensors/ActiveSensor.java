/*
 * Wraps one Sensor with per-workout status: a three-value connection state, an error text, an
 * active flag and a battery-changed flag. Id, type, enabled flag and battery level are read from,
 * or written through to, the wrapped Sensor. The connection state starts at SENSOR_STATE_NONE, and
 * the setters only move it to dropped or connected. That is why hasConnectionState tells whether
 * any report has arrived yet.
 */
package com.elvalio.kit.sensors;

public class ActiveSensor {

    public static final int SENSOR_STATE_HAS_CONNECTION = 1;
    public static final int SENSOR_STATE_CONNECTION_DROP = 2;
    public static final int SENSOR_STATE_NONE = 3;
    Sensor sensor; // the full sensor object
    String sensorErrorInfo; // the status of the sensor.  (dropped, no connection, etc)
    boolean isActive = true;
    /**
     * No report yet; none of the methods here set the state back to this value once it has
     * changed.
     */
    int connectionState = SENSOR_STATE_NONE;
    boolean hasBatteryLevelChanged;
    int connectionDroppedCount = 0;

    public ActiveSensor() {
    }

    public ActiveSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensorErrorInfo(String sensorErrorInfo) {
        this.sensorErrorInfo = sensorErrorInfo;
    }

    public String getSensorErrorInfo() {
        return sensorErrorInfo;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean getIsActive() {
        return isActive;
    }

    ///////////// connection state...
    public boolean hasConnectionDropped() {
        return connectionState == SENSOR_STATE_CONNECTION_DROP;
    }

    /**
     * false means connected, not unknown: after setConnectionDropped(false), hasConnectionState
     * returns true.
     */
    public void setConnectionDropped(boolean hasDropped) {
        if (hasDropped) {
            connectionState = SENSOR_STATE_CONNECTION_DROP;
        } else {
            connectionState = SENSOR_STATE_HAS_CONNECTION;
        }
    }

    public void forceConnectionDropped() {
        connectionState = SENSOR_STATE_CONNECTION_DROP;
    }

    public boolean hasConnectionState() {
        return connectionState != SENSOR_STATE_NONE;
    }

    public void setBatteryLevelChanged(boolean hasBatteryLevelChanged) {
        this.hasBatteryLevelChanged = hasBatteryLevelChanged;
    }

    public boolean hasBatteryLevelChanged() {
        return hasBatteryLevelChanged;
    }
    //////////////////


    ///// getters
    public String getId() {
        // These delegates dereference sensor, so a wrapper built with the no-argument constructor
        // needs setSensor before any of them is called, or a NullPointerException follows.
        return sensor.getId();
    }

    public String getSensorId() {
        return sensor.getSensorId();
    }

    public String getDescription() {
        return sensor.getDescription();
    }

    public int getType() {
        return sensor.getType();
    }

    public int getConnectionType() {
        return sensor.getConnectionType();
    }

    public boolean getSensorEnabled() {
        return sensor.getSensorEnabled();
    }

    /**
     * Writes into the wrapped Sensor object itself, so every holder of that same Sensor sees the
     * level; it does not touch hasBatteryLevelChanged, which callers set themselves.
     */
    public void setSensorBatteryLevel(int batteryLevel) {
        sensor.setBatteryLevel(batteryLevel);
    }

    public int getSensorBatteryLevel() {
        return sensor.getBatteryLevel();
    }

}
