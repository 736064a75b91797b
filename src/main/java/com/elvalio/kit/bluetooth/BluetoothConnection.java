package com.elvalio.kit.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Serial link to a Bluetooth Classic heart-rate strap (the Polar WearLink+). A thread connects,
 * reads the strap's frames and keeps the last heart rate; the handler gets message 4 on connect
 * and 5 when the link ends.
 */
public class BluetoothConnection {
    private static final String TAG = "BluetoothConnection";

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final int MESSAGE_CONNECTED = 4;
    private static final int MESSAGE_DISCONNECTED = 5;

    // A frame: 0xFE, its length, 0xFF less the length, a sequence number below 16, a status byte,
    // the heart rate, then beat intervals up to the length.
    private static final int FRAME_HEADER = 0xFE;
    private static final int FRAME_MIN_LENGTH = 6;
    private static final int FRAME_MAX_SEQUENCE = 16;

    private final Context context;
    private final BluetoothDevice device;
    private final Handler handler;

    private volatile int connectionState = STATE_NONE;
    private volatile int lastBPMReading;
    private volatile boolean cancelled;
    private BluetoothSocket socket;

    public BluetoothConnection(Context context, BluetoothDevice device, Handler handler) {
        this.context = context;
        this.device = device;
        this.handler = handler;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * The heart rate of the last frame read, 0 before the first one and after the link ends.
     */
    public int getLastBPMReading() {
        return lastBPMReading;
    }

    public synchronized void start() {
        if (connectionState != STATE_NONE) {
            return;
        }
        cancelled = false;
        connectionState = STATE_CONNECTING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, TAG).start();
    }

    public void cancel() {
        cancelled = true;
        closeSocket();
    }

    private void runConnection() {
        try {
            BluetoothSocket newSocket = createSocket();
            synchronized (this) {
                socket = newSocket;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // discovery slows a connect down
                adapter.cancelDiscovery();
            }
            newSocket.connect();
            if (cancelled) {
                throw new IOException("cancelled");
            }
            connectionState = STATE_CONNECTED;
            handler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
            InputStream in = newSocket.getInputStream();
            while (!cancelled) {
                lastBPMReading = readHeartRate(in);
            }
        } catch (IOException e) {
            DebugLog.i(TAG, "connection ended: " + e);
        } finally {
            closeSocket();
            lastBPMReading = 0;
            connectionState = STATE_NONE;
            handler.obtainMessage(MESSAGE_DISCONNECTED).sendToTarget();
        }
    }

    /**
     * The setting for the WearLink+ opens channel 1 directly instead of looking up the serial
     * port service record.
     */
    private BluetoothSocket createSocket() throws IOException {
        if (DeviceConfig.getInstance(context).usePolarWearlinkReflectionConnectCall()) {
            try {
                Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                return (BluetoothSocket) method.invoke(device, 1);
            } catch (Exception e) {
                throw new IOException("createRfcommSocket failed", e);
            }
        }
        return device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                DebugLog.e(TAG, "close(): " + e);
            }
            socket = null;
        }
    }

    /**
     * Reads up to the next valid frame and returns its heart rate; bytes that don't start one are
     * skipped.
     */
    static int readHeartRate(InputStream in) throws IOException {
        while (true) {
            if (readByte(in) != FRAME_HEADER) {
                continue;
            }
            int length = readByte(in);
            if (readByte(in) != 0xFF - length || length < FRAME_MIN_LENGTH) {
                continue;
            }
            if (readByte(in) >= FRAME_MAX_SEQUENCE) {
                continue;
            }
            readByte(in); // status
            int heartRate = readByte(in);
            for (int i = FRAME_MIN_LENGTH; i < length; i++) {
                readByte(in);
            }
            return heartRate;
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
