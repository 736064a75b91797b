/*
 * Defines integer codes for sensor kinds and for the ways a sensor is reached, and maps those
 * codes to display labels and drawable icon IDs. Each lookup is a switch over the constants, with
 * a fallback value for any code that has no case.
 */
package com.elvalio.kit.sensors;

import com.elvalio.app.R;

public class SensorTypes {

    /**
     * Sensor type codes; the device classes compare ActiveSensor.getType() against these.
     */
    public static final int SENSOR_TYPE_NONE = 0;
    public static final int SENSOR_TYPE_BPM_OTHER = 1;

    public static final int SENSOR_TYPE_CADENCE = 2;
    public static final int SENSOR_TYPE_SPEED = 3;
    public static final int SENSOR_TYPE_POWER = 4;
    public static final int SENSOR_TYPE_SPEEDCADENCE = 5;
    public static final int SENSOR_TYPE_FOOTPOD = 6;
    public static final int SENSOR_TYPE_GPS = 7;
    public static final int SENSOR_TYPE_ACCELEROMETER = 8;

    /**
     * Connection type codes, one of which each device returns from getConnectionType().
     */
    public static final int SENSOR_CONNECTIONTYPE_ANDROID = 1;
    public static final int SENSOR_CONNECTIONTYPE_BTCLASSIC = 2;
    public static final int SENSOR_CONNECTIONTYPE_BTLE = 3;

    public static final int SENSOR_CONNECTIONTYPE_ZEPHYR = 5;
    public static final int SENSOR_CONNECTIONTYPE_ANT = 6;

    /**
     * Only the heart rate, GPS and accelerometer codes get a label; NONE, cadence, speed, power,
     * speed-cadence and footpod all fall through to "Unknown".
     */
    public static String getSensorTypeString(int type) {
        switch (type) {
            case SENSOR_TYPE_BPM_OTHER: return "Heart Rate Monitor";
            case SENSOR_TYPE_GPS: return "Location Services";
            case SENSOR_TYPE_ACCELEROMETER: return "Accelerometer";
        }
        return "Unknown";
    }

    /**
     * ANT (6) has no case here, so getSensorConnectionTypeString(SENSOR_CONNECTIONTYPE_ANT)
     * returns "Unknown", as does any unlisted code.
     */
    public static String getSensorConnectionTypeString(int type) {
        switch (type) {
            case SENSOR_CONNECTIONTYPE_ANDROID: return "Android Service";
            case SENSOR_CONNECTIONTYPE_BTCLASSIC: return "Bluetooth Classic";
            case SENSOR_CONNECTIONTYPE_BTLE: return "Bluetooth Low Energy";
            case SENSOR_CONNECTIONTYPE_ZEPHYR: return "Zephyr";
        }
        return "Unknown";
    }

    /**
     * Speed and speed-cadence share one icon, as do footpod and accelerometer; NONE and any
     * unlisted code return 0 instead of a drawable resource ID, so a caller gets no icon for them.
     */
    public static int getSensorIconId(int type) {
        switch (type) {
            case SensorTypes.SENSOR_TYPE_BPM_OTHER:
                return R.drawable.sensor_acquisition_heart;

            case SensorTypes.SENSOR_TYPE_CADENCE:
                return R.drawable.sensor_acquisition_cadence;

            case SensorTypes.SENSOR_TYPE_SPEED:
            case SensorTypes.SENSOR_TYPE_SPEEDCADENCE:
                return R.drawable.sensor_acquisition_speed;

            case SensorTypes.SENSOR_TYPE_GPS:
                return R.drawable.sensor_acquisition_location;

            case SensorTypes.SENSOR_TYPE_POWER:
                return R.drawable.sensor_acquisition_power;

            case SensorTypes.SENSOR_TYPE_FOOTPOD:
            case SensorTypes.SENSOR_TYPE_ACCELEROMETER:
                return R.drawable.sensor_acquisition_footpod;
        }
        return 0;
    }
}
