/*
 * Picks, for one workout type, the sensors from the SensorList singleton that should take part,
 * and answers which of them matter. build() wraps each stored Sensor in an ActiveSensor and keeps
 * those that are enabled, have a nonzero type and pass pairedSensorMattersForWorkout. The
 * get*Sensor lookups return the first kept sensor of one or more types. The uses* checks combine
 * those lookups with the same workout rule, plus GPS fallbacks for workout types 2 and 128. The
 * last two methods mark or inspect connection state across the whole list. build() must run before
 * any lookup.
 */
package com.elvalio.kit.sensors;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;

/**
 * Provides a collection of all of the sensors that are in the workout (active).
 * Also provides a group of boolean methods to see which sensors matter (Uses)
 */

public class ActiveSensors {

    private static final String TAG = "ActiveSensors";
    /**
     * Null until build() runs; every lookup except hasAnySensors iterates it directly.
     */
    private ArrayList<ActiveSensor> sensors;
    private Context context;
    private int workoutType;


    /**
     * Constructor
     */
    public ActiveSensors(Context context, int workoutType) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.workoutType = workoutType;

    }

    /**
     * From the SensorList, which sensors are enabled / should be active
     * Need to filter some out
     */
    public void build() {
        // A new list on each call, and SensorList.getActivatedSensor wraps each Sensor in a fresh
        // ActiveSensor, so rebuilding discards the connection states and flags gathered so far.
        sensors = new ArrayList<ActiveSensor>();
        SensorList sensorList = SensorList.getInstance(context);
        int sensorCount = sensorList.getNum();

        DebugLog.i(TAG, "build(): SensorList sensorCount: " + sensorCount);
        for (int i = 0; i < sensorCount; i++) {
            ActiveSensor curSensor = sensorList.getActivatedSensor(i);
            boolean sensorEnabled = curSensor.getSensorEnabled();
            boolean sensorMatters = pairedSensorMattersForWorkout(curSensor.getSensor(), workoutType);
            // Keeps a sensor only if it is enabled, its type is nonzero and the workout rule
            // accepts it for this object's workout type.
            if (sensorEnabled && sensorMatters && curSensor.getType() != 0) {
                sensors.add(curSensor);
            }
        }
        DebugLog.i(TAG, "build(): num active sensors: " + sensors.size());
    }

    /**
     * Get the collection of active sensors that applies to the current workout
     */
    public ArrayList<ActiveSensor> getActiveSensors() {
        return sensors;
    }

    /**
     * Do we have any sensors in this workout
     */
    public boolean hasAnySensors() {
        // Also returns false when build() has not run yet.
        if (sensors != null && sensors.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Check to see if a paired sensor is set up for use & appropriate
     * to use in the workout
     */
    public static boolean pairedSensorMattersForWorkout(Sensor sensor, int workoutType) {
        // The type decides which workout types accept the sensor: 1 any workout; 2 workouts 4 or
        // 8; 3 workouts 2 or 8; 4 and 5 workouts 2, 4 or 8; 6 workouts 128, 256 or 512; 7 any
        // workout but 4. Example: a type 3 sensor passes in workout 2 but not in workout 4.
        int sensorType = sensor.getType();

        switch (sensorType) {
            case 1:
                return true;

            case 2:
                if (!(workoutType == 4 ||
                        workoutType == 8)) {
                    return false;
                } else {
                    return true;
                }

            case 3:
                if (!(workoutType == 2 ||
                        workoutType == 8)) {
                    return false;
                } else {
                    return true;
                }

            case 4:
                if (!(workoutType == 8 ||
                        workoutType == 4 ||
                        workoutType == 2)) {
                    return false;
                } else {
                    return true;
                }

            case 5:
                if (!(workoutType == 2 ||
                        workoutType == 4 ||
                        workoutType == 8)) {
                    return false;
                } else {
                    return true;
                }

            case 6:
                if (!(workoutType == 128 ||
                        workoutType == 256 ||
                        workoutType == 512)) {
                    return false;
                } else {
                    return true;
                }

            case 7:
                if (workoutType == 4) {
                    return false;
                } else {
                    return true;
                }
        }

        // Any type without a case, including 0 and negative values, is rejected.
        return false;
    }


    ///////////////// Does this sensor exist ...

    /**
     * get heart sensor
     */
    public ActiveSensor getHeartSensor() {
        // Returns the first match in SensorList order, so with several kept type 1 sensors the
        // earliest one wins; null when there is none.
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && curSensor.getType() == 1) {
                return curSensor;
            }
        }
        return null;
    }

    /**
     * get at least ONE of the speed sensors
     */
    public ActiveSensor getSpeedSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            // Type 5 satisfies both this lookup and getCadenceSensor, so one type 5 sensor can
            // answer for both speed and cadence.
            if (curSensor != null && (curSensor.getType() == 5 ||
                    curSensor.getType() == 3)) {
                return curSensor;
            }
        }
        return null;
    }

    /**
     * get at least ONE of the cadence sensors
     */
    public ActiveSensor getCadenceSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && (curSensor.getType() == 5 ||
                    curSensor.getType() == 2)) {
                return curSensor;
            }
        }
        return null;
    }

    public ActiveSensor getSpeedCadenceSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && (curSensor.getType() == 5)) {
                return curSensor;
            }
        }
        return null;
    }

    public ActiveSensor getPowerSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && curSensor.getType() == 4) {
                return curSensor;
            }
        }
        return null;
    }

    public ActiveSensor getFootPodSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && curSensor.getType() == 6) {
                return curSensor;
            }
        }
        return null;
    }

    public ActiveSensor getGPSSensor() {
        for (int i = 0; i < sensors.size(); i++) {
            ActiveSensor curSensor = sensors.get(i);
            if (curSensor != null && curSensor.getType() == 7) {
                return curSensor;
            }
        }

        return null;
    }
    /////////////////////////////


    /////// Does that sensor matter...
    /**
     * Do we use heart sensor with the current workout
     */
    public boolean usesHeartSensor() {
        ActiveSensor sensor = getHeartSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        return false;
    }


    /**
     * Do we use cadence with the current workout
     */
    public boolean usesCadenceSensor() {
        ActiveSensor sensor = getCadenceSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        return false;
    }

    /**
     * Do we use speed with the current workout
     */
    public boolean usesSpeedSensor() {
        ActiveSensor sensor = getSpeedSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        // GPS stands in for speed only in workout type 2, and only when no type 5 or 3 sensor is
        // in the list; otherwise the found sensor's own rule decides.
        if (getGPSSensor() != null && workoutType == 2) {
            return true;
        }
        return false;
    }

    public boolean usesSpeedCadenceSensor() {
        ActiveSensor sensor = getSpeedCadenceSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        return false;
    }

    public boolean usesGPSSensorForBikeSpeed() {
        if (getGPSSensor() != null && workoutType == 2) {
            return true;
        }

        return false;
    }

    public boolean usesGPSSensorForRunPace() {
        // Same test as the bike-speed check, but for workout type 128; that type is also the GPS
        // fallback in usesFootPodSensor.
        if (getGPSSensor() != null && workoutType == 128) {
            return true;
        }
        return false;
    }


    public boolean usesPowerSensor() {
        ActiveSensor sensor = getPowerSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        return false;
    }

    public boolean usesFootPodSensor() {
        ActiveSensor sensor = getFootPodSensor();
        if (sensor != null && sensor.getType() == 6) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        } else if (getGPSSensor() != null && workoutType == 128) {
            return true;
        }
        return false;
    }

    public boolean usesGPSSensor() {
        ActiveSensor sensor = getGPSSensor();
        if (sensor != null) {
            return pairedSensorMattersForWorkout(sensor.getSensor(), workoutType);
        }
        return false;
    }


    /////////////////
    public void setAllSensorsToDropped() {
        // Marks every wrapper, GPS included, as dropped; a later setConnectionDropped(false) on a
        // sensor is what marks it connected again.
        int count = sensors.size();
        for (int i = 0; i < count; i++) {
            ActiveSensor activity = sensors.get(i);
            activity.forceConnectionDropped();
        }
    }

    public boolean areAllSensorsConnected() {
        int sensorCount = sensors.size();
        for (int i = 0; i < sensorCount; i++) {
            ActiveSensor sensor = sensors.get(i);
            // Type 7 sensors are ignored. A sensor still in the no-report state counts as
            // connected, since only the dropped state fails the check. An empty list returns true.
            if (sensor.hasConnectionDropped() && sensor.getType() != 7) {
                return false;
            }
        }
        return true;
    }

}
