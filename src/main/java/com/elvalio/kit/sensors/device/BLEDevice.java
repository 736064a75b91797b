/*
 * Adapts a Bluetooth LE heart-rate sensor to ElvalioDeviceInterface. startForWorkout resolves each
 * type-1 sensor's id to a BluetoothDevice and calls connect(), which registers a broadcast
 * receiver for four GATT actions and binds BluetoothLeService. When the binding completes,
 * onServiceConnected initializes the service and connectToGatt asks it to connect by address,
 * first running an LE scan if the device name is null. The receiver turns the service's broadcasts
 * into state: it sets the connected flag, enables heart-rate notifications after service
 * discovery, and stores each parsed reading in bleHeartRate, which getBPM polls. A disconnect
 * broadcast triggers a full unbind and rebind, unless disconnect() has cleared
 * alwaysRetryConnection; getBPM is the only data getter that returns a non-null item.
 */
package com.elvalio.kit.sensors.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elvalio.app.R;
import com.elvalio.kit.bluetooth.BluetoothLeScanner;
import com.elvalio.kit.bluetooth.BluetoothLeService;
import com.elvalio.kit.bluetooth.BluetoothScanner;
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

/**
 * Implements ServiceConnection itself, because startGattService passes this to bindService and
 * stopService passes it to unbindService, so the binding callbacks land on this object.
 */
public class BLEDevice implements ElvalioDeviceInterface, ServiceConnection {

    public static final String TAG = "BLEDevice";
    Context context;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeService mBluetoothLeService;
    BluetoothDevice mDevice;
    /**
     * Starts true, and only disconnect() sets it false; nothing here sets it back, so after
     * disconnect() retryConnection does nothing for this instance.
     */
    boolean alwaysRetryConnection = true;
    /**
     * Null until isDeviceEnabled finds a problem; it then holds the message for the last failing
     * check.
     */
    String errorInfo;

    /**
     * Latest heart rate parsed from an ACTION_DATA_AVAILABLE broadcast. It is reset to 0 by a
     * disconnect broadcast, by stopService and by a parse failure, and getBPM treats 0 as no
     * reading.
     */
    int bleHeartRate;

    /**
     * connected is set true by the GATT_CONNECTED broadcast or by getBPM seeing a positive
     * reading. hasReceivedSensorData is never reset here once true. The seven *Active flags are
     * only stored and returned.
     */
    boolean connected = false, hasReceivedSensorData = false,
    bpmActive, cadenceActive, footPodActive, distanceActive, speedActive, powerActive, locationActive;

    public BLEDevice(Context context) {
        // Registration, binding and their removal in stopService all go through this one
        // application context, since Android requires unregister and unbind on the same context
        // that registered and bound.
        this.context = context.getApplicationContext();
        // getDefaultAdapter returns null on hardware without Bluetooth; isDeviceEnabled reports
        // that case.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean doesSupportSensorType(int type) {
        // Only sensor types 1 and 5 count as supported; for example type 2 returns false.
        if(type == 1 ||
                type == 5) {
            return true;
        }
        return false;
    }

    @Override
    public void setReasonableSpeedFilter(float maxReasonableSpeed) {

    }

