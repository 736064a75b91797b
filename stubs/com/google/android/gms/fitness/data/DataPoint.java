/*
 * Stand-in for Google Fit's DataPoint (see stubs/com/google/android/gms/fitness/Fitness.java):
 * a time interval with one value for each field of its data type.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataType dataType;
    private final Map<Field, Value> values = new LinkedHashMap<>();
    private long startMillis;
    private long endMillis;

    DataPoint(DataType dataType) {
        this.dataType = dataType;
        for (Field field : dataType.getFields()) {
            values.put(field, new Value(field.getFormat()));
        }
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field + " is not a field of " + dataType);
        }
        return value;
    }

    /**
     * Times are held in whole milliseconds here, so any finer part is dropped; Google Fit keeps
     * data point times in nanoseconds.
     */
    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startMillis = timeUnit.toMillis(startTime);
        endMillis = timeUnit.toMillis(endTime);
        return this;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return "DataPoint{" + dataType + " " + startMillis + "-" + endMillis + " " + values + "}";
    }
}
