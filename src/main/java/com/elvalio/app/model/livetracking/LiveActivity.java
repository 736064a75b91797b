package com.elvalio.app.model.livetracking;

import android.content.Context;

import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.weblocker.JSONSync;
import com.elvalio.kit.weblocker.SyncOperation;
import com.elvalio.kit.weblocker.SyncQueue;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is both the live tracker and its own sync-queue operation. currentOperation picks
 * what the next sync sends: START gets the session id through the get path, and UPDATE and END use
 * it through the send path.
 */
public class LiveActivity extends SyncOperation implements LiveActivityTracker, JSONSync {
    private static final String TAG = "LiveActivityTracker";

    // API location
    private static final String START_ACTIVITY = "activity/live/start";
    private static final String UPDATE_ACTIVITY = "activity/live/update";
    private static final String END_ACTIVITY = "activity/live/end";

    // current API location - we need it for syncing logic
    private String currentOperation;

    // application context
    private Context a_context;
    private LiveTrackingStatus a_currentStatus;

    // workout session id
    private String a_sessionId;

    // temp id of the finished activity, sent when ending the session
    private String a_activityTempId;

    // set when the session is ended before the start response has supplied a session id
    private boolean a_endPending;

    private JSONObject a_startPayload;

    private JSONArray a_snapshots;

    private JSONArray a_snapshotsForSend;
    
    private LiveActivityTrackerListener a_listener;

    // gets the url for sharing the live tracking session
    public static String getShareLiveTrackingUrlForSessionId(String sessionId) {
        String urlPath = "proto/livetracking";
        return DeviceConfig.getInstance(ElvalioApplication.get()).getURLStringWithPath(urlPath) + String.format("/%s",sessionId);
    }

    // gets the embeddable url if supported
    public static String getEmbeddableLiveTrackingUrlForSessionId(String sessionId) {
        String urlPath = "proto/livetracking";
        String retVal = DeviceConfig.getInstance(ElvalioApplication.get()).getURLStringWithPath(urlPath) + String.format("/%s",sessionId);

        // device_id is the first query parameter and is added only for registered accounts. Embed
        // params are appended either way.
        if (ElvalioAccount.getInstance(ElvalioApplication.get()).hasRegistered()) {
            retVal += "?device_id=" + ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();
        } else {
            retVal += "?";
        }

        retVal += DeviceConfig.getInstance(ElvalioApplication.get()).getEmbedParamsAsString();

        return retVal;
    }

    LiveActivity(Context context, LiveActivityTrackerListener listener) {
        // operation id comes from the current time so each live session is a distinct operation in the sync queue
        super("" + System.currentTimeMillis(),"LiveActivity");
        a_context = context.getApplicationContext();
        a_listener = listener;

        a_snapshots = new JSONArray();
    }

    @Override
    public boolean isConnected() {
        // Stays false until the start response has supplied a session id, even when the network is
        // up.
        return  a_sessionId != null && HttpConnectionManager.isNetworkAvailable(a_context);
    }

    @Override
    public String getShareUrl() {
        return getShareLiveTrackingUrlForSessionId(a_sessionId);
    }


    @Override
    public void startActivity(final JSONObject activityData) {
        // live tracking can be switched off in the app config
        if (!Config.appConfig().liveTrackingEnabled()) {
            return;
        }

        a_startPayload = activityData;
        a_endPending = false;
        // Set before queueing because sync reads currentOperation to choose the request.
        currentOperation = START_ACTIVITY;
        // add to the queue
        SyncQueue.addIfNotInQueue(this, a_context);
    }

    @Override
    public void postActivityData(final JSONObject activitySnapshot, LiveTrackingStatus status) {
        // live tracking can be switched off in the app config
        if (!Config.appConfig().liveTrackingEnabled()) {
            return;
        }

        // Snapshots posted before the start response arrives are dropped, not buffered.
        if (a_sessionId == null) {
            return;
        }

        // Buffered before the network check, so snapshots taken offline go out with the next
        // update that finds a connection.
        a_snapshots.put(activitySnapshot);

        // Only the latest status is kept and sent.
        a_currentStatus = status;

        if (!HttpConnectionManager.isNetworkAvailable(a_context)) {
            DebugLog.e(TAG, "no connection available. will try next time");
            return;
        }

        // If this operation is already queued, it sends every snapshot buffered by the time it
        // syncs.
        currentOperation = UPDATE_ACTIVITY;

        // only add to queue when we have connection
        SyncQueue.addIfNotInQueue(this, a_context);
    }

    @Override
    public void endActivity(String tempId) {
        // live tracking can be switched off in the app config
        if (!Config.appConfig().liveTrackingEnabled()) {
            return;
        }

        a_activityTempId = tempId;
        if (a_sessionId == null) {
            // The start has not answered yet, so sync sends the end right after it.
            a_endPending = true;
            return;
        }
        currentOperation = END_ACTIVITY;
        // This overwrites currentOperation, so an update still waiting in the queue sends the end
        // request instead. Snapshots still buffered are not part of the end request.
        SyncQueue.add(this, a_context);
    }

