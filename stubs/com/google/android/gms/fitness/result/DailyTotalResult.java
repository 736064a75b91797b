/*
 * Stand-in for Google Fit's DailyTotalResult (see stubs/com/google/android/gms/fitness/Fitness.java).
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

public final class DailyTotalResult implements Result {
    private final Status status;
    private final DataSet total;

    public DailyTotalResult(Status status, DataSet total) {
        this.status = status;
        this.total = total;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** Holds one point with today's total, or none when nothing was recorded today. */
    public DataSet getTotal() {
        return total;
    }
}
