/*
 * Represents one queued sync step for a workout, identified by the operation id and an action
 * letter. Only action "A" does work in sync: it marks the workout in WorkoutHistory, gets the URL
 * and payload from it, posts them through HttpConnection, and maps the outcome to OK, RETRY or
 * FATAL. toJson writes the action alongside the base fields, and fromJson restores them and
 * cancels the operation when any expected key is missing.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class WorkoutSyncOperation extends SyncOperation implements HttpConnection.HttpListener {

    private static final String undefinedAction = "undefinedAction";
    private static final String WorkoutSyncOperationActionKey = "action";
    private String action;

    /**
     * Any action other than "A", "U" or "D" is stored as undefinedAction. A null action throws
     * NullPointerException on the first comparison.
     */
    public WorkoutSyncOperation(String operationId, String operationAction) {
        super(operationId, "WorkoutSyncOperation");

        if (operationAction.equals("A") ||
                operationAction.equals("U") ||
                operationAction.equals("D")) {
            action = operationAction;
        } else {
            action = undefinedAction;
        }
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        // The copy carries the same id and the normalized action.
        return new WorkoutSyncOperation(id, action);
    }

    @Override
    public SyncStatus sync(Context context) {
        boolean isSuccessfulPost = false;

        // The condition reduces to action equal to "A", so "U", "D" and undefinedAction all fall
        // through to FATAL.
        if (!action.equals("D") && !action.equals("U") && action.equals("A")) {

            WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
            boolean success = workoutHistory.setWorkoutToSync(id);

            // setWorkoutToSync must succeed before urlStringForSend and jsonForSendRequest are
            // called, because those calls read the workout it selects.
            if (!success) {
                return SyncStatus.SYNC_STATUS_RETRY;
            }

            String urlString = workoutHistory.urlStringForSend();

            Object data = workoutHistory.jsonForSendRequest();
            boolean isDataFile = false;

            // A missing payload ends the operation as fatal instead of retrying.
            if (data == null) {
                return SyncStatus.SYNC_STATUS_FATAL;
            }

            HttpConnection conn = new HttpConnection(this);
            conn.request(urlString, data, isDataFile);
            // The response is read right after the request. Both a null response and a failed
            // handleData result lead to RETRY.
            HttpResponse resp = conn.getResponse();

            if (resp != null) {
                isSuccessfulPost = handleData(resp, workoutHistory);

                if (!isSuccessfulPost) {
                    return SyncStatus.SYNC_STATUS_RETRY;
                } else {
                    return SyncStatus.SYNC_STATUS_OK;
                }
            } else {
                return SyncStatus.SYNC_STATUS_RETRY;
            }
        }

        return SyncStatus.SYNC_STATUS_FATAL;
    }

    @Override
    public void onHttpError(String error) {}

    @Override
    public void onConnectionEstablished() {}

    @Override
    public void toJson(JSONObject json) {
        if (json == null) {
            return;
        }

        JSONUtils.put(json, WorkoutSyncOperationActionKey, action);
        super.toJson(json);
    }

    @Override
    public void fromJson(JSONObject json) {
        // A missing cancelled flag, id, tag or action each marks the operation cancelled. An
        // action string other than "A", "U" or "D" leaves action unchanged and does not cancel the
        // operation.
        Boolean cancelled = JSONUtils.getBoolean(json, SyncOperationIsCancelledKey);

        if (cancelled != null) {
            isCancelled = cancelled.booleanValue();
        } else {
            isCancelled = true;
        }

        String opId = JSONUtils.getString(json, SyncOperationIdKey);

        if (opId != null) {
            id = opId;
        } else {
            isCancelled = true;
        }

        String tag = JSONUtils.getString(json, SyncOperationTagKey);

        if (tag != null) {
            TAG = tag;
        } else {
            isCancelled = true;
        }

        String operationAction = JSONUtils.getString(json, WorkoutSyncOperationActionKey);

        if (operationAction != null) {
            if (operationAction.equals("A") ||
                    operationAction.equals("U") ||
                    operationAction.equals("D")) {
                action = operationAction;
            }
        } else {
            isCancelled = true;
        }
    }
}
