/*
 * Serves GPS speed and location readings through ElvalioDeviceInterface, delegating to a
 * LocationServices-backed GPSDataInterface created in the constructor. startForWorkout calls
 * connect for each GPS entry in the list, which starts the run on that interface, and disconnect
 * stops it and drops the reference. Callers then poll getSpeed and getLocation, which read the
 * interface's latest values and wrap them in SpeedItem and LocationItem tagged with the GPS type
 * code. getLocation keeps the last fix between calls so each result carries the distance moved
 * since the previous poll.
 */
package com.elvalio.kit.sensors.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.location.GPSDataInterface;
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
import com.elvalio.kit.sensors.googleplay.LocationServices;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;

public class AndroidDevice implements ElvalioDeviceInterface {
    boolean connected = false;
    String errorInfo;

    /**
     * Plain flags set by the setXActive methods and returned by the isXActive methods; no other
     * method here reads them.
     */
    boolean bpmActive;
    boolean cadenceActive;
    boolean speedActive;
    boolean powerActive;
    boolean footPodActive;
    boolean distanceActive;
    boolean locationActive;

    Context context;
    private GPSDataInterface gpsDataInterface;

    /**
     * speed holds the latest getSpeed reading only until that call returns, when it is copied to
     * speedPrevious and set to -1.
     */
    float speed;
    float speedPrevious;
    boolean hasNotifiedOfFirstReading;

    /**
     * Last non-null fix seen by getLocation; it stays null until the first fix, which makes the
     * first distance 0.
     */
    Location previousReading;

    private final static String TAG = "AndroidDevice";

    public AndroidDevice(Context iContext) {
        // The context field keeps the application context, while LocationServices receives the
        // context that was passed in.
        context = iContext.getApplicationContext();
        gpsDataInterface = new LocationServices(iContext);
    }

    @Override
    public boolean doesSupportSensorType(int type) {
        // Only the GPS type code is accepted; heart rate and every other code return false.
        if (type == SensorTypes.SENSOR_TYPE_GPS) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDeviceEnabled() {
        // Only the GPS provider is checked; when it is off, errorInfo gets the gps_disabled string
        // for getErrorInfo, and that text stays there after a later call finds GPS on.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            errorInfo = context.getString(R.string.gps_disabled);
        }

        return gpsEnabled;
    }

    @Override
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public void startForWorkout(ArrayList<ActiveSensor> activeSensors, int interval) {
        // A null list returns at once; an empty list, or one with no GPS entry, leaves the device
        // unconnected.
        if (activeSensors == null) {
            return;
        }
        DebugLog.i(TAG, "startForWorkout() called: ");
        DebugLog.i(TAG, "startForWorkout() num sensors: " + activeSensors.size());

        for (int i = 0; i < activeSensors.size(); i++) {
            ActiveSensor activeSensor = activeSensors.get(i);
            DebugLog.i(TAG, "startForWorkout() sensor type: " + activeSensor.getType());
            // connect runs once per GPS entry, so a list holding two GPS sensors calls startRun
            // twice.
            if (activeSensor.getType() == SensorTypes.SENSOR_TYPE_GPS) {
                connect();
            }
        }
    }

    @Override
    public void connect() {
        // assume connected for now
        gpsDataInterface.startRun();
        // connected is set after startRun returns, so isConnected reports true only once the run
        // has been started.
        connected = true;
    }

    @Override
    public void disconnect() {
        DebugLog.i(TAG, "disconnect() called: ");
        if (gpsDataInterface == null) {
            DebugLog.i(TAG, "gpsDataInterface already null");
        }
        else {
            // stopRun is called before the reference is dropped; the null check above means a
            // second disconnect only logs.
            gpsDataInterface.stopRun();
            gpsDataInterface = null;
        }
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getConnectionType() {
        return SensorTypes.SENSOR_CONNECTIONTYPE_ANDROID;
    }

    @Override
    public void raiseGPSAccuracyFilter() {
        // Forwarded only while gpsDataInterface exists, that is, until disconnect clears it.
        if (gpsDataInterface != null) {
            gpsDataInterface.raiseGPSAccuracyFilter();
        }
    }

    /**
     * The window value is neither stored nor passed on to gpsDataInterface.
     */
    @Override
    public void setGPSSmoothingWindow(int displaySmoothingWindow) {

    }

    @Override
    public void setReasonableSpeedFilter(float newSpeed) {
        if (gpsDataInterface != null) {
            gpsDataInterface.setReasonableSpeedFilter(newSpeed);
        }
    }

    @Override
    public void setGPSAccuracyFilter(int displayGPSFilterDefault) {

    }

    @Override
    public void retryConnection() {
        DebugLog.i(TAG, "retryConnection()");
    }

    @Override
    public void reconnectLostSensor(ActiveSensor activeSensor) {
        DebugLog.i(TAG, "reconnectLostSensor()");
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

    /**
     * Returns false for this device, whatever GPS data has been read.
     */
    @Override
    public boolean hasReceivedSensorData() {
        return false;
    }

    @Override
    public BPMItem getBPM() {
        return null;
    }

    @Override
    public SpeedItem getSpeed() {
        // The value from getMph() is marked as miles per hour through isSpeedInMph below.
        speed = gpsDataInterface.getMph();

        DebugLog.i(TAG, String.format("GPS: getSpeed : speed value (smoothing): %f", speed));

        SpeedItem value = new SpeedItem();
        value.setDataValue(speed);
        value.isSpeedInMph = true;
        value.setSensorId(SensorTypes.SENSOR_TYPE_GPS);

        speedPrevious = speed;
        speed = -1;

        return value;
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
        DebugLog.i(TAG, "getLocation()");
        // A LocationItem is returned even when there is no fix; it then carries only the GPS
        // sensor ID, with no coordinate and no distance set.
        LocationItem value = new LocationItem();
        value.setSensorId(SensorTypes.SENSOR_TYPE_GPS);
        Location location = null;

        location = gpsDataInterface.getLastReading();
        if (null != location) {

            value.currentCoordinate = location;
            // getElevation() is converted with metersToFeet before it is stored in feet.
            value.altitudeInFeetAboveSeaLevel = UnitsUtil.metersToFeet(gpsDataInterface.getElevation());

            // distance in miles since the previous reading
            float distance = 0;
            // The first fix gives 0; for example, polls returning fixes A and then B store 0 for A
            // and the A-to-B distance for B. A null poll leaves previousReading unchanged, so the
            // next distance is measured from the last real fix.
            if (previousReading != null) {
                distance = UnitsUtil.metersToMiles(previousReading.distanceTo(location));
            }
            DebugLog.i(TAG, String.format("getDistance : value: %f", distance));
            value.setDataValue(distance);

            previousReading = location;
        }

        return value;
    }

    @Override
    public String getDeviceName() {
        return "AndroidDevice";
    }

    /**
     * Of the doesSupport methods, only doesSupportGPS and doesSupportLocation return true for this
     * device.
     */
    @Override
    public boolean doesSupportBPM() {
        return false;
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
        return true;
    }

    @Override
    public boolean doesSupportLocation() {
        return true;
    }
}