    @Override
    public Object jsonForGetRequest() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json, "deviceId", ElvalioAccount.getInstance(a_context).getDeviceId());

        // This is the same object passed to startActivity, so account_id is written into the
        // caller's payload.
        JSONObject object = a_startPayload;
        JSONUtils.put(object, "account_id", ElvalioAccount.getInstance(a_context).getAccountId());
        JSONUtils.put(json, "params", object);

        return json;
    }

    @Override
    public Object jsonForSendRequest() {
        JSONObject json = new JSONObject();
        JSONUtils.put(json, "deviceId", ElvalioAccount.getInstance(a_context).getDeviceId());

        JSONObject object = new JSONObject();
        JSONUtils.put(object, "live_workout_session_id", a_sessionId);
        // The status goes out as its enum ordinal, so Paused is sent as 1. It is left out until
        // postActivityData has set a_currentStatus.
        if (a_currentStatus != null) {
            JSONUtils.put(object, "status", a_currentStatus.ordinal());
        }

        if (UPDATE_ACTIVITY.equals(currentOperation)) {
            // The batch is swapped out before the request, so snapshots posted while it is in
            // flight go into the next batch. The sent batch is not put back if the request fails.
            a_snapshotsForSend = a_snapshots;
            JSONUtils.put(object, "snapshots", a_snapshotsForSend);

            // reset the snapshots
            a_snapshots = new JSONArray();
        } else if (END_ACTIVITY.equals(currentOperation)) {
            JSONUtils.put(object, "account_id", ElvalioAccount.getInstance(a_context).getAccountId());
            JSONUtils.put(object, "activity_temp_id", a_activityTempId);
        }


        JSONUtils.put(json, "params", object);

        return json;
    }

    @Override
    public void responseFromGet(JSONObject response) {
        DebugLog.i(TAG, "responseFromGet: " + response);

        a_sessionId = JSONUtils.getString(response, "live_workout_session_id");
        // If the start response has no session id, later snapshots keep being ignored.
        if (a_sessionId != null) {
            // notify our listener that we started
            a_listener.onLiveActivitySessionStarted(a_sessionId);
        } else {
            a_listener.onLiveActivitySessionError(JSONUtils.getString(response, "error"));
        }
    }

    @Override
    public void responseFromSend(JSONObject response) {
        DebugLog.i(TAG, "responseFromSend: " + response);

        if (UPDATE_ACTIVITY.equals(currentOperation)){
            // nothing to do after an update
        } else if (END_ACTIVITY.equals(currentOperation)) {
            // Clearing the factory's session makes the next getActiveSession build a new operation
            // with a fresh id.
            LiveActivityFactory.releaseSession();
        }
    }

    @Override
    public void fromJson(JSONObject json) {
    }

    @Override
    public String urlStringForGet() {
        // Always the start endpoint, whatever currentOperation holds.
        return DeviceConfig.getInstance(a_context).getWeblockerAPI(START_ACTIVITY);
    }

    @Override
    public String urlStringForSend() {
        return DeviceConfig.getInstance(a_context).getWeblockerAPI(currentOperation);
    }

    @Override
    public SyncOperation.SyncStatus sync(Context context) {

        DebugLog.i(TAG, "sync");

        String url;
        Object json;

        // select url and json object
        if (START_ACTIVITY.equals(currentOperation)) {
            url = urlStringForGet();
            json = jsonForGetRequest();
        } else {
            url = urlStringForSend();
            json = jsonForSendRequest();
        }

        if (json == null) {
            DebugLog.e(TAG, "sync error: request null");
            return SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
        } else {
            // send request synchronously
            HttpConnection httpConnection = new HttpConnection(null);
            // Every path except a null request returns OK, so a failed request is handled the same
            // as a finished one.
            httpConnection.request(url, json, false);
            HttpResponse httpResponse = httpConnection.getResponse();

            // check for response null
            if (httpResponse == null) {
                DebugLog.i(TAG, "sync error: response null");
                return SyncOperation.SyncStatus.SYNC_STATUS_OK;
            }

            // handle responses differently
            if (START_ACTIVITY.equals(currentOperation)) {
                if (!handleDataFromGet(httpResponse, this)) {
                    DebugLog.i(TAG, "sync error: handle response failed");
                    return SyncOperation.SyncStatus.SYNC_STATUS_OK;
                }
            } else {
                if (!handleDataFromSend(httpResponse, this)) {
                    DebugLog.i(TAG, "sync error: handle response failed");
                    return SyncOperation.SyncStatus.SYNC_STATUS_OK;
                }
            }
        }

        if (a_endPending && a_sessionId != null && START_ACTIVITY.equals(currentOperation)) {
            a_endPending = false;
            currentOperation = END_ACTIVITY;
            return sync(context);
        }

        // we handled it ok.  lets call that good and let it go
        DebugLog.i(TAG, "sync success");
        return SyncOperation.SyncStatus.SYNC_STATUS_OK;
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        // The queued operation is this same instance, so it shares all state with the tracker.
        return this;
    }

    @Override
    public String getSyncDesc() {
        return "";
    }



}
