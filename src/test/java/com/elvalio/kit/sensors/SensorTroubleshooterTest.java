/*
 * Checks how SensorTroubleshooter folds per-sensor state into a single verdict. Each
 * troubleshoot() call updates the error for that sensor's type, and the title and message always
 * reflect the latest state of both the strap and the GPS.
 */
package com.elvalio.kit.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorTroubleshooterTest {

    /**
     * Only the type is set, so the connection and dropped state are whatever a new ActiveSensor
     * starts with.
     */
    private static ActiveSensor sensor(int type) {
        Sensor sensor = new Sensor();
        sensor.setType(type);
        return new ActiveSensor(sensor);
    }

    @Test
    public void aSensorThatNeverConnectedOrDroppedIsAnErrorAndBothErrorsComeFirst() {
        SensorTroubleshooter troubleshooter = new SensorTroubleshooter();
        ActiveSensor strap = sensor(1);
        ActiveSensor gps = sensor(7);
        // The GPS is marked not dropped while the strap is left as built, and that is why only the
        // heart-rate error shows.
        gps.setConnectionDropped(false);
        troubleshooter.troubleshoot(strap);
        troubleshooter.troubleshoot(gps);
        troubleshooter.troubleshoot(sensor(6)); // a foot pod changes nothing
        assertTrue(troubleshooter.isBPMError());
        assertFalse(troubleshooter.isLocationError());
        assertEquals("No Heart Rate Detected", troubleshooter.getSensorErrorTitle());

        gps.setConnectionDropped(true);
        troubleshooter.troubleshoot(gps);
        // When both errors are set, the combined title takes precedence over the single ones.
        // Clearing the strap's error falls back to the GPS title, and clearing both leaves empty
        // strings, not null.
        assertTrue(troubleshooter.isBothSensorsError());
        assertEquals("No Sensors Detected", troubleshooter.getSensorErrorTitle());
        assertEquals("Problem with one or more sensors", troubleshooter.getSensorErrorMessage());

        strap.setConnectionDropped(false);
        troubleshooter.troubleshoot(strap);
        assertEquals("No GPS Detected", troubleshooter.getSensorErrorTitle());
        gps.setConnectionDropped(false);
        troubleshooter.troubleshoot(gps);
        assertEquals("", troubleshooter.getSensorErrorTitle());
        assertEquals("", troubleshooter.getSensorErrorMessage());
    }
}
