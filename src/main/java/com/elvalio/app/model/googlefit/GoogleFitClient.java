/*
 * Wraps a single Google Play services fitness connection and reads step, calorie, basal rate and
 * activity history from it. getInstance builds the client and loads a persisted "partner linked"
 * flag. connect or blockingConnect must succeed before the query methods are used, because every
 * query passes the shared client to the History API and blocks on the result with a timeout.
 * Connection events from the client set isConnected and are forwarded to each registered delegate.
 * Daily queries return day buckets that processDataReadResult folds into DailyActivityEntry
 * objects, while the other queries return a single day's total.
 */
package com.elvalio.app.model.googlefit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DateUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleFitClient {
    public static final String TAG = "FDGoogleFitClient";
    private static final String GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE = "googleFitPartner";
    private static final String GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY = "googleFitPartnerLinkedKey";
    /**
     * Created lazily by getInstance; the static delegate methods act on it only once it exists.
     */
    private static GoogleFitClient instance;
    private static final boolean SHOULD_QUERY_RESTING_ENERGY_SLOW_METHOD = false;

    private GoogleApiClient googleApiClient;
    /**
     * A copy-on-write list lets the connection callbacks iterate over delegates while others add
     * or remove them, without a ConcurrentModificationException; each loop sees the list as it was
     * when the loop began.
     */
    private List<GoogleFitClientDelegate> delegates = new CopyOnWriteArrayList<>();
    /**
     * Set true by onConnected and false by onConnectionSuspended; a failed connection attempt
     * leaves it as it was.
     */
    private boolean isConnected;
    /**
     * In-memory copy of the persisted flag, read once in the constructor and written through by
     * setGoogleFitPartnerLinked.
     */
    private boolean isGoogleFitPartnerLinked;

    /**
     * buildFitnessClient must run first, because getContext returns a context only once
     * googleApiClient is set, and the preference read needs that context.
     */
    private GoogleFitClient() {
        buildFitnessClient();

        SharedPreferences preferences = getContext().getSharedPreferences(GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        isGoogleFitPartnerLinked = preferences.getBoolean(GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY, false);
    }

    /**
     * Synchronized so that concurrent first calls create exactly one instance and one API client.
     */
    public static synchronized GoogleFitClient getInstance() {
        if (instance == null) {
            instance = new GoogleFitClient();
        }

        return instance;
    }

    /**
     * Does nothing until getInstance has been called, so a delegate added earlier is not
     * registered and receives no callbacks.
     */
    public static void addDelegate(GoogleFitClientDelegate delegate) {
        if (instance != null)
            instance.delegates.add(delegate);
    }

    public static void removeDelegate(GoogleFitClientDelegate delegate) {
        if (instance != null)
            instance.delegates.remove(delegate);
    }

    /**
     * Registers five Fitness APIs and four write scopes, plus callbacks that update isConnected
     * and forward each event to every delegate. The null check means repeated calls keep the
     * existing client.
     */
    private void buildFitnessClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(ElvalioApplication.get())
                    .addApi(Fitness.HISTORY_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.BLE_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.nutrition.write"))
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                        // Called whenever the API client is connected.
                        @Override
                        public void onConnected(Bundle bundle) {
                            DebugLog.i(TAG, "onConnected()");
                            isConnected = true;
                            for (GoogleFitClientDelegate delegate : delegates) {
                                delegate.onConnected();
                            }
                        }

                        // The connection to Google Play services was lost for some reason.
                        @Override
                        public void onConnectionSuspended(int cause) {

                            // Log the cause of the connection being suspended.
                            if (cause == CAUSE_NETWORK_LOST) {
                                // Causes other than these two are not logged, but the suspension
                                // is still recorded and forwarded below.
                                DebugLog.i(TAG, "Connection lost.  Cause: Network Lost.");
                            } else if (cause == CAUSE_SERVICE_DISCONNECTED) {
                                DebugLog.i(TAG, "Connection lost.  Reason: Service Disconnected");
                            }

                            isConnected = false;
                            for (GoogleFitClientDelegate delegate : delegates) {
                                delegate.onConnectionSuspended(cause);
                            }
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            DebugLog.i(TAG, "Google Play services connection failed. Cause: " + result);
                            for (GoogleFitClientDelegate delegate : delegates) {
                                delegate.onConnectionFailed(result);
                            }
                        }
                    })
                    .build();
        }
    }

    /**
     * Non-null once the constructor has run, since nothing in this class clears googleApiClient.
     */
    public Context getContext() {
        if (null != googleApiClient) return ElvalioApplication.get();
        return null;
    }

    /**
     * Blocks the calling thread until the connection attempt finishes. It is skipped while a
     * connect is already in progress, so a call made during an asynchronous connect returns at
     * once without waiting for it.
     */
    public void blockingConnect() {
        if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.blockingConnect();
        }
    }

    /**
     * Returns immediately; the outcome arrives later through the callbacks, which notify the
     * delegates.
     */
    public void connect() {
        if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * Acts only on an established connection; a connect still in progress is not cancelled.
     */
    public void disconnect() {
        if(googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns and is read back by
     * the constructor on the next launch.
     */
    public void setGoogleFitPartnerLinked(boolean googleFitPartnerLinked) {
        isGoogleFitPartnerLinked = googleFitPartnerLinked;
        SharedPreferences preferences = getContext().getSharedPreferences(GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY, isGoogleFitPartnerLinked);
        editor.commit();
    }

    public boolean isGoogleFitPartnerLinked() {
        return isGoogleFitPartnerLinked;
    }

    /**
     * A single request aggregates steps, calories, basal metabolic rate and activity segments into
     * one-day buckets between the two dates. The request then blocks the calling thread for up to
     * 60 seconds, so the client must already be connected. Timings of the read and of the
     * processing are logged separately.
     */
    public List<DailyActivityEntry> queryDailyActivity(Date fromDate, Date byDate) {
        DebugLog.i(TAG, "queryDailyActivity: " + fromDate + " : " + byDate);

        long start = System.currentTimeMillis();

        // Aggregates steps from this one derived stream instead of from every step source on the
        // device.
        DataSource estimatedStepsDataSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(estimatedStepsDataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .aggregate(DataType.TYPE_BASAL_METABOLIC_RATE, DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY)
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(fromDate.getTime(), byDate.getTime(), TimeUnit.MILLISECONDS)
                .build();

        PendingResult<DataReadResult> pendingResult =
                Fitness.HistoryApi.readData(googleApiClient, readRequest);

        DataReadResult readDataResult = pendingResult.await(60, TimeUnit.SECONDS);

        long finishedAt = System.currentTimeMillis();
        long duration = finishedAt - start;

        DebugLog.i(TAG, "finished daily activity query: " + duration + "ms");

        start = System.currentTimeMillis();
        List<DailyActivityEntry> result = processDataReadResult(readDataResult);
        finishedAt = System.currentTimeMillis();
        duration = finishedAt - start;
        DebugLog.i(TAG, "finished compiling daily activity data: " + duration + "ms");
        return result;
    }

    /**
     * Each bucket is one day: steps and calories are summed, activity durations are summed as
     * minutes, and the basal rate is taken as given. Every day becomes one entry unless all of its
     * values are zero or below.
     */
    private List<DailyActivityEntry> processDataReadResult(DataReadResult dataReadResult) {
        List<DailyActivityEntry> entriesList = new ArrayList<>();
        for (Bucket bucket : dataReadResult.getBuckets()) {
            long startDate = bucket.getStartTime(TimeUnit.MILLISECONDS);
            long endDate = bucket.getEndTime(TimeUnit.MILLISECONDS);
            float basalMetabolicEnergy = 0;
            int activityMinutes = 0;
            float workoutEnergy = 0;
            int steps = 0;
            List<DataSet> dataSets = bucket.getDataSets();

            for (DataSet dataSet : dataSets) {
                List<DataPoint> dataPoints = dataSet.getDataPoints();
                for (DataPoint dataPoint : dataPoints) {
                    String dataType = dataPoint.getDataType().getName();
                    DebugLog.i(TAG, "dataType" + dataType);
                    if (dataType.equals(DataType.TYPE_STEP_COUNT_DELTA.getName())) {
                        steps += dataPoint.getValue(Field.FIELD_STEPS).asInt();
                    } else if (dataType.equals(DataType.TYPE_CALORIES_EXPENDED.getName())) {
                        workoutEnergy += dataPoint.getValue(Field.FIELD_CALORIES).asFloat();
                    } else if (dataType.equals(DataType.AGGREGATE_ACTIVITY_SUMMARY.getName())) {
                        String activity = dataPoint.getValue(Field.FIELD_ACTIVITY).asActivity();
                        // These two activities are left out of active minutes; queryRestingEnergy
                        // counts calories for exactly these instead.
                        if (!activity.equals("in_vehicle") && !activity.equals("still")) {
                            int duration = dataPoint.getValue(Field.FIELD_DURATION).asInt();
                            // Milliseconds become whole minutes by integer division, separately
                            // for each data point: 5,400,000 ms gives 5400 s and then 90 min,
                            // while 119,999 ms gives 1 min.
                            duration /= 1000;
                            duration /= 60;
                            activityMinutes += duration;
                        }
                    } else if (dataType.equals(DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY.getName())) {
                        // Assigned rather than added, so when a bucket holds several basal points
                        // the last one wins.
                        basalMetabolicEnergy = dataPoint.getValue(Field.FIELD_AVERAGE).asFloat();
                        DebugLog.i(TAG, "basal metabolic rate" +
                                " -> " +
                                "avg: " + basalMetabolicEnergy +
                                "  min:" + dataPoint.getValue(Field.FIELD_MIN).asFloat() +
                                "  max:" + dataPoint.getValue(Field.FIELD_MAX).asFloat());
                    }
                }
            }

            // Turns total calories into calories above the basal figure: 2300 total with a basal
            // average of 1700 gives 600.
            workoutEnergy = workoutEnergy - basalMetabolicEnergy;
            // Days with no data are dropped. A day with only a basal value is kept, with
            // workoutEnergy equal to the negative basal figure, for example 0 - 1700 = -1700.
            if (steps > 0 || workoutEnergy > 0 || basalMetabolicEnergy > 0 || activityMinutes > 0) {
                DailyActivityEntry dailyActivityEntry =
                        new DailyActivityEntry(startDate, endDate, steps, workoutEnergy, basalMetabolicEnergy, activityMinutes);
                entriesList.add(dailyActivityEntry);
            }
        }
        return entriesList;
    }

    /**
     * Covers forDate from its start of day to its end of day in one-day buckets, blocks for up to
     * 30 seconds, and returns 0 when no points come back.
     */
    public int querySteps(Date forDate) {
        int result = 0;

        Date startDate = DateUtil.startOfDayForDate(forDate);
        Date endDate = DateUtil.endOfDayForDate(forDate);

        DataSource estimatedStepsDataSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(estimatedStepsDataSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                .build();

        PendingResult<DataReadResult> pendingResult =
                Fitness.HistoryApi.readData(googleApiClient, readRequest);
        DataReadResult dataReadResult = pendingResult.await(30, TimeUnit.SECONDS);

        List<Bucket> buckets = dataReadResult.getBuckets();
        for (Bucket bucket : buckets) {
            List<DataSet> dataSets = bucket.getDataSets();
            for (DataSet dataSet : dataSets) {
                List<DataPoint> dataPoints = dataSet.getDataPoints();
                for (DataPoint dataPoint : dataPoints) {
                    long deltaEndTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
                    long deltaStartTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                    // Only points with a positive time span add their steps.
                    if (deltaEndTime > deltaStartTime) {
                        result += dataPoint.getValue(Field.FIELD_STEPS).asInt();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Buckets calories by activity type, with a 1 ms minimum per bucket, then sums calories only
     * from buckets whose activity is still or in a vehicle. This is the part of the day that
     * processDataReadResult leaves out of active minutes. The call blocks for up to 30 seconds.
     */
    public float queryRestingEnergy(Date forDate) {

        long start = System.currentTimeMillis();

        Date startDate = DateUtil.startOfDayForDate(forDate);
        Date endDate = DateUtil.endOfDayForDate(forDate);
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                .bucketByActivityType(1, TimeUnit.MILLISECONDS)
                .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                .build();

        PendingResult<DataReadResult> pendingResult =
                Fitness.HistoryApi.readData(googleApiClient, readRequest);
        DataReadResult dataReadResult = pendingResult.await(30, TimeUnit.SECONDS);
        DebugLog.i(TAG, "resting energy query complete: " + forDate);

        float restingEnergy = 0f;
        for (Bucket bucket : dataReadResult.getBuckets()) {
            String activity = bucket.getActivity();

            // contains also matches activity names that merely include these words.
            if (activity.contains("still") || activity.contains("in_vehicle")) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    List<DataPoint> dataPoints = dataSet.getDataPoints();
                    for (DataPoint dataPoint : dataPoints) {
                        long deltaEndTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
                        long deltaStartTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                        if (deltaEndTime > deltaStartTime) {
                            restingEnergy += dataPoint.getValue(Field.FIELD_CALORIES).asFloat();
                        }
                    }
                }
            }
        }

        long finishedAt = System.currentTimeMillis();
        long duration = finishedAt - start;

        DebugLog.i(TAG, "time to query resting energy: " + duration + "ms");
        return restingEnergy;
    }

    /**
     * Reads today's step total, blocking for up to 30 seconds, and takes the first data point. It
     * returns 0 when the read fails or the total is empty.
     */
    public int queryCurrentStepsTotal() {
        int result = 0;
        PendingResult<DailyTotalResult> result2 =
                Fitness.HistoryApi.readDailyTotal(googleApiClient, DataType.TYPE_STEP_COUNT_DELTA);
        DailyTotalResult dailyTotalResult = result2.await(30, TimeUnit.SECONDS);
        if (dailyTotalResult.getStatus().isSuccess()) {
            DataSet dataSet = dailyTotalResult.getTotal();
            if (!dataSet.isEmpty()) {
                DataPoint dataPoint = dataSet.getDataPoints().get(0);
                result = dataPoint.getValue(Field.FIELD_STEPS).asInt();
            }
        } else {
            // Handle the failure.
            DebugLog.i(TAG, "daily total query failed");
        }

        return result;
    }

    /**
     * Same as queryCurrentStepsTotal but for calories, returning 0 on failure or an empty total.
     */
    public float queryCurrentCaloriesTotal() {
        float result = 0.f;
        PendingResult<DailyTotalResult> result2 =
                Fitness.HistoryApi.readDailyTotal(googleApiClient, DataType.TYPE_CALORIES_EXPENDED);
        DailyTotalResult dailyTotalResult = result2.await(30, TimeUnit.SECONDS);
        if (dailyTotalResult.getStatus().isSuccess()) {
            DataSet dataSet = dailyTotalResult.getTotal();
            if (!dataSet.isEmpty()) {
                DataPoint dataPoint = dataSet.getDataPoints().get(0);
                result = dataPoint.getValue(Field.FIELD_CALORIES).asFloat();
            }
        } else {
            // Handle the failure.
            DebugLog.i(TAG, "daily total query failed");
        }

        return result;
    }

    /**
     * The window runs from the same clock time on the previous calendar day up to now, so it spans
     * 23 or 25 hours across a daylight-saving change.
     */
    private void readActivities() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, -1);
        long startTime = cal.getTimeInMillis();

        // Activity summary over the last day, bucketed by session.
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                .bucketBySession(1, TimeUnit.MINUTES)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();

        PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(googleApiClient, readRequest);

        // Wait for the response.
        DataReadResult res = pendingResult.await(1L, TimeUnit.MINUTES);
    }

    /**
     * Aggregated requests return buckets and plain requests return bare data sets, so buckets are
     * checked first; when both are empty nothing is logged.
     */
    public static void printData(DataReadResult dataReadResult) {
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        if (dataReadResult.getBuckets().size() > 0) {
            DebugLog.i(TAG, "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                DebugLog.i(TAG, "*Bucket: " + bucket.getActivity());
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            DebugLog.i(TAG, "Number of returned DataSets is: "
                    + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                dumpDataSet(dataSet);
            }
        }
    }

    /**
     * Logs every field of every point, with start and end times formatted in the device's default
     * locale.
     */
    private static void dumpDataSet(DataSet dataSet) {
        DebugLog.i(TAG, "Data returned for Data type: "
                + dataSet.getDataType().getName());
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        for (DataPoint dp : dataSet.getDataPoints()) {
            DebugLog.i(TAG, "Data point:");
            DebugLog.i(TAG, "\tType: " + dp.getDataType().getName());
            DebugLog.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            DebugLog.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for (Field field : dp.getDataType().getFields()) {
                DebugLog.i(TAG, "\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * A fixed comma-separated list of four categories, independent of the connection state.
     */
    public String getScope() {
        return "location_read_write,activity_read_write,body_read_write,nutrition_read_write";
    }

    /**
     * Each method mirrors one client callback and is called once for every delegate registered at
     * the time of the event.
     */
    public interface GoogleFitClientDelegate {

        void onConnected();

        void onConnectionSuspended(int reason);

        void onConnectionFailed(@NonNull ConnectionResult result);
    }
}
