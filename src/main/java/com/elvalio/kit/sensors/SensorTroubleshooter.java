/*
 * Turns the connection state of type 1 and type 7 sensors into two error flags and picks a title
 * and message from them. Callers pass sensors one at a time to troubleshoot, and each call
 * overwrites only the flag for that sensor's type. The flags therefore reflect the last sensor of
 * each type checked, and they persist across calls.
 */
package com.elvalio.kit.sensors;

import com.elvalio.kit.development.DebugLog;

public class SensorTroubleshooter {

    public static final int SENSOR_TIMEOUT = 40;
    private static final String TAG = "SensorTroubleshooter";
    boolean locationSensorError;
    boolean heartSensorError;


    /**
     * checks the state of all of the sensors and sees if they are troubleshootable
     *
     * @param sensor the sensor to verify
     */
    public void troubleshoot(ActiveSensor sensor) {
        if (sensor.getType() == 1) {
            // An error means either that no report has arrived yet or that the link dropped;
            // sensors of other types leave both flags untouched.
            heartSensorError = !sensor.hasConnectionState() || sensor.hasConnectionDropped();
        } else if (sensor.getType() == 7) {
            locationSensorError = !sensor.hasConnectionState() || sensor.hasConnectionDropped();
        }
        DebugLog.i(TAG, "checkSensorState(): Location error = " + locationSensorError + " " +
                "& heart error = " + heartSensorError);
    }

    public boolean isBPMError() {
        return heartSensorError;
    }

    public boolean isLocationError() {
        return locationSensorError;
    }

    public boolean isBothSensorsError() {
        return heartSensorError && locationSensorError;
    }


    public String getSensorErrorTitle() {
        String sensorError = "";
        // Both flags together take precedence over either one alone, and an empty string is
        // returned when neither is set. Example: heart true and location false gives No Heart Rate
        // Detected.
        if (isBothSensorsError()) {
            sensorError = "No Sensors Detected";
        } else if (isBPMError()) {
            sensorError = "No Heart Rate Detected";
        } else if (isLocationError()) {
            sensorError = "No GPS Detected";
        }
        return sensorError;
    }

    public String getSensorErrorMessage() {
        String sensorError = "";
        // Same priority order as the title, so the title and message describe the same case.
        if (isBothSensorsError()) {
            sensorError = "Problem with one or more sensors";
        } else if (isBPMError()) {
            sensorError = "Please make sure your HRM electrodes are moist and the belt is properly positioned on your body.";
        } else if (isLocationError()) {
            sensorError = "GPS location in this area is poor. Please make sure you have direct line of sight to the sky.";
        }
        return sensorError;
    }

}
