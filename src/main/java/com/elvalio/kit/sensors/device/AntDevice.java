/*
 * Presents an ANT connection as an ElvalioDeviceInterface that accepts only the heart-rate type
 * code. startForWorkout calls connect once per heart-rate entry, but connect, retryConnection and
 * reconnectLostSensor only log. connected starts false and its only assignment here, in
 * disconnect, also sets false. getBPM returns a BPMItem whose value is 0 and every other reading
 * getter returns null. The GPS tuning and wheel-size setters ignore their arguments, while the
 * active flags are stored and read back.
 */
package com.elvalio.kit.sensors.device;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.CadenceItem;
import com.elvalio.kit.sensors.dataelement.FootPodDistanceItem;
import com.elvalio.kit.sensors.dataelement.FootPodSpeedItem;
import com.elvalio.kit.sensors.dataelement.FootPodStrideCountItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.PowerItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;

import java.util.ArrayList;

public class AntDevice implements ElvalioDeviceInterface {
    private Context context;

    boolean connected = false;
    String errorInfo;
    boolean bpmActive;
    boolean cadenceActive;
    boolean speedActive;
    boolean powerActive;
    boolean footPodActive;
    boolean distanceActive;
    boolean locationActive;

    /**
     * Starts false and no method in this class changes it, so hasReceivedSensorData() returns
     * false.
     */
    boolean hasReceivedSensorData = false;

    private final static String TAG = "AntDevice";

    public AntDevice(Context iContext) {
        context = iContext.getApplicationContext();
    }

    @Override
    public boolean doesSupportSensorType(int type) {
        // Only the heart-rate code (SENSOR_TYPE_BPM_OTHER) is accepted.
        if (type == SensorTypes.SENSOR_TYPE_BPM_OTHER) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDeviceEnabled() {
        // Reports enabled without any check; no method here sets errorInfo, so getErrorInfo
        // returns null.
        return true;
    }

    @Override
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public void startForWorkout(ArrayList<ActiveSensor> activeSensors, int interval) {
        DebugLog.i(TAG, "startForWorkout");
        // A null list returns after the log line; otherwise connect runs once per heart-rate
        // entry, twice for two such entries.
        if (activeSensors == null) {
            return;
        }

        for (int i = 0; i < activeSensors.size(); i++) {
            ActiveSensor activeSensor = activeSensors.get(i);
            if (activeSensor.getType() == SensorTypes.SENSOR_TYPE_BPM_OTHER) {
                this.connect();
            }
        }
    }

    @Override
    public void connect() {
        // Logs only; connected is left as it was.
        DebugLog.i(TAG, "connect()");
    }

    @Override
    public void disconnect() {
        DebugLog.i(TAG, "disconnect()");
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getConnectionType() {
        return SensorTypes.SENSOR_CONNECTIONTYPE_ANT;
    }

    /**
     * The GPS filter and smoothing setters, like the wheel-size setter further down, ignore their
     * arguments for this device.
     */
    @Override
    public void raiseGPSAccuracyFilter() {

    }

    @Override
    public void setGPSSmoothingWindow(int displaySmoothingWindow) {

    }

    @Override
    public void setReasonableSpeedFilter(float newSpeed) {

    }

    @Override
    public void setGPSAccuracyFilter(int displayGPSFilterDefault) {

    }

    /**
     * Not an interface override; returns 0 on every call.
     */
    public int getConnectionState() {
        return 0;
    }

    @Override
    public void retryConnection() {
        DebugLog.i(TAG, "retryConnection()");
    }

    @Override
    public void reconnectLostSensor(ActiveSensor activeSensor) {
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
    public void setBikeWheelCircumferenceInFeet(float size) {

    }

    @Override
    public boolean hasReceivedSensorData() {
        return hasReceivedSensorData;
    }

    @Override
    public BPMItem getBPM() {
        // Each call builds a new BPMItem and sets its value to 0, the local bpm.
        BPMItem value = new BPMItem();

        int bpm = 0;

        DebugLog.i(TAG, "BPM: " + bpm);
        value.setDataValue(bpm);

        return value;
    }

    /**
     * Every reading getter except getBPM returns null here, so a caller has to null-check these
     * results.
     */
    @Override
    public SpeedItem getSpeed() {
        return null;
    }

    @Override
    public CadenceItem getCadence() {
        return null;
    }

    @Override
    public PowerItem getPower() {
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
    public FootPodSpeedItem getFootPodSpeed() {
        return null;
    }

    @Override
    public LocationItem getLocation() {
        return null;
    }

    @Override
    public String getDeviceName() {
        return "AntDevice";
    }

    /**
     * BPM is the only reading this device reports as supported; every other doesSupport method
     * returns false.
     */
    @Override
    public boolean doesSupportBPM() {
        return true;
    }

    @Override
    public boolean doesSupportCadence() {
        return false;
    }

    @Override
    public boolean doesSupportSpeed() {
        return false;
    }

    @Override
    public boolean doesSupportPower() {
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
    public boolean doesSupportFootPodSpeed() {
        return false;
    }

    @Override
    public boolean doesSupportGPS() {
        return false;
    }

    @Override
    public boolean doesSupportLocation() { return false; }

}
