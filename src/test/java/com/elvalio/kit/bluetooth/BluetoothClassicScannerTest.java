/*
 * Feeds BluetoothClassicScanner a mix of paired and discovered devices through Robolectric's
 * Bluetooth shadows and broadcasts, and records what it reports through its listener. Only
 * supported names are reported: the HXM strap among paired devices and the Polar iWL among found
 * ones, while the speaker and the band are passed over. With Bluetooth off, the scanner reports
 * nothing paired and ends the scan at once. After discovery finishes, devices found later are
 * ignored. Bonding errors reach onBondingFailed both when bonding cannot start and when the phone
 * reports the bond as gone.
 */
package com.elvalio.kit.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends one line, so the expected lists check order as well as content.
     */
    private final List<String> heard = new ArrayList<String>();

    private final BluetoothScanner.BluetoothScannerListener listener = new BluetoothScanner.BluetoothScannerListener() {
        public void onDeviceFound(BluetoothScanner.ScannerId id, BluetoothDevice device) {
            heard.add("found " + device.getName());
        }

        public void onDiscoveryFinished(BluetoothScanner.ScannerId id) {
            heard.add("finished");
        }

        public void onDeviceBonded(BluetoothScanner.ScannerId id, BluetoothDevice device) {
            heard.add("bonded " + device.getName());
        }

        public void onBondingFailed(BluetoothScanner.ScannerId id, String error) {
            heard.add(error);
        }
    };

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper lets the scanner's receivers handle the broadcast before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsOnlyTheStrapsItSupportsAmongPairedAndNearbyDevices() {
        // Both permissions are granted first, so device names and scanning are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice hxm = device("00:07:80:00:00:01", "HXM023456");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(hxm, device("00:07:80:00:00:02", "JBL Flip"))));
        BluetoothClassicScanner scanner = new BluetoothClassicScanner(app, listener);

        // Bluetooth off: nothing paired is reported and the scan ends at once.
        shadowOf(adapter).setEnabled(false);
        scanner.retrievePairedDevices();
        scanner.startScanningDevices();
        assertEquals(Arrays.asList("finished"), heard);

        shadowOf(adapter).setEnabled(true);
        heard.clear();
        scanner.retrievePairedDevices();
        scanner.startScanningDevices();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:22:D0:00:00:03", "Polar iWL")));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:22:D0:00:00:04", "Fitbit Charge")));
        // The Polar found after this broadcast is not reported, because the scan has already
        // ended.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:22:D0:00:00:05", "Polar iWL")));
        assertEquals(Arrays.asList("found HXM023456", "found Polar iWL", "finished"), heard);

        // A strap that refuses to bond, then one whose bond the phone reports as failed.
        heard.clear();
        // The shadow device has not been told to accept a bond, so createBond cannot start and the
        // scanner reports that at once.
        scanner.createBond(hxm);
        // This has the same address as the device found earlier, so the bond broadcast below
        // refers to it.
        BluetoothDevice polar = device("00:22:D0:00:00:03", "Polar iWL");
        shadowOf(polar).setCreatedBond(true);
        scanner.createBond(polar);
        // BOND_NONE arriving after bonding has started is reported as a failed pairing.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, polar)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertEquals(Arrays.asList("Pairing with HXM023456 could not be started", "Pairing with Polar iWL failed"), heard);
    }
}
