/*
 * Stand-in for Google Fit's Bucket (see stubs/com/google/android/gms/fitness/Fitness.java): the
 * aggregated data sets of one time span, or of one activity.
 */
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket {
    public static final int TYPE_TIME = 1;
    public static final int TYPE_SESSION = 2;
    public static final int TYPE_ACTIVITY_TYPE = 3;

    /** The activity of a bucket that is not one activity's. */
    public static final String UNKNOWN_ACTIVITY = "unknown";

    private final long startMillis;
    private final long endMillis;
    private final String activity;
    private final List<DataSet> dataSets;

    public Bucket(long startMillis, long endMillis, String activity, List<DataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.activity = activity;
        this.dataSets = Collections.unmodifiableList(dataSets);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public String getActivity() {
        return activity;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
