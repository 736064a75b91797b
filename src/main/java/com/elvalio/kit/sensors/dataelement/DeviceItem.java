/*
 * Holds one sensor reading: a float value, an optional text form of it, when it was taken, and
 * which sensor it came from. Each field is set and read through plain accessors that do no
 * checking.
 */
package com.elvalio.kit.sensors.dataelement;

import com.elvalio.kit.sensors.ActiveSensor;

import java.util.Date;

public class DeviceItem {

    Date date;
    /**
     * AndroidDevice fills this with the SensorTypes.SENSOR_TYPE_GPS code.
     */
    int sensorId;
    ActiveSensor sensor;

    float dataValue;
    String dataValueAsString;

    public void setDataValue(float pValue) {
        dataValue = pValue;
    }

    public float getDataValue() {
        return dataValue;
    }

    public void setDataValueAsString(String pValue) {
        dataValueAsString = pValue;
    }

    public String getDataValueAsString() {
        return dataValueAsString;
    }

    public void setDate(Date pDate) {
        date = pDate;
    }

    public Date getDate() {
        return date;
    }

    public int getSensorId() {
        return sensorId;
    }

    public void setSensorId(int id) {
        sensorId = id;
    }


    public ActiveSensor getSensor() {
        return sensor;
    }

    public void setSensor(ActiveSensor activeSensor) {
        this.sensor = activeSensor;
    }

}
