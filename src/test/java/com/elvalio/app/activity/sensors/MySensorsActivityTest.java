/*
 * End-to-end test of adding a heart-rate strap with the sensor wizard and reading live data from
 * it. It opens MySensorsActivity from the main drawer and goes through HrmPairingMenuActivity to
 * BluetoothPairingWizardActivity. It acts as the Bluetooth system by sending discovery and bond
 * broadcasts and advancing the main looper. Once the wizard reports the sensor added, the strap's
 * row leads to its details, whose Test button opens a link. hxmPacket frames are written into that
 * link until the reading shows the heart rate.
 */
package com.elvalio.app.activity.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.Screens;
import com.elvalio.app.SignedIn;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.sensors.SensorList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MySensorsActivityTest {

    /**
     * The simulated strap's address, which is also its sensor id in SensorList.
     */
    private static final String STRAP = "00:07:80:12:34:56";

    /** One heart-rate, speed and distance packet of the Zephyr HxM (message 0x26) at this rate. */
    static byte[] hxmPacket(int heartRate) {
        // Everything but the rate stays zero, so the CRC depends on the rate alone.
        byte[] payload = new byte[55];
        // The cast keeps the low 8 bits, so a rate above 127 is stored as a negative byte: 132
        // becomes -124.
        payload[9] = (byte) heartRate;
        int crc = 0;
        for (byte b : payload) {
            // Masking with 0xFF turns the signed byte back to 0–255 before the XOR, so -124
            // contributes 132.
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Works through the bits lowest first: shift right, and when the dropped bit was
                // 1, XOR in 0x8C.
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        // 3 header bytes + 55 payload + 1 CRC + 1 end byte = 60.
        byte[] packet = new byte[60];
        packet[0] = 0x02;
        packet[1] = 0x26;
        packet[2] = 55;
        System.arraycopy(payload, 0, packet, 3, 55);
        // The payload occupies bytes 3 to 57, so the rate sits at packet byte 12; the CRC goes at
        // 58 and the end byte at 59.
        packet[58] = (byte) crc;
        packet[59] = 0x03;
        return packet;
    }

    static void broadcast(Application app, Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers on the main thread before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairsAStrapWithTheWizardAndShowsItsHeartRate() throws Exception {
        SignedIn.account("sensors@example.com", "secret1");
        Application app = SignedIn.app();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorList.getInstance(app).deleteAllSensorsForType(1);
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRAP);
        ShadowBluetoothDevice shadowStrap = shadowOf(strap);
        shadowStrap.setName("HXM012345");
        // Makes createBond on this device report success; the bonded state itself is set by hand
        // later.
        shadowStrap.setCreatedBond(true);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MySensorsActivity> sensors = Robolectric.buildActivity(MySensorsActivity.class,
                Screens.drawerIntent(main.get(), R.id.menu_sensors)).setup();
        // MainActivity is paused and stopped as it would be beneath the sensors screen.
        main.pause().stop();
        sensors.get().findViewById(R.id.my_sensors_activity_add_heart_rate_monitor).performClick();
        HrmPairingMenuActivity menu = SignedIn.nextScreen(sensors.get(), HrmPairingMenuActivity.class);
        Screens.button(menu.getWindow().getDecorView(), menu.getString(R.string.sensor_wizard)).performClick();

        // The wizard scans a second after it shows; the strap answers the Classic discovery.
        Intent wizardIntent = Screens.nextForResult(menu);
        BluetoothPairingWizardActivity wizard =
                Robolectric.buildActivity(BluetoothPairingWizardActivity.class, wizardIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        broadcast(app, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, strap));
        broadcast(app, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // One strap found: the wizard bonds with it at once; the phone reports the bond.
        shadowStrap.setBondState(BluetoothDevice.BOND_BONDED);
        // The wizard reacts to this broadcast, not to the shadow state alone, so both are set.
        broadcast(app, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, strap).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the dialog's positive button before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HrmPairingMenuActivity.RESULT_SENSOR_HAS_BEEN_ADDED, shadowOf(wizard).getResultCode());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing()); // the pairing progress
        }
        // The wizard's result is delivered to the menu by hand; on the sensor-added code the menu
        // finishes.
        shadowOf(menu).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), null);
        assertTrue(menu.isFinishing());

        // Back on the list, kept in the sensor list: the strap's row opens its details.
        sensors.pause().resume();
        LinearLayout rows = (LinearLayout) sensors.get().findViewById(R.id.my_sensors_activity_paired_sensors_layout);
        // The strap's row is the second child, index 1, which is clicked next.
        assertEquals(2, rows.getChildCount());
        assertEquals("Zephyr HxM Heart Rate Monitor", SensorList.getInstance(app).getSensorForSensorId(STRAP).getDescription());
        rows.getChildAt(1).performClick();
        ActivityController<SensorDetailActivity> detail = Robolectric.buildActivity(SensorDetailActivity.class,
                shadowOf(sensors.get()).getNextStartedActivity()).setup();
        TextView type = (TextView) detail.get().findViewById(R.id.sensor_detail_activity_sensor_connection_type_text);
        assertEquals("Zephyr", type.getText().toString());

        // Test: the strap's link opens and its packets show as the live reading.
        Screens.button(detail.get().getWindow().getDecorView(), detail.get().getString(R.string.layout_test)).performClick();
        // Bytes written to this feeder are what the app reads from the strap over its RFCOMM link.
        OutputStream strapLink = shadowOf(strap.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        TextView reading = (TextView) detail.get().findViewById(R.id.sensor_detail_activity_current_readings_text);
        // The app reads the link off the main thread, so up to 80 packets are sent 100 ms apart
        // (about 8 seconds), idling after each, until the text starts with "BPM".
        for (int i = 0; i < 80 && !reading.getText().toString().startsWith("BPM"); i++) {
            strapLink.write(hxmPacket(132));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The rate of 132 placed in payload byte 9 is the one shown.
        assertEquals("BPM: 132", reading.getText().toString());

        // The troubleshooting button opens a WebViewActivity, whose action bar title is checked.
        Screens.button(detail.get().getWindow().getDecorView(), detail.get().getString(R.string.troubleshooting)).performClick();
        WebViewActivity help = SignedIn.nextScreen(detail.get(), WebViewActivity.class);
        assertEquals(help.getString(R.string.sensor_troubleshooting), help.getSupportActionBar().getTitle());
        detail.pause().stop().destroy();
    }
}
