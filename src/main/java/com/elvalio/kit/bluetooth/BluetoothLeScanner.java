/*
 * Runs one timed LE scan at a time. startScanningDevices starts a low-latency scan filtered to the
 * Heart Rate service and posts a main-thread timeout, and either the timeout or cancelScan stops
 * it. Scan results go to the listener without a name check, because the filter already limits
 * them. isSupportedDevice is reached only through the base class's paired-device listing.
 */
package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;

/**
 * Scans for Bluetooth LE devices that advertise the Heart Rate service, for SCAN_PERIOD_MILLIS.
 * Got through BluetoothScanner.getLeScanner.
 */
public class BluetoothLeScanner extends BluetoothScanner {

    private static final long SCAN_PERIOD_MILLIS = 10000;

    /**
     * On the main looper, so scanPeriodEnded runs on the main thread whichever thread started the
     * scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private android.bluetooth.le.BluetoothLeScanner leScanner;

    BluetoothLeScanner(Context context, BluetoothScannerListener listener) {
        super(context, listener, ScannerId.BLUETOOTH_SCANNER_LE);
    }

    @Override
    public void startScanningDevices() {
        cancelScan();
        // Null when the adapter is off or has no LE scanner; either way the scan reports finished
        // at once.
        leScanner = isAdapterEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            notifyDiscoveryFinished();
            return;
        }
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.UUID_HEART_RATE_SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        leScanner.startScan(filters, settings, scanCallback);
        // After 10 seconds scanPeriodEnded stops the scan and reports it finished.
        handler.postDelayed(scanPeriodEnded, SCAN_PERIOD_MILLIS);
    }

    @Override
    public void cancelScan() {
        // Removing the pending timeout keeps an earlier scan's timer from cutting a new scan
        // short.
        handler.removeCallbacks(scanPeriodEnded);
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
            // Cleared so that a later cancelScan does not call stopScan again.
            leScanner = null;
        }
    }

    /**
     * A paired device is taken as an LE sensor when it speaks LE.
     */
    @Override
    protected boolean isSupportedDevice(BluetoothDevice device) {
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    private final Runnable scanPeriodEnded = new Runnable() {
        @Override
        public void run() {
            cancelScan();
            notifyDiscoveryFinished();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            notifyDeviceFound(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                notifyDeviceFound(result.getDevice());
            }
        }
    };
}
