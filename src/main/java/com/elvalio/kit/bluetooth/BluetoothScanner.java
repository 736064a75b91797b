/*
 * Base of the LE and Classic scanners. It holds the default adapter and the application context,
 * reports paired devices that pass the subclass's isSupportedDevice, and forwards each result to
 * the listener tagged with the subclass's ScannerId. Bonding is shared: createBond registers
 * bondReceiver for one device at a time, and cancelBonding unregisters it before a result is
 * reported. Each notify method drops its report while the listener is null, which is how destroy
 * silences a scanner.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvalio.kit.development.DebugLog;

import java.util.Set;

/**
 * Finds the supported sensors among the paired and the nearby Bluetooth devices, and bonds with
 * one. The LE and Classic scanners report to the same listener, each under its own ScannerId.
 */
public abstract class BluetoothScanner {
    private static final String TAG = "BluetoothScanner";

    public enum ScannerId {
        BLUETOOTH_SCANNER_CLASSIC,
        BLUETOOTH_SCANNER_LE
    }

    public interface BluetoothScannerListener {
        void onDeviceFound(ScannerId scannerId, BluetoothDevice device);

        void onDiscoveryFinished(ScannerId scannerId);

        void onDeviceBonded(ScannerId scannerId, BluetoothDevice device);

        void onBondingFailed(ScannerId scannerId, String error);
    }

    /**
     * The application context, so receivers registered here are not tied to an activity's
     * lifetime.
     */
    protected final Context context;
    /**
     * Null on a device with no Bluetooth; isAdapterEnabled checks for that first.
     */
    protected final BluetoothAdapter adapter;
    private final ScannerId scannerId;
    private BluetoothScannerListener listener;
    /**
     * The device whose bond is awaited; it is non-null while bondReceiver is registered.
     */
    private BluetoothDevice bondingDevice;

    protected BluetoothScanner(Context context, BluetoothScannerListener listener, ScannerId scannerId) {
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        this.scannerId = scannerId;
    }

    /**
     * The LE scanner, or null when the platform has no standard LE support.
     */
    public static BluetoothScanner getLeScanner(Context context, BluetoothScannerListener listener) {
        // Null when the phone lacks the LE feature or an adapter, so callers must check the result
        // before use.
        if (!BluetoothLeService.checkStandardLeSupport(context)) {
            return null;
        }
        return new BluetoothLeScanner(context, listener);
    }

    public void setListener(BluetoothScannerListener listener) {
        this.listener = listener;
    }

    public boolean isAdapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Reports each supported device already paired with the phone.
     */
    public void retrievePairedDevices() {
        if (!isAdapterEnabled()) {
            return;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        // A null set is treated as no paired devices.
        if (bonded == null) {
            return;
        }
        for (BluetoothDevice device : bonded) {
            if (isSupportedDevice(device)) {
                notifyDeviceFound(device);
            }
        }
    }

    /**
     * Starts looking for nearby devices; onDiscoveryFinished follows when the scan ends.
     */
    public abstract void startScanningDevices();

    public abstract void cancelScan();

    protected abstract boolean isSupportedDevice(BluetoothDevice device);

    /**
     * Asks the phone to bond with the device; onDeviceBonded or onBondingFailed follows.
     */
    public void createBond(BluetoothDevice device) {
        // An already bonded device is reported at once, without registering a receiver.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            notifyBonded(device);
            return;
        }
        // Drops any bond already under way, so only one device is followed.
        cancelBonding();
        bondingDevice = device;
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // A false return means bonding could not start; the receiver is removed again and a
        // failure is reported.
        if (!device.createBond()) {
            cancelBonding();
            notifyBondingFailed("Pairing with " + device.getName() + " could not be started");
        }
    }

    /**
     * Stops waiting for the bond under way; its result is no longer reported.
     */
    public void cancelBonding() {
        if (bondingDevice != null) {
            bondingDevice = null;
            try {
                context.unregisterReceiver(bondReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.e(TAG, "IllegalArgumentException: " + e);
            }
        }
    }

    public void destroy() {
        cancelBonding();
        // With no listener, later reports from a scan still running are dropped.
        listener = null;
    }

    protected void notifyDeviceFound(BluetoothDevice device) {
        if (listener != null) {
            listener.onDeviceFound(scannerId, device);
        }
    }

    protected void notifyDiscoveryFinished() {
        if (listener != null) {
            listener.onDiscoveryFinished(scannerId);
        }
    }

    private void notifyBonded(BluetoothDevice device) {
        if (listener != null) {
            listener.onDeviceBonded(scannerId, device);
        }
    }

    private void notifyBondingFailed(String error) {
        if (listener != null) {
            listener.onBondingFailed(scannerId, error);
        }
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts about other devices, or arriving after cancelBonding, are ignored;
            // devices are matched by address.
            if (bondingDevice == null || device == null || !bondingDevice.getAddress().equals(device.getAddress())) {
                return;
            }
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            // Only the final states end the wait: bonded reports success, none reports failure,
            // and BOND_BONDING is passed over.
            if (state == BluetoothDevice.BOND_BONDED) {
                cancelBonding();
                notifyBonded(device);
            } else if (state == BluetoothDevice.BOND_NONE) {
                cancelBonding();
                notifyBondingFailed("Pairing with " + device.getName() + " failed");
            }
        }
    };
}
