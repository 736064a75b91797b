package com.elvalio.kit.sensors;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.bluetooth.BluetoothClassicHelper;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Singleton Class (1 per application) holding all of the sensors and methods for saving them.
 */
public class SensorList {

    private static final String TAG = "SensorList";
    private static final String FILE_NAME = "sensor_list_file";
    private static final String SENSOR_ID_PREFIX = "SID";
    /**
     * Created lazily by getInstance. save() reads it, so it must be assigned before anything
     * saves.
     */
    private static SensorList instance;
    private Context context;
    private ArrayList<Sensor> sensors;
    /**
     * Constructor
     */
    private SensorList(Context context) {
        this.context = context.getApplicationContext();
        sensors = new ArrayList<Sensor>();
    }

    /**
     * Get instance of the sensor list
     */
    public static SensorList getInstance(Context context) {

        // First use loads the saved list. If nothing usable was saved, a new list starts holding
        // only the standard GPS sensor. instance is assigned before loadLocationSensor because
        // that call saves through the static field.
        if (instance == null) {
            instance = load(context);
            if (instance == null) {
                DebugLog.i(TAG, "creating new instance of sensor list");
                instance = new SensorList(context);
                instance.loadLocationSensor();
            }
        }

        return instance;
    }

    /**
     * Write the SensorList to the File - so that it can be loaded back
     */
    public static void save(Context context) {
        Gson gson = new Gson();
        // Only the Sensor fields are written. Connection state kept in ActiveSensor wrappers is
        // never saved.
        String json = gson.toJson(instance.sensors);
        DebugLog.i(TAG, "Saving Sensor List: " + json);
        FileUtil.writeToFile(context, FILE_NAME, json);
    }

