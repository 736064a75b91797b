/*
 * A plain record for one entry in the user's sensor list. It holds a generated id and a device or
 * phone id, a display name and description, an int type and connection type, an enabled flag and a
 * battery level from the BATTERY_LEVEL constants. SensorList serializes these fields to JSON with
 * Gson and reads them back, so renaming a field changes the stored format.
 */
package com.elvalio.kit.sensors;

/**
 * Information about the sensor.
 * <p/>
 * From the view, this is an Object which describes a Sensor in the user's sensor list.
 */

public class Sensor {

    /**
     * sensorId given to the built-in GPS entry; isThisStandardGPSSensor compares against it.
     */
    public static final String STANDARD_GPS_SENSOR_ID = "local-gps-sensor";
    public static final int BATTERY_LEVEL_UNKNOWN = 0;
    public static final int BATTERY_LEVEL_VERY_LOW = 1;
    public static final int BATTERY_LEVEL_LOW = 2;
    public static final int BATTERY_LEVEL_GOOD = 3;
    public static final int BATTERY_LEVEL_VERY_GOOD = 4;
    String id; // id for this sensor created when we create the sensor,
    String sensorId; // id from the bluetooth device or phone
    String name; // name of the sensor
    String description; // description (optional)
    int type; // type,
    /**
     * Expected to hold one of the BATTERY_LEVEL constants; a new Sensor starts at 0, which is
     * BATTERY_LEVEL_UNKNOWN.
     */
    int batteryLevel; // battery of device
    boolean sensorEnabled;
    int connectionType; // connection type


    public Sensor() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setSensorEnabled(boolean sensorEnabled) {
        this.sensorEnabled = sensorEnabled;
    }

    public boolean getSensorEnabled() {
        return sensorEnabled;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getBatteryLevelDescription() {
        // Starts as N/A, so BATTERY_LEVEL_UNKNOWN and any value outside 1 to 4 fall through the
        // switch unchanged; for example, 3 gives Good and 7 gives N/A.
        String message = "N/A";
        switch (batteryLevel) {
            case BATTERY_LEVEL_VERY_LOW:
                message = "Very Low";
                break;
            case BATTERY_LEVEL_LOW:
                message = "Low";
                break;
            case BATTERY_LEVEL_GOOD:
                message = "Good";
                break;
            case BATTERY_LEVEL_VERY_GOOD:
                message = "Very Good";
                break;
        }
        return message;
    }

    @Override
    public String toString() {
        // One labelled field per line, with null strings printed as null; SensorList logs this
        // text when a sensor is added.
        return " Name: " + this.name + "\n" +
                "Description: " + this.description + "\n" +
                "Type: " + this.type + "\n" +
                "ConnectionType: " + this.connectionType + "\n" +
                "Enabled: " + this.sensorEnabled + "\n" +
                "Battery Level: " + this.batteryLevel + "\n" +
                "ID: " + this.id + "\n" +
                "Sensor Id: " + this.sensorId;
    }

    public boolean isThisStandardGPSSensor() {
        // A null sensorId yields false instead of throwing.
        if (sensorId != null) {
            return sensorId.equals(Sensor.STANDARD_GPS_SENSOR_ID);
        }
        return false;

    }
}
