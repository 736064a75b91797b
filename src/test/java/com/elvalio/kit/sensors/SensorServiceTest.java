/*
 * Robolectric tests of SensorService. One test starts a Bluetooth strap and the phone's GPS. It
 * then pushes heart-rate frames into the strap's shadow socket and checks what reaches the
 * listener: a BPM item tagged with the strap, and speed and location items tagged with the GPS
 * sensor. The other test checks the codes start() returns when the sensor list is empty or
 * Bluetooth is off, and the error text left on the sensor. The listener built by service() appends
 * to items, and JUnit makes a new instance per test, so each test only sees what was delivered
 * during that test.
 */
package com.elvalio.kit.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private static final String STRAP = "00:22:D0:01:02:03";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DeviceItem> items = new ArrayList<DeviceItem>();

    /**
     * Wraps a newly built Sensor of the given type, connection type and id in an ActiveSensor. The
     * tests later compare delivered items with these exact objects by identity.
     */
    private ActiveSensor sensor(int type, int connectionType, String sensorId) {
        Sensor sensor = new Sensor();
        sensor.setType(type);
        sensor.setConnectionType(connectionType);
        sensor.setSensorId(sensorId);
        return new ActiveSensor(sensor);
    }

    /**
     * The listener only records each delivered item in items and ignores the begin and end
     * callbacks, so the tests see every item in arrival order with the sampling boundaries
     * dropped.
     */
    private SensorService service() {
        SensorService service = new SensorService(app);
        service.addListener(new SensorService.SensorServiceListener() {
            public void onBeginDataReceived() {
            }

            public void onDataReceived(DeviceItem item) {
                items.add(item);
            }

            public void onEndDataReceived() {
            }
        });
        return service;
    }

    @Test
    public void heartRateAndSpeedFromTheDevicesReachTheListenersWithTheirSensors() throws Exception {
        // The permission, the enabled adapter and the enabled GPS provider are all set before
        // start(). The second test shows start() reporting the device not ready when the adapter
        // is disabled.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActiveSensor strap = sensor(1, SensorTypes.SENSOR_CONNECTIONTYPE_BTCLASSIC, STRAP);
        ActiveSensor gps = sensor(7, SensorTypes.SENSOR_CONNECTIONTYPE_ANDROID, Sensor.STANDARD_GPS_SENSOR_ID);
        ArrayList<ActiveSensor> sensors = new ArrayList<ActiveSensor>();
        sensors.add(strap);
        sensors.add(gps);
        SensorService service = service();
        assertEquals(SensorService.NDR_SUCCESS, service.start(sensors));

        // The Polar strap's frames: header, length 6, its complement, sequence, status, heart rate.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRAP);
        // Bytes written to this feeder are the strap's incoming data for the test.
        OutputStream link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        BPMItem heartRate = null;
        // The frame is resent up to 80 times, 100 ms apart (about 8 s at most), so the test waits
        // for the reading instead of assuming when the first frame is picked up. Only a BPM item
        // with a value above zero ends the loop, which skips any zero readings delivered before a
        // frame is read.
        for (int i = 0; i < 80 && heartRate == null; i++) {
            link.write(new byte[] {(byte) 0xFE, 6, (byte) 0xF9, 0, 0, (byte) 141});
            Thread.sleep(100);
            // Runs whatever is posted to the main looper, so pending deliveries reach the listener
            // before items is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (DeviceItem item : items) {
                if (item instanceof BPMItem && item.getDataValue() > 0) {
                    heartRate = (BPMItem) item;
                }
            }
        }
        service.stop();

        assertEquals(141f, heartRate.getDataValue(), 0f);
        // The item carries the very ActiveSensor that was passed to start(), which is how a
        // listener tells which device a reading came from.
        assertSame(strap, heartRate.getSensor());
        SpeedItem speed = null;
        LocationItem location = null;
        // Later items overwrite earlier ones, so speed and location end up as the last item of
        // each kind that was delivered.
        for (DeviceItem item : items) {
            if (item instanceof SpeedItem) speed = (SpeedItem) item;
            if (item instanceof LocationItem) location = (LocationItem) item;
        }
        // The phone's GPS has no fix yet: its speed is -1 mph and its location the no-fix marker.
        assertSame(gps, speed.getSensor());
        assertTrue(speed.isSpeedInMph);
        assertEquals(-1f, speed.getDataValue(), 0f);
        assertSame(gps, location.getSensor());
        assertFalse(location.isValidCoordinate());
    }

    @Test
    public void startSaysWhyNoSensorCanBeRead() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // An empty list gives NDR_ERROR_NO_SENSORS_ENABLED even though the permission is granted.
        assertEquals(SensorService.NDR_ERROR_NO_SENSORS_ENABLED, service().start(new ArrayList<ActiveSensor>()));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ArrayList<ActiveSensor> sensors = new ArrayList<ActiveSensor>();
        // Same address, but with the Zephyr connection type and the adapter disabled. start()
        // reports the device not ready, marks the passed sensor inactive and leaves the reason on
        // the first of the service's active sensors.
        sensors.add(sensor(1, SensorTypes.SENSOR_CONNECTIONTYPE_ZEPHYR, STRAP));
        SensorService service = service();
        assertEquals(SensorService.NDR_ERROR_DEVICE_NOT_READY, service.start(sensors));
        assertFalse(sensors.get(0).getIsActive());
        assertEquals("Bluetooth not enabled", service.getActiveSensors().get(0).getSensorErrorInfo());
        service.stop();
    }
}
