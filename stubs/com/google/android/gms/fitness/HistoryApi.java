/*
 * Stand-in for Google Fit's History API (see Fitness.java in this folder). It keeps the data
 * points given to insertData, one history per application, and answers aggregated reads and
 * daily totals from them. A point counts in the bucket, range or day in which it starts.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class HistoryApi {
    private static final TimeUnit MS = TimeUnit.MILLISECONDS;

    /**
     * This stub keeps the history in memory only, keyed by the application context, so it is lost
     * when the process ends, unlike Google Fit, which keeps inserted data in the user's fitness
     * store across restarts.
     */
    private final Map<Context, List<DataPoint>> histories = new WeakHashMap<>();

    HistoryApi() {
    }

    /** Keeps the set's points in the history of the client's application. */
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected()) {
            return PendingResults.immediatePendingResult(notConnected());
        }
        synchronized (histories) {
            history(client).addAll(dataSet.getDataPoints());
        }
        // The result is complete as soon as it is returned, so await and setResultCallback do not
        // wait, unlike the library's history calls, which go to Google Play services and finish
        // later.
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!client.isConnected()) {
            return PendingResults.immediatePendingResult(new DataReadResult(notConnected(), Collections.<Bucket>emptyList()));
        }
        long start = request.getStartTime(MS);
        long end = request.getEndTime(MS);
        List<DataPoint> points = startingWithin(snapshot(client), start, end);
        // Only bucketed, aggregated reads give data in this stub: a request without bucketing gets
        // an empty bucket list, unlike Google Fit's readData, which then returns the raw data sets
        // of each requested type.
        List<Bucket> buckets = new ArrayList<>();

        if (request.getBucketType() == Bucket.TYPE_TIME) {
            long length = request.getBucketDuration(MS);
            for (long from = start; from < end; from += length) {
                long to = Math.min(from + length, end);
                buckets.add(new Bucket(from, to, Bucket.UNKNOWN_ACTIVITY,
                        aggregate(request, startingWithin(points, from, to), from, to)));
            }
        } else if (request.getBucketType() == Bucket.TYPE_ACTIVITY_TYPE) {
            // One bucket per activity, over the points that start during its segments.
            Map<String, List<DataPoint>> segmentsByActivity = new LinkedHashMap<>();
            for (DataPoint point : points) {
                if (point.getDataType() == DataType.TYPE_ACTIVITY_SEGMENT
                        && point.getEndTime(MS) - point.getStartTime(MS) >= request.getBucketDuration(MS)) {
                    String activity = point.getValue(Field.FIELD_ACTIVITY).asActivity();
                    if (!segmentsByActivity.containsKey(activity)) {
                        segmentsByActivity.put(activity, new ArrayList<DataPoint>());
                    }
                    segmentsByActivity.get(activity).add(point);
                }
            }
            for (Map.Entry<String, List<DataPoint>> entry : segmentsByActivity.entrySet()) {
                long from = Long.MAX_VALUE;
                long to = Long.MIN_VALUE;
                List<DataPoint> during = new ArrayList<>();
                for (DataPoint segment : entry.getValue()) {
                    from = Math.min(from, segment.getStartTime(MS));
                    to = Math.max(to, segment.getEndTime(MS));
                    for (DataPoint point : startingWithin(points, segment.getStartTime(MS), segment.getEndTime(MS))) {
                        if (!during.contains(point)) {
                            during.add(point);
                        }
                    }
                }
                buckets.add(new Bucket(from, to, entry.getKey(), aggregate(request, during, from, to)));
            }
        }
        // Sessions are never given to this stand-in, so bucketing by session finds no bucket.
        return PendingResults.immediatePendingResult(new DataReadResult(Status.RESULT_SUCCESS, buckets));
    }

    /** The aggregate of the type over the current local day. */
    public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        if (!client.isConnected()) {
            return PendingResults.immediatePendingResult(new DailyTotalResult(notConnected(), emptySet(dataType)));
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long from = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, 1);
        long to = day.getTimeInMillis();
        DataSet total = aggregate(dataType, dataType, startingWithin(snapshot(client), from, to), from, to);
        return PendingResults.immediatePendingResult(new DailyTotalResult(Status.RESULT_SUCCESS, total));
    }

    private List<DataPoint> history(GoogleApiClient client) {
        Context application = client.getContext().getApplicationContext();
        List<DataPoint> history = histories.get(application);
        if (history == null) {
            history = new ArrayList<>();
            histories.put(application, history);
        }
        return history;
    }

    private List<DataPoint> snapshot(GoogleApiClient client) {
        synchronized (histories) {
            return new ArrayList<>(history(client));
        }
    }

    private static List<DataPoint> startingWithin(List<DataPoint> points, long from, long to) {
        List<DataPoint> within = new ArrayList<>();
        for (DataPoint point : points) {
            long start = point.getStartTime(MS);
            if (start >= from && start < to) {
                within.add(point);
            }
        }
        return within;
    }

    private static List<DataSet> aggregate(DataReadRequest request, List<DataPoint> points, long from, long to) {
        List<DataSet> dataSets = new ArrayList<>();
        for (int i = 0; i < request.getAggregatedDataTypes().size(); i++) {
            dataSets.add(aggregate(request.getAggregatedInputTypes().get(i),
                    request.getAggregatedDataTypes().get(i), points, from, to));
        }
        return dataSets;
    }

    /**
     * A summary type (with an average) gives the average, maximum and minimum of the input's
     * value; an activity summary gives each activity's total time; any other type sums each field.
     */
    private static DataSet aggregate(DataType input, DataType output, List<DataPoint> points, long from, long to) {
        DataSet dataSet = emptySet(output);
        List<DataPoint> inputs = new ArrayList<>();
        for (DataPoint point : points) {
            if (point.getDataType() == input) {
                inputs.add(point);
            }
        }
        if (inputs.isEmpty()) {
            return dataSet;
        }

        if (output.getFields().contains(Field.FIELD_AVERAGE)) {
            Field field = input.getFields().get(0);
            float sum = 0;
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (DataPoint point : inputs) {
                float value = point.getValue(field).asFloat();
                sum += value;
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            DataPoint summary = dataSet.createDataPoint().setTimeInterval(from, to, MS);
            summary.getValue(Field.FIELD_AVERAGE).setFloat(sum / inputs.size());
            summary.getValue(Field.FIELD_MIN).setFloat(min);
            summary.getValue(Field.FIELD_MAX).setFloat(max);
            dataSet.add(summary);
        } else if (output.getFields().contains(Field.FIELD_DURATION)) {
            Map<String, Long> durations = new LinkedHashMap<>();
            for (DataPoint point : inputs) {
                String activity = point.getValue(Field.FIELD_ACTIVITY).asActivity();
                long duration = point.getEndTime(MS) - point.getStartTime(MS);
                Long before = durations.get(activity);
                durations.put(activity, before == null ? duration : before + duration);
            }
            for (Map.Entry<String, Long> entry : durations.entrySet()) {
                DataPoint summary = dataSet.createDataPoint().setTimeInterval(from, to, MS);
                summary.getValue(Field.FIELD_ACTIVITY).setActivity(entry.getKey());
                summary.getValue(Field.FIELD_DURATION).setInt((int) (long) entry.getValue());
                dataSet.add(summary);
            }
        } else {
            DataPoint sum = dataSet.createDataPoint().setTimeInterval(from, to, MS);
            for (Field field : output.getFields()) {
                if (field.getFormat() == Field.FORMAT_INT32) {
                    int total = 0;
                    for (DataPoint point : inputs) {
                        total += point.getValue(field).asInt();
                    }
                    sum.getValue(field).setInt(total);
                } else {
                    float total = 0;
                    for (DataPoint point : inputs) {
                        total += point.getValue(field).asFloat();
                    }
                    sum.getValue(field).setFloat(total);
                }
            }
            dataSet.add(sum);
        }
        return dataSet;
    }

    private static DataSet emptySet(DataType dataType) {
        return DataSet.create(new DataSource.Builder()
                .setDataType(dataType)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("aggregate")
                .build());
    }

    private static Status notConnected() {
        return new Status(CommonStatusCodes.API_NOT_CONNECTED, "GoogleApiClient is not connected");
    }
}
