/*
 * Runs one Classic discovery at a time, with a broadcast receiver that is registered only while
 * the scanning flag is set. Each found device must pass BluetoothClassicHelper's name check before
 * the listener hears of it. A disabled adapter, a refused start and the end of discovery all lead
 * to notifyDiscoveryFinished.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Scans by Bluetooth Classic discovery and reports the heart-rate straps that
 * BluetoothClassicHelper supports.
 */
public class BluetoothClassicScanner extends BluetoothScanner {

    /**
     * True from registering discoveryReceiver until it is unregistered; cancelScan checks it so
     * the receiver is not unregistered twice.
     */
    private boolean scanning;

    public BluetoothClassicScanner(Context context, BluetoothScannerListener listener) {
        super(context, listener, ScannerId.BLUETOOTH_SCANNER_CLASSIC);
    }

    @Override
    public void startScanningDevices() {
        // Ends any scan already running, so a second start does not register the receiver twice.
        cancelScan();
        if (!isAdapterEnabled()) {
            notifyDiscoveryFinished();
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        // Set before startDiscovery so that the cancelScan on failure unregisters the receiver
        // just registered.
        scanning = true;
        if (!adapter.startDiscovery()) {
            cancelScan();
            notifyDiscoveryFinished();
        }
    }

    @Override
    public void cancelScan() {
        if (scanning) {
            scanning = false;
            context.unregisterReceiver(discoveryReceiver);
            adapter.cancelDiscovery();
        }
    }

    @Override
    protected boolean isSupportedDevice(BluetoothDevice device) {
        return BluetoothClassicHelper.isSupportedDevice(device);
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && isSupportedDevice(device)) {
                    notifyDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Unregisters before reporting, so a listener that starts a new scan from
                // onDiscoveryFinished begins from a stopped state.
                cancelScan();
                notifyDiscoveryFinished();
            }
        }
    };
}
