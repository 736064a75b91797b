/*
 * Adapts a classic Bluetooth heart-rate sensor to ElvalioDeviceInterface by driving a
 * BluetoothConnection. startForWorkout resolves each type-1 sensor's id to a BluetoothDevice and
 * calls connect(), which cancels any previous connection, creates a new one wired to mHandler and
 * starts it. Readings are pulled rather than pushed: getBPM asks the current connection for its
 * last reading, and a positive value marks the device connected and as having delivered data.
 * mHandler receives the connection's messages and clears the connected flag on a disconnect.
 * retryConnection and reconnectLostSensor only log, and getBPM is the only data getter that
 * returns a non-null item.
 */
package com.elvalio.kit.sensors.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elvalio.app.R;
import com.elvalio.kit.bluetooth.BluetoothConnection;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.FootPodDistanceItem;
import com.elvalio.kit.sensors.dataelement.FootPodSpeedItem;
import com.elvalio.kit.sensors.dataelement.FootPodStrideCountItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;

import java.util.ArrayList;

public class BTDevice implements ElvalioDeviceInterface {
    private static final String TAG = "BTDevice";

    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    /**
     * Null until isDeviceEnabled finds a problem; it then holds the message for the last failing
     * check.
     */
    String errorInfo;

    /**
     * connected becomes true only when getBPM sees a positive reading. It is cleared by
     * disconnect() or by handler message 5. hasReceivedSensorData is never reset once true.
     */
    boolean connected = false, hasReceivedSensorData = false,
            bpmActive, cadenceActive, footPodActive, distanceActive, speedActive, powerActive, locationActive;

    /**
     * Null until the first connect(). Each connect() cancels the previous instance before
     * replacing it, and disconnect() cancels without clearing the reference.
     */
    private BluetoothConnection bluetoothConnection;

    public int getConnectionState(){
        int state = 0;
        // With no connection yet the state is 0; otherwise it comes straight from the connection.
        if (bluetoothConnection != null) {
            state = bluetoothConnection.getConnectionState();
        }
        return state;
    }

    @Override
    public boolean doesSupportSensorType(int type) {
        // Only sensor type 1 counts as supported.
        return type == 1;
    }

    @Override
    public void setReasonableSpeedFilter(float maxReasonableSpeed) {

    }

    @Override
    public boolean isDeviceEnabled() {
        boolean enabled = true;
        if(mBluetoothAdapter == null) {
            DebugLog.i(TAG, "BLUETOOTH NOT SUPPORTED ON THIS DEVICE!");
            errorInfo = context.getString(R.string.bluetooth_not_supported_on_this_device);
            enabled = false;
        }

        if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
            DebugLog.i(TAG, "Bluetooth not enabled");
            errorInfo = context.getString(R.string.bluetooth_not_enabled);
            enabled = false;
        }