    /**
     * Load a SensorList from the file
     *
     * @return the loaded list, or null if the file held no sensors
     */
    public static SensorList load(Context context) {
        Gson gson = new Gson();
        Type type = new TypeToken<Collection<Sensor>>() {
        }.getType();
        String json = FileUtil.readFromFile(context, FILE_NAME);
        DebugLog.i(TAG, "Loaded Sensor List: " + json);
        SensorList list = new SensorList(context);
        list.sensors = gson.fromJson(json, type);
        // A missing file, an empty file or an empty list all yield null. getInstance then rebuilds
        // the default list instead of keeping an empty one.
        if (list.sensors != null && !list.sensors.isEmpty()) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * Create the standard GPS sensor and add it to the list
     */
    public void loadLocationSensor() {
        Sensor sensor = new Sensor();
        sensor.setId(getNextId());
        sensor.setName("GPS");
        sensor.setSensorId(Sensor.STANDARD_GPS_SENSOR_ID);
        // Type 7 is the type the GPS lookups here search for. Every newly created list starts with
        // this enabled entry.
        sensor.setType(7);
        sensor.setConnectionType(1);
        sensor.setDescription(ElvalioApplication.get().getString(R.string.location_gps));
        sensor.setSensorEnabled(true);
        addSensor(sensor);
    }

    //////////////////////////////////// Bluetooth Classic
    public void createAndAddBluetoothClassicDevice(BluetoothDevice device) {
        // The device address is the sensorId. Pairing the same device again is logged and skipped,
        // and the stored entry keeps its settings, including its enabled flag.
        Sensor sensor = getSensorForSensorId(device.getAddress());
        if (sensor == null) {
            sensor = new Sensor();
            sensor.setId(getNextId());
            sensor.setName(device.getName());
            sensor.setSensorId(device.getAddress());
            sensor.setType(BluetoothClassicHelper.getSensorType(device));
            sensor.setConnectionType(BluetoothClassicHelper.getSensorConnectionType(device));
            sensor.setDescription(BluetoothClassicHelper.getSensorDescription(device));
            sensor.setSensorEnabled(true);
            addSensor(sensor);
        } else {
            DebugLog.e(TAG, "Sensor Already Exists");
        }
    }

    //////////////////////////////////// New Bluetooth Low Energy...
    public void createAndAddBluetoothLeDevice(BluetoothDevice device) {
        Sensor sensor = getSensorForSensorId(device.getAddress());
        if (sensor == null) {
            sensor = new Sensor();
            sensor.setId(getNextId());
            sensor.setName(device.getName());
            sensor.setSensorId(device.getAddress());
            // Every LE device is stored as type 1, the type the heart sensor lookups use.
            sensor.setType(1);
            sensor.setConnectionType(3);
            sensor.setDescription(device.getName());
            sensor.setSensorEnabled(true);
            addSensor(sensor);
        } else {
            DebugLog.e(TAG, "Sensor Already Exists");
        }
    }
    ////////////////////////////////////


    /**
     * Get all of the sensors in the list
     */
    public ArrayList<Sensor> getSensors() {
        return sensors;
    }


    /**
     * Get the activated sensor at an index (includes a status)
     */
    public ActiveSensor getActivatedSensor(int index) {
        // Each call wraps the entry in a new ActiveSensor, so connection state is not kept between
        // calls. The Sensor itself is shared.
        return new ActiveSensor(getSensor(index));
    }

    public static ActiveSensor getActivatedSensor(Sensor sensor) {
        return new ActiveSensor(sensor);
    }


    /**
     * Add a sensor and write out to the file
     *
     * @param sensor the sensor to add
     */
    public void addSensor(Sensor sensor) {
        DebugLog.i(TAG, "Adding Sensor: " + sensor);
        sensors.add(sensor);
        // Every other sensor of the same type is disabled, so only the new one can remain enabled
        // for its type. The whole list is then rewritten to the file.
        disableSensorsOtherThan(sensor);
        save(context);
    }

    /**
     * Get the number of sensors in the list
     *
     * @return number of sensors
     */
    public int getNum() {
        return sensors.size();
    }

    /**
     * Get an individual Sensor in the list
     */
    public Sensor getSensor(int index) {
        return sensors.get(index);
    }

    /**
     * Get a sensor from the list by id
     *
     * @param id of the sensor to fetch
     * @return Sensor with that id
     */
    public Sensor getSensor(String id) {

        // Loop through the entire list and return the first one that matches
        int nSensors = getNum();
        for (int i = 0; i < nSensors; i++) {
            Sensor curSensor = getSensor(i);
            if (curSensor.getId().equals(id)) {
                return curSensor;
            }
        }
        return null;
    }


    /**
     * Get a sensor from the list by type; for type -1 the id must match as well
     *
     * @param id         of the sensor to fetch
     * @param sensorType
     * @return matching Sensor
     */
    public Sensor getSensor(String id, int sensorType) {
        // Loop through the entire list and return the first one that matches
        int nSensors = getNum();
        for (int i = 0; i < nSensors; i++) {
            Sensor curSensor = getSensor(i);
            if (curSensor.getType() == sensorType) {
                // For type -1, both type and id must match. For any other type the id is ignored
                // and the first sensor of that type is returned.
                if (sensorType != -1 || curSensor.getId().equals(id)) {
                    return curSensor;
                }
            }

        }
        return null;
    }

    /**
     * Get the first instance of a sensor from the list by type
     *
     * @param type of sensor to get
     * @return Sensor with that type
     */
    public Sensor getSensorForType(int type) {

        // loop through all of the sensors and find the first one that matches the type
        int nSensors = getNum();
        for (int i = 0; i < nSensors; i++) {
            Sensor curSensor = getSensor(i);
            if (curSensor.getType() == type) {
                return curSensor;
            }
        }
        return null;
    }

    /**
     * Get an Array of all of the sensors of a specific type
     *
     * @param type the type to get
     * @return ArrayList of all the sensors that have that type
     */
    public ArrayList<Sensor> getSensorsForType(int type) {
        ArrayList<Sensor> typedSensors = new ArrayList<Sensor>();
        int nSensors = getNum();
        for (int i = 0; i < nSensors; i++) {
            Sensor curSensor = getSensor(i);
            if (curSensor.getType() == type) {
                typedSensors.add(curSensor);
            }
        }
        return typedSensors;
    }

    /**
     * Get a sensor from the list by SensorId - This is the ID from the Bluetooth device, not the ID we create
     *
     * @param sensorId Id of bluetooth device to get (the address # or the phone)
     * @return Sensor with that sensorId
     */
    public Sensor getSensorForSensorId(String sensorId) {
        int nSensors = getNum();
        for (int i = 0; i < nSensors; i++) {
            Sensor curSensor = getSensor(i);
            // Matches the device-side id (a Bluetooth address or the GPS constant), not the
            // generated "SID" id.
            if (curSensor.getSensorId().equals(sensorId)) {
                return curSensor;
            }
        }
        return null;
    }

    /**
     * Delete a sensor from the list (specifying the position in the collection to delete)
     * saves out the sensor list
     */
    public void deleteSensor(int index) {
        sensors.remove(index);
        save(context);
    }

    /**
     * Delete a sensor from the list (specifying the sensor ID)
     * saves out the sensor list
     */
    public void deleteSensorById(String id) {
        int nSensors = getNum() - 1;
        // Walks backwards, and break stops at the first match, so only the last entry with that id
        // is removed.
        for (int i = nSensors; i >= 0; i--) {
            if (getSensor(i).getId().equals(id)) {
                deleteSensor(i);
                break;
            }
        }
        save(context);
    }

    /**
     * DELETE ALL EXISTING SENSORS
     */
    public void deleteAllSensors() {
        // Backwards, so each removal leaves the unvisited lower indices in place. Each
        // deleteSensor also saves. The emptied list is saved as an empty array, which a later load
        // treats as nothing saved.
        for (int i = getNum() - 1; i >= 0; i--) {
            deleteSensor(i);
        }
        save(context);
    }

    /**
     * Delete all sensors of a particular type
     */
    public void deleteAllSensorsForType(int type) {
        // Backwards, so removing entry i does not shift entries that still need checking.
        for (int i = getNum() - 1; i >= 0; i--) {
            if (getSensor(i).getType() == type) {
                deleteSensor(i);
            }
        }
        save(context);
    }

    /**
     * Checks to see if heart sensor exists
     */
    public boolean hasHeartSensor() {
        return getSensorForType(1) != null;
    }

    /**
     * Checks to see if power sensor exists
     */
    public boolean hasPowerSensor() {
        return getSensorForType(4) != null;
    }

    /**
     * Checks to see if cadence OR speed cadence sensor exists
     */
    public boolean hasCadenceSensor() {
        Sensor sensor = getSensorForType(2);
        if (sensor == null) {
            sensor = getSensorForType(5);
        }
        return sensor != null;
    }

    /**
     * Checks to see if cadence  sensor exists
     */
    public boolean hasCadenceOnlySensor() {
        return getSensorForType(2) != null;
    }

    /**
     * Checks to see if foot sensor exists
     */
    public boolean hasFootPodSensor() {
        return getSensorForType(6) != null;
    }

    /**
     * Checks to see if a GPS sensor exists
     */
    public boolean hasGPSSensor() {
        return getSensorForType(7) != null;
    }

    public boolean areAnySensorsEnabled() {
        boolean result = false;

        // Null entries are skipped here and in the enabled checks below.
        for (Sensor curSensor : sensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }


    /**
     * Check to see if a heart sensor exists in sensors that is also enabled (turned on)
     * Returns true if it exists and is enabled
     */
    public boolean isHeartSensorEnabled() {
        boolean result = false;

        ArrayList<Sensor> heartSensors = getSensorsForType(1);

        for (Sensor curSensor : heartSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isPowerSensorEnabled() {
        boolean result = false;

        ArrayList<Sensor> curSensors = getSensorsForType(4);

        for (Sensor curSensor : curSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Is a cycling cadence sensor available and enabled
     */
    public boolean isCadenceSensorEnabled() {
        boolean result = false;

        ArrayList<Sensor> curSensors = getSensorsForType(2);
        // Type 5 sensors are checked along with type 2, so an enabled sensor of either type counts.
        if (curSensors != null) {
            curSensors.addAll(getSensorsForType(5));
        }

        for (Sensor curSensor : curSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Is the foot pod used and enabled
     */
    public boolean isFootPodSensorEnabled() {
        boolean result = false;

        ArrayList<Sensor> curSensors = getSensorsForType(6);

        for (Sensor curSensor : curSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isGPSSensorEnabled() {
        boolean result = false;

        ArrayList<Sensor> curSensors = getSensorsForType(7);

        for (Sensor curSensor : curSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isGPSSensorEnabledInSettingsAndPhone() {
        boolean result = false;

        if (isGPSSensorEnabled()) {
            // Needs both an enabled GPS entry and the system GPS provider. The LocationManager is
            // queried only when the entry check passes.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                result = true;
            }
        }
        return result;
    }

    public Sensor getEnabledHeartSensor() {

        ArrayList<Sensor> heartSensors = getSensorsForType(1);

        // Returns the first enabled entry in list order.
        for (Sensor curSensor : heartSensors) {
            if (curSensor != null && curSensor.getSensorEnabled()) {
               return curSensor;
            }
        }

        return null;
    }

    ////////////////////////////// Helper Functions /////////////////////////////////////////////////

    /**
     * @return return the next id for the next sensor
     */
    private String getNextId() {
        // "SID" followed by the current millisecond count. For example, a clock reading of 1234567
        // ms gives "SID1234567".
        return SENSOR_ID_PREFIX + Long.toString(System.currentTimeMillis());
    }

    public void disableSensorsOtherThan(Sensor sensor) {
        DebugLog.i(TAG, "disabling sensors other than: " + sensor.getName());

        // this will disable all of the other sensors of same type
        ArrayList<Sensor> sensors = this.getSensorsForType(sensor.getType());
        for (Sensor curSensor : sensors) {
            // Sensor does not override equals, so this is an identity check. Any other entry of
            // the same type is disabled, even one with the same ids.
            if (!curSensor.equals(sensor)) {
                curSensor.setSensorEnabled(false);
            }
        }
    }
}
