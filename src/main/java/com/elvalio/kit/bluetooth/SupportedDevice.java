package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device that a scanner reported as a sensor we can use, with how it was found (LE or
 * Classic) and the sensor type it provides.
 */
public class SupportedDevice {

    private final BluetoothDevice device;
    private final boolean isLeDevice;
    private final int sensorType;

    private SupportedDevice(BluetoothDevice device, boolean isLeDevice, int sensorType) {
        this.device = device;
        this.isLeDevice = isLeDevice;
        this.sensorType = sensorType;
    }

    public static SupportedDevice createSupportedDevice(BluetoothDevice device, boolean isLeDevice, int sensorType) {
        return new SupportedDevice(device, isLeDevice, sensorType);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isLeDevice() {
        return isLeDevice;
    }

    public int getSensorType() {
        return sensorType;
    }

    /**
     * Paired means bonded with this phone, so no bonding is needed before use.
     */
    public boolean isPaired() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
