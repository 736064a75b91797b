package com.elvalio.kit.sensors.android;

import android.content.Context;

/**
 * Base of the sensors built on the phone's own services. A subclass starts and stops its source
 * and does its periodic work in timerRunMethod.
 */
public abstract class AndroidSensor {

    protected Context context;

    public AndroidSensor(Context context) {
        this.context = context;
    }

    protected abstract void startSensor();

    protected abstract void stopSensor();

    protected abstract void timerRunMethod();
}
