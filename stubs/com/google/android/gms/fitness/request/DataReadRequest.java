/*
 * Stand-in for Google Fit's DataReadRequest (see stubs/com/google/android/gms/fitness/Fitness.java):
 * which data types to aggregate, over which time range, in which kind of bucket.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> inputTypes;
    private final List<DataType> aggregateTypes;
    private final int bucketType;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        inputTypes = Collections.unmodifiableList(builder.inputTypes);
        aggregateTypes = Collections.unmodifiableList(builder.aggregateTypes);
        bucketType = builder.bucketType;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    /** The types read, matching getAggregatedDataTypes() by index. */
    public List<DataType> getAggregatedInputTypes() {
        return inputTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregateTypes;
    }

    /** One of Bucket's TYPE_ constants, or 0 when no bucketing was asked for. */
    public int getBucketType() {
        return bucketType;
    }

    /** The length of a time bucket, or the shortest activity segment that counts. */
    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final List<DataType> inputTypes = new ArrayList<>();
        private final List<DataType> aggregateTypes = new ArrayList<>();
        private int bucketType;
        private long bucketMillis;
        private long startMillis;
        private long endMillis;

        public Builder aggregate(DataSource dataSource, DataType outputDataType) {
            return aggregate(dataSource.getDataType(), outputDataType);
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            inputTypes.add(inputDataType);
            aggregateTypes.add(outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_TIME, duration, timeUnit);
        }

        public Builder bucketByActivityType(int minDuration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_ACTIVITY_TYPE, minDuration, timeUnit);
        }

        public Builder bucketBySession(int minDuration, TimeUnit timeUnit) {
            return bucket(Bucket.TYPE_SESSION, minDuration, timeUnit);
        }

        /**
         * A second bucketing call replaces the first, and a zero or negative length is kept,
         * whereas Google Fit's builder rejects both with IllegalArgumentException.
         */
        private Builder bucket(int type, int duration, TimeUnit timeUnit) {
            bucketType = type;
            bucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(start);
            endMillis = timeUnit.toMillis(end);
            return this;
        }

        /**
         * This stub builds without checks, whereas Google Fit's build() throws
         * IllegalStateException when nothing is read, the time range is unset or inverted, or
         * aggregates lack a bucketing strategy.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
