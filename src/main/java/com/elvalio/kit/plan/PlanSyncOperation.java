/*
 * Runs the plan sync step. sync fetches the PlanManager sync helper, sends its GET URL and request
 * body through an HttpConnection that reports back to this object, and passes the response to
 * handleDataFromGet. The connection callbacks forward to the helper stored by sync, so sync must
 * run before they fire. fromJson restores the saved id, tag and cancel flag, and marks the
 * operation cancelled when any of them is missing.
 */
package com.elvalio.kit.plan;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PlanSyncOperation extends SyncOperation implements HttpConnection.HttpListener {

	private PlanManager.PlanManagerSync planSyncObject;
	
	public PlanSyncOperation() {
		super("plan", "PlanSyncOperation"); //last param is really TAG
	}
	
	@Override
	public SyncOperation createSyncOperationWithOperation() {
		return new PlanSyncOperation();
	}


	@Override
	public SyncStatus sync(Context context) {
		planSyncObject = PlanManager.getSyncingInstance(context);

		String base_url = planSyncObject.urlStringForGet();
		Object jobj = planSyncObject.jsonForGetRequest();
		if (jobj == null) {
			//bad error
			return SyncStatus.SYNC_STATUS_FATAL;
		}
		
		HttpConnection conn = new HttpConnection(this);
		conn.request(base_url, jobj, false);
		HttpResponse response = conn.getResponse();
		//unusual
		if (response == null) {
			//if we didn't get back a response, there was probably something wrong with the connection
			//thus, we should retry later
			return SyncStatus.SYNC_STATUS_RETRY;
		}						
		
		boolean handle_bodyData_result = handleDataFromGet(response, planSyncObject);
		if (handle_bodyData_result == false) {
			return SyncStatus.SYNC_STATUS_FATAL;
		}
		
		return SyncStatus.SYNC_STATUS_OK;
	}

	@Override
	public void onConnectionEstablished() {
		DebugLog.d(TAG, "onConnectionEstablished()");

		planSyncObject.onConnected();
	}

	@Override
	public void onHttpError(String errorMessage) {
		DebugLog.e(TAG, "onHttpError(): " + errorMessage);
		planSyncObject.onError();
	}

	
	@Override
	public void toJson(JSONObject object) {
		// A null object is ignored before reaching super.toJson.
		if (object == null) return;

		super.toJson(object);
	}
	
	/**
	 * The three checks run in order, and a missing id or tag sets isCancelled to true even when
	 * the stored flag was false.
	 */
	@Override
	public void fromJson(JSONObject object) {
		//check for the header items.
		Boolean isCancelled = JSONUtils.getBoolean(object, SyncOperationIsCancelledKey);
		if (isCancelled != null) {
			this.isCancelled = isCancelled;
		}
		else {
			this.isCancelled = true;
		}
		
		String id = JSONUtils.getString(object, SyncOperationIdKey);
		if (id != null) {
			this.id = id;
		}
		else {
			this.isCancelled = true;
		}
		
		String tag = JSONUtils.getString(object, SyncOperationTagKey);
		if (tag != null) {
			this.TAG = tag;
		}
		else {
			this.isCancelled = true;
		}		
	}
}
