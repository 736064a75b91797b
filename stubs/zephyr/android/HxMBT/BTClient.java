/*
 * Stand-in for the Zephyr HxM heart-rate strap library (zephyr.android.HxMBT), which no package
 * registry serves: a plain replacement with the members ZephyrDevice uses. It opens the strap's
 * serial link and parses the packets the strap sends.
 */
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The serial link to one strap. The constructor connects; start() tells the connect listeners and
 * then reads the strap's bytes on its own thread until Close().
 */
public class BTClient {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final List<ConnectListenerImpl> connectedListeners = new CopyOnWriteArrayList<ConnectListenerImpl>();
    private BluetoothSocket socket;
    private BTComms comms;

    public BTClient(BluetoothAdapter adapter, String address) {
        device = adapter.getRemoteDevice(address);
        try {
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            comms = new BTComms(socket.getInputStream());
        } catch (IOException e) {
            Close();
        }
    }

    public boolean IsConnected() {
        return comms != null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BTComms getComms() {
        return comms;
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        connectedListeners.add(listener);
    }

    public void removeConnectedEventListener(ConnectListenerImpl listener) {
        connectedListeners.remove(listener);
    }

    public void start() {
        if (!IsConnected()) {
            return;
        }
        ConnectedEvent<BTClient> event = new ConnectedEvent<BTClient>(this);
        for (ConnectListenerImpl listener : connectedListeners) {
            listener.Connected(event);
        }
        final BTComms reading = comms;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reading.readUntilClosed();
                } catch (IOException e) {
                    // the link was closed or lost
                }
            }
        }, "BTClient").start();
    }

    public synchronized void Close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
        comms = null;
    }
}
