/*
 * A client binds, calls initialize to find the adapter, then calls connect with an address. The
 * GATT callback broadcasts the connection, starts service discovery and broadcasts its success,
 * after which the client can call enableHRNotifications. Each notified heart-rate measurement is
 * parsed and broadcast as ACTION_DATA_AVAILABLE with the rate as text. The single bluetoothGatt
 * field holds the link: connect and onUnbind close the old link first, and methods that need it
 * return early while it is null.
 */
package com.elvalio.kit.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.elvalio.kit.development.DebugLog;

import java.util.UUID;

/**
 * Bound service holding the GATT link to a Bluetooth LE heart-rate monitor. It broadcasts the
 * link's state and each heart-rate measurement (as text in EXTRA_DATA) to the binder's receiver.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Broadcast actions. A good link gives connected, then services discovered, then one data
     * broadcast per measurement once notifications are on; disconnected is sent whenever the link
     * drops.
     */
    public static final String ACTION_GATT_CONNECTED = "com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.elvalio.kit.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.elvalio.kit.BluetoothLeService.ACTION_DATA_AVAILABLE";
    /**
     * Set only on ACTION_DATA_AVAILABLE, holding the heart rate as decimal text, for example "72".
     */
    public static final String EXTRA_DATA = "com.elvalio.kit.BluetoothLeService.EXTRA_DATA";

    // Assigned numbers of the Bluetooth SIG's Heart Rate profile
    public static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Local binder: clients in the same process get the service object itself through getService.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connect starts a link, and again after close.
     */
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * True when the platform has the standard LE API and a Bluetooth adapter.
     */
    public static boolean checkStandardLeSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT link, so the connection ends when the last client unbinds.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Finds the adapter; false when the device has none.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager or adapter makes initialize return false, and connect then refuses to
        // run.
        bluetoothAdapter = (manager != null) ? manager.getAdapter() : null;
        return bluetoothAdapter != null;
    }

    /**
     * Opens the GATT link to the device at the address; the result arrives as a broadcast.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            DebugLog.e(TAG, "connect(): not initialized or no address");
            return false;
        }
        // Closes any earlier link first, so only one GATT client is held open.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now; the outcome comes through
        // gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // True means only that the connect was started; success shows up as ACTION_GATT_CONNECTED.
        return bluetoothGatt != null;
    }

    /**
     * Turns the notifications of the heart-rate measurement on or off.
     */
    public void enableHRNotifications(boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // The service is found only after discovery has completed, so this belongs after
        // ACTION_GATT_SERVICES_DISCOVERED; before that it logs and returns.
        BluetoothGattService service = bluetoothGatt.getService(UUID_HEART_RATE_SERVICE);
        BluetoothGattCharacteristic measurement = (service != null) ? service.getCharacteristic(UUID_HEART_RATE_MEASUREMENT) : null;
        if (measurement == null) {
            DebugLog.e(TAG, "enableHRNotifications(): no heart rate measurement on this device");
            return;
        }
        // Turns on local delivery of notifications; the descriptor write below tells the monitor
        // itself to send them.
        bluetoothGatt.setCharacteristicNotification(measurement, enabled);
        BluetoothGattDescriptor config = measurement.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (config != null) {
            config.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(config);
        }
    }

    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        // Limits the broadcast to receivers in this app's package.
        intent.setPackage(getPackageName());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * The heart rate of a measurement: flag bit 0 tells a 16-bit value from an 8-bit one.
     */
    static int parseHeartRate(BluetoothGattCharacteristic characteristic) {
        // Example: flags 0x00 read the rate as one byte at offset 1. Flags 0x01 read two bytes at
        // offsets 1 and 2, low byte first, so the bytes 0x2C 0x01 give 300.
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = ((flags & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
        return characteristic.getIntValue(format, 1);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                DebugLog.i(TAG, "connected to GATT server");
                broadcast(ACTION_GATT_CONNECTED, null);
                // Discovery is started on every connect; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                DebugLog.i(TAG, "disconnected from GATT server");
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                DebugLog.e(TAG, "onServicesDiscovered(): status " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored.
            if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                broadcast(ACTION_DATA_AVAILABLE, String.valueOf(parseHeartRate(characteristic)));
            }
        }
    };
}
