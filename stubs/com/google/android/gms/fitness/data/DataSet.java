/*
 * Stand-in for Google Fit's DataSet (see stubs/com/google/android/gms/fitness/Fitness.java):
 * the data points of one data source.
 */
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    /** A new point of this set's data type; add() puts it in the set. */
    public DataPoint createDataPoint() {
        return new DataPoint(getDataType());
    }

    public void add(DataPoint dataPoint) {
        dataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public boolean isEmpty() {
        return dataPoints.isEmpty();
    }
}