        return enabled;
    }

    @Override
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public void startForWorkout(ArrayList<ActiveSensor> activeSensors, int workoutType) {
        DebugLog.i(TAG, "startForWorkout");
        if(activeSensors == null){
            return;
        }
        // Each type-1 sensor overwrites mDevice and calls connect(), so the connection created
        // last targets the last matching sensor. Like connect(), this requires a non-null adapter.
        for(int i = 0; i < activeSensors.size(); i++){
            ActiveSensor sensor = activeSensors.get(i);
            if(sensor.getType() == 1){
                mDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
                connect();
            }
        }
    }

    public BTDevice(Context context) {
        this.context = context.getApplicationContext();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void connect() {
        // The previous connection is cancelled before the field is replaced, so this instance
        // drives a single connection.
        if(bluetoothConnection != null) {
            bluetoothConnection.cancel();
        }
        // Passing mHandler lets the connection post its connect and disconnect messages back to
        // this object.
        bluetoothConnection = new BluetoothConnection(context, mDevice, mHandler);
        // The new connection is started only when it reports state 0 right after construction.
        if(bluetoothConnection.getConnectionState() == 0) {
            bluetoothConnection.start();
        }
    }

    @Override
    public void disconnect() {
        DebugLog.i(TAG, "disconnect() called:");
        // The connection is cancelled but the field is kept. getConnectionState and getBPM still
        // query that cancelled object afterwards.
        if(bluetoothConnection != null) {
            bluetoothConnection.cancel();
        }

        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean hasReceivedSensorData() {
        return hasReceivedSensorData;
    }

    @Override
    public void retryConnection() {
        DebugLog.i(TAG, "retryConnection()");

    }

    @Override
    public void reconnectLostSensor(ActiveSensor lostSensor) {
        DebugLog.i(TAG, "reconnectLostSensor");
    }

    @Override
    public void setBPMActive(boolean active) {
        bpmActive = active;
    }

    @Override
    public void setCadenceActive(boolean active) {
        cadenceActive = active;
    }

    @Override
    public void setSpeedActive(boolean active) {
        speedActive = active;
    }

    @Override
    public void setPowerActive(boolean active) {
        powerActive = active;
    }

    @Override
    public void setFootPodActive(boolean active) {
        footPodActive = active;
    }

    @Override
    public void setDistanceActive(boolean active) {
        distanceActive = active;
    }

    @Override
    public void setLocationActive(boolean active) {
        locationActive = active;
    }

    @Override
    public boolean isBPMActive() {
        return bpmActive;
    }

    @Override
    public boolean isCadenceActive() {
        return cadenceActive;
    }

    @Override
    public boolean isSpeedActive() {
        return speedActive;
    }

    @Override
    public boolean isPowerActive() {
        return powerActive;
    }

    @Override
    public boolean isFootPodActive() {
        return footPodActive;
    }

    @Override
    public boolean isDistanceActive() {
        return distanceActive;
    }

    @Override
    public boolean isLocationActive() {
        return locationActive;
    }

    @Override
    public BPMItem getBPM() {

        BPMItem bpmItem = new BPMItem();
        // Defaults to 0 when no connection exists. A reading of 65 yields value 65 and sets both
        // flags true; 0 leaves the flags unchanged.
        int bpm = 0;
        if(bluetoothConnection != null) {
            bpm = bluetoothConnection.getLastBPMReading();
        }
        if(bpm > 0) {
            connected = true;
            hasReceivedSensorData = true;
        }

        DebugLog.i(TAG, "BPM: " + bpm);

        bpmItem.setDataValue(bpm);

        return bpmItem;
    }

    @Override
    public CadenceItem getCadence() {
        return null;
    }

    @Override
    public FootPodSpeedItem getFootPodSpeed() {
        return null;
    }

    @Override
    public FootPodDistanceItem getFootPodDistance() {
        return null;
    }

    @Override
    public FootPodStrideCountItem getFootPodStrideCount() {
        return null;
    }

    @Override
    public PowerItem getPower() {
        return null;
    }

    @Override
    public SpeedItem getSpeed() {
        return null;
    }

    @Override
    public LocationItem getLocation() {
        return null;
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    @Override
    public String getDeviceName() {
        return "BTDevice";
    }

    @Override
    public void setBikeWheelCircumferenceInFeet(float bikeWheelCircumferenceInFeet) {

    }

    @Override
    public boolean doesSupportSpeed() {
        return false;
    }

    @Override
    public boolean doesSupportBPM() {
        return true;
    }

    @Override
    public boolean doesSupportCadence() {
        return false;
    }

    @Override
    public boolean doesSupportFootPodSpeed() {
        return false;
    }

    @Override
    public boolean doesSupportGPS() {
        return false;
    }

    @Override
    public boolean doesSupportPower() {
        return false;
    }

    @Override
    public boolean doesSupportLocation() {
        return false;
    }

    @Override
    public boolean doesSupportFootPodDistance() {
        return false;
    }

    @Override
    public boolean doesSupportFootPodStrideCount() {
        return false;
    }

    @Override
    public void raiseGPSAccuracyFilter() {

    }

    @Override
    public void setGPSAccuracyFilter(int currentGPSAccuracyFilter) {

    }

    @Override
    public void setGPSSmoothingWindow(int smoothingWindow) {

    }

    // Receives connection messages posted by BluetoothConnection
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Message 4 is only logged, so the connected flag stays false until getBPM sees a
            // positive reading. Message 5 clears it. The no-argument Handler binds to the Looper
            // of the thread that constructs this BTDevice, so that thread must have one.
            switch (msg.what) {
                case 4:
                    DebugLog.i(TAG, "Connect received");
                    break;

                case 5:
                    DebugLog.i(TAG, "Disconnect received");
                    if(connected) {
                        connected = false;

                    }
                    break;
            }
        }
    };
}
