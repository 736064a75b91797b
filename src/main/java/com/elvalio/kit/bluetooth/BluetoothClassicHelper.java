package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.elvalio.kit.sensors.SensorTypes;

/**
 * Tells the Bluetooth Classic heart-rate straps we support apart by their advertised name: the
 * Polar WearLink+ ("Polar iWL") and the Zephyr HxM ("HXM" and its serial number).
 */
public class BluetoothClassicHelper {

    private static final String POLAR_NAME_PREFIX = "Polar";
    private static final String ZEPHYR_NAME_PREFIX = "HXM";

    private static boolean isZephyrDevice(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.toUpperCase().startsWith(ZEPHYR_NAME_PREFIX);
    }

    private static boolean isPolarDevice(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.startsWith(POLAR_NAME_PREFIX);
    }

    static boolean isSupportedDevice(BluetoothDevice device) {
        return isPolarDevice(device) || isZephyrDevice(device);
    }

    /**
     * Both straps measure heart rate only.
     */
    public static int getSensorType(BluetoothDevice device) {
        return SensorTypes.SENSOR_TYPE_BPM_OTHER;
    }

    /**
     * The Zephyr has its own back-end (ZephyrDevice); every other strap goes through BTDevice.
     */
    public static int getSensorConnectionType(BluetoothDevice device) {
        return isZephyrDevice(device) ? SensorTypes.SENSOR_CONNECTIONTYPE_ZEPHYR : SensorTypes.SENSOR_CONNECTIONTYPE_BTCLASSIC;
    }

    /**
     * SensorDetailActivity offers its connect-call option to sensors whose description holds
     * "Wearlink+".
     */
    public static String getSensorDescription(BluetoothDevice device) {
        if (isZephyrDevice(device)) {
            return "Zephyr HxM Heart Rate Monitor";
        } else if (isPolarDevice(device)) {
            return "Polar Wearlink+ Heart Rate Monitor";
        }
        return device.getName();
    }

    /**
     * The text shown while the phone bonds with the strap, with the PIN the strap expects.
     */
    public static String getPairingMessageForDevice(BluetoothDevice device) {
        String pin = isZephyrDevice(device) ? "1234" : "0000";
        return "Pairing with " + device.getName() + ". If asked for a PIN, enter " + pin + ".";
    }
}