    @Override
    public boolean isDeviceEnabled() {
        // Both checks run. A null adapter sets the not-supported message, and an adapter that is
        // present but switched off sets the not-enabled message; either one makes the result
        // false.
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
        DebugLog.i(TAG, "startForWorkout()");
        if(activeSensors == null){
            return;
        }
        // Each type-1 sensor overwrites mDevice and calls connect(). connectToGatt reads mDevice
        // only when the asynchronous binding completes, so it uses whatever value mDevice holds at
        // that moment.
        for(int i = 0; i < activeSensors.size(); i++){
            ActiveSensor sensor = activeSensors.get(i);
            if(sensor.getType() == 1){
                DebugLog.i(TAG, "sensor address: " + sensor.getSensorId());
                // Requires a non-null adapter, that is, isDeviceEnabled returning true.
                // getRemoteDevice throws IllegalArgumentException for an id that is not a valid
                // hardware address, and that exception is not caught here.
                mDevice = mBluetoothAdapter.getRemoteDevice(sensor.getSensorId());
                connect();
            } else {
                sensor.getType();
            }
        }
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
    public void reconnectLostSensor(ActiveSensor lostSensor) {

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
        DebugLog.i(TAG, "getBPM() called");
        BPMItem bpmItem = new BPMItem();
        // Polls the value the receiver last stored. A reading of 72 yields an item with value 72
        // and sets both flags true; a reading of 0 yields value 0 and leaves the flags unchanged.
        int bpm = bleHeartRate;

        DebugLog.i(TAG, "BPM: " + bpm);

        if(bpm > 0) {
            connected = true;
            hasReceivedSensorData = true;
        }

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
        return 3;
    }

    @Override
    public String getDeviceName() {
        return "BLEDevice";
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

    /**
     * The receiver is registered before binding so the service's broadcasts after connecting have
     * a listener. BIND_AUTO_CREATE starts the service if needed, and the result arrives later in
     * onServiceConnected.
     */
    void startGattService(){
        DebugLog.i(TAG, "startGattService()");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED");
        filter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.elvalio.kit.BluetoothLeService.ACTION_DATA_AVAILABLE");
        context.registerReceiver(mGattUpdateReceiver, filter);
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called from onServiceConnected once the service reference exists. Both branches skip the
     * connect call if mBluetoothLeService is null at that point.
     */
    void connectToGatt(){
        DebugLog.i(TAG, "Device Name: " + mDevice.getName());
        DebugLog.i(TAG, "Device class: " + mDevice.getBluetoothClass());
        DebugLog.i(TAG, "Device bond state: " + mDevice.getBondState());

        // A null name triggers an LE scan before connecting; otherwise the service connects
        // immediately by address.
        if(mDevice.getName() == null){
            DebugLog.e(TAG, "error: bluetooth device name came back null. Starting new LE scan");


            final BluetoothScanner scanner = BluetoothLeScanner.getLeScanner(context,null);
            scanner.setListener(new BluetoothScanner.BluetoothScannerListener(){
                @Override
                public void onDeviceFound(BluetoothScanner.ScannerId scannerId, BluetoothDevice device) {
                    DebugLog.e(TAG,"le scan found device: " + device);
                    // The first device the scan reports, whichever it is, cancels the scan. The
                    // connect that follows uses mDevice's address, not the found device's.
                    if(scanner != null){
                        scanner.cancelScan();
                        if(mBluetoothLeService != null) {
                            DebugLog.i(TAG, "device address: " + mDevice.getAddress());
                            mBluetoothLeService.connect(mDevice.getAddress());
                        }
                    }

                }

                @Override
                public void onDiscoveryFinished(BluetoothScanner.ScannerId scannerId) {
                    DebugLog.i(TAG, "onDiscoveryFinished");
                }

                @Override
                public void onDeviceBonded(BluetoothScanner.ScannerId scannerId, BluetoothDevice device) {
                    DebugLog.e(TAG,"onDeviceBonded: " + device);
                }

                @Override
                public void onBondingFailed(BluetoothScanner.ScannerId scannerId, String error) {
                    DebugLog.e(TAG,"onBondingFailed: " + error);
                }
            });
            scanner.startScanningDevices();
        } else {
            if(mBluetoothLeService != null) {
                DebugLog.i(TAG, "device address: " + mDevice.getAddress());
                mBluetoothLeService.connect(mDevice.getAddress());
            }
        }
    }

    @Override
    public void connect() {
        DebugLog.i(TAG, "connect()");
        startGattService();
    }

    /**
     * Each removal step has its own try block, so an IllegalArgumentException from one, for
     * example unregistering a receiver that is not registered, does not skip the other. Afterwards
     * the service reference, the connected flag and the last reading are cleared.
     */
    private void stopService(){
        try {
            context.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e){
            DebugLog.e(TAG, "IllegalArgumentException: " + e);
        }


        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e){
            DebugLog.e(TAG, "IllegalArgumentException: " + e);
        }
        mBluetoothLeService = null;
        connected = false;
        bleHeartRate = 0;
    }

    /**
     * stopService runs first, then retrying is switched off, so later retryConnection calls do not
     * rebind.
     */
    @Override
    public void disconnect() {
        DebugLog.i(TAG, "disconnect()");
        stopService();
        alwaysRetryConnection = false;
        connected = false;
    }

    /**
     * A retry is a full teardown followed by connect(). That re-registers the receiver and
     * rebinds, and onServiceConnected then reconnects to the current mDevice.
     */
    @Override
    public void retryConnection() {
        DebugLog.i(TAG, "retryConnection()");
        if(alwaysRetryConnection){
            stopService();
            connect();
        }

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        // The cast assumes the bound service returns BluetoothLeService.LocalBinder, which holds
        // for an in-process binding of that service.
        mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        // An initialize failure is only logged; connectToGatt still runs afterwards.
        if (!mBluetoothLeService.initialize()) {
            DebugLog.e(TAG, "Unable to initialize Bluetooth");
        }
        // Automatically connects to the device once the service is bound.
        connectToGatt();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the reference is dropped. connectToGatt's null checks then skip the connect call,
        // and the GATT_SERVICES_DISCOVERED branch dereferences this field.
        mBluetoothLeService = null;
    }

    /**
     * Maps the four service actions registered in startGattService onto this object's state; any
     * other action is ignored.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvalio.kit.BluetoothLeService.ACTION_GATT_CONNECTED".equals(action)) {
                DebugLog.i(TAG,"connected");
                connected = true;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_GATT_DISCONNECTED".equals(action)) {
                DebugLog.i(TAG, "disconnected");
                // The retry runs before these assignments. Its stopService unregisters this
                // receiver and clears the same two fields, and the assignments then run after the
                // rebind has been requested.
                retryConnection();
                connected = false;
                bleHeartRate = 0;
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Heart-rate notifications are switched on only after service discovery, so
                // readings can then arrive as ACTION_DATA_AVAILABLE broadcasts.
                mBluetoothLeService.enableHRNotifications(true);
            } else if ("com.elvalio.kit.BluetoothLeService.ACTION_DATA_AVAILABLE".equals(action)) {
                // The extra is read as decimal text: "72" becomes 72. A null or non-numeric extra
                // makes Integer.parseInt throw NumberFormatException, which stores 0.
                String heartRate = intent.getStringExtra("com.elvalio.kit.BluetoothLeService.EXTRA_DATA");
                try {
                    bleHeartRate = Integer.parseInt(heartRate);
                } catch (NumberFormatException e){
                    DebugLog.e(TAG, "NumberFormatException: " + e);
                    bleHeartRate = 0;
                }
            }
        }
    };

    public int getConnectionState() {
        return 0;
    }

    void checkSensorLocation(){

    }
}
