/*
 * Tests pairing a heart-rate strap from the Bluetooth Classic list of devices already bonded.
 * pairFirstListedStrap opens HrmPairingMenuActivity, taps its Bluetooth pairing button, builds
 * BluetoothPairingActivity from the intent the menu started, and clicks the single list row. The
 * first test bonds a strap and a speaker and expects only the strap to be listed, stored with its
 * description, and reported as added. It then pairs again to check there is no duplicate and that
 * the user's disabled switch survives. The second test refuses the request to turn Bluetooth on
 * and expects a toast and the screen closing.
 */
package com.elvalio.app.activity.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingActivityTest {

    /**
     * The strap's Bluetooth address, which is also the sensor id it is stored under, as
     * getSensorForSensorId(STRAP) shows.
     */
    private static final String STRAP = "00:22:D0:0A:0B:0C";

    /** The pairing menu's Bluetooth Classic choice: the paired straps listed, the first one picked. */
    private static BluetoothPairingActivity pairFirstListedStrap() {
        HrmPairingMenuActivity menu = Robolectric.buildActivity(HrmPairingMenuActivity.class).setup().get();
        // The click only records the started intent, since Robolectric does not launch it, so the
        // intent is taken with nextForResult and built by hand.
        Screens.button(menu.getWindow().getDecorView(), menu.getString(R.string.bluetooth_pairing)).performClick();
        BluetoothPairingActivity pairing = Robolectric.buildActivity(BluetoothPairingActivity.class, Screens.nextForResult(menu)).setup().get();
        // Idling the main looper lets the list fill before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView straps = (ListView) pairing.findViewById(R.id.my_sensors_bluetooth_pairing_activity_device_listview);
        // Two devices are bonded but exactly one row is listed, so the speaker is left out.
        assertEquals(1, straps.getAdapter().getCount());
        // Clicks position 0 with id 0; the list is known to hold one row.
        straps.performItemClick(straps, 0, 0);
        return pairing;
    }

    @Test
    public void aStrapPairsOnceAndKeepsItsSwitch() throws Exception {
        SignedIn.account("pairing@example.com", "secret1");
        Application app = SignedIn.app();
        // Both Bluetooth permissions are granted so the pairing code may query the adapter and its
        // bonded devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice strap = adapter.getRemoteDevice(STRAP);
        shadowOf(strap).setName("Polar iWL");
        // Only the strap is given a bonded state; the speaker's bond state is left unset.
        shadowOf(strap).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:11:11:11:11");
        shadowOf(speaker).setName("JBL Flip");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(strap, speaker)));
        SensorList sensors = SensorList.getInstance(app);
        // Clearing type 1 sensors first makes the count checked later start from zero.
        sensors.deleteAllSensorsForType(1);

        BluetoothPairingActivity pairing = pairFirstListedStrap();
        assertEquals(HrmPairingMenuActivity.RESULT_SENSOR_HAS_BEEN_ADDED, shadowOf(pairing).getResultCode());
        Sensor paired = sensors.getSensorForSensorId(STRAP);
        // The stored description is not the device's Bluetooth name, "Polar iWL".
        assertEquals("Polar Wearlink+ Heart Rate Monitor", paired.getDescription());
        // Disabling the sensor here lets the second pairing show whether the existing entry is
        // kept or replaced.
        paired.setSensorEnabled(false);

        pairFirstListedStrap();
        // A count of 1 after pairing twice shows re-pairing added no second entry.
        assertEquals(1, sensors.getSensorsForType(1).size());
        assertFalse(sensors.getSensorForSensorId(STRAP).getSensorEnabled());
    }

    @Test
    public void refusingToTurnOnBluetoothSaysSoAndCloses() throws Exception {
        SignedIn.account("refused@example.com", "secret1");
        shadowOf(SignedIn.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // With the adapter off, the pairing screen must ask the system to turn it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HrmPairingMenuActivity menu = Robolectric.buildActivity(HrmPairingMenuActivity.class).setup().get();
        Screens.button(menu.getWindow().getDecorView(), menu.getString(R.string.bluetooth_pairing)).performClick();
        BluetoothPairingActivity pairing = Robolectric.buildActivity(BluetoothPairingActivity.class, Screens.nextForResult(menu)).setup().get();
        // The first activity started for a result is the system's enable-Bluetooth request.
        Intent prompt = shadowOf(pairing).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());

        // Delivers RESULT_CANCELED as the user's refusal of that request.
        shadowOf(pairing).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(pairing.getString(R.string.bluetooth_not_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(pairing.isFinishing());
    }
}
