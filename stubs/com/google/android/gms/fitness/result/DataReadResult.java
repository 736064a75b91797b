/*
 * Stand-in for Google Fit's DataReadResult (see stubs/com/google/android/gms/fitness/Fitness.java).
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.Collections;
import java.util.List;

public final class DataReadResult implements Result {
    private final Status status;
    private final List<Bucket> buckets;

    public DataReadResult(Status status, List<Bucket> buckets) {
        this.status = status;
        this.buckets = Collections.unmodifiableList(buckets);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** Data sets outside buckets. Every read here aggregates, and aggregates come in buckets. */
    public List<DataSet> getDataSets() {
        return Collections.emptyList();
    }
}
