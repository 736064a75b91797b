package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** Represents an operation that needs to sync data with the server. */
public abstract class SyncOperation {
	
	/**
	 * Marks an operation with no usable id. setId falls back to it on null.
	 */
	protected static String undefinedId = "undefined";
	
	public static enum SyncStatus {
		SYNC_STATUS_OK,
		SYNC_STATUS_RETRY,
		SYNC_STATUS_FATAL
	}
	
	protected static String SyncOperationIdKey = "id";
	protected static String SyncOperationTagKey = "tag";
	protected static String SyncOperationIsCancelledKey = "isCancelled";

	protected String id;
	protected String TAG;
	protected Boolean isCancelled;
	
	/**
	 * Starts cancelled, with the undefined id and a null TAG. Only the two-argument form starts
	 * active.
	 */
	public SyncOperation() {
		isCancelled = true;
		id = undefinedId;
	}
	
	public SyncOperation(String identifier, String TAG) {
		isCancelled = false;
		id = identifier;
		this.TAG = TAG;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Maps null to undefinedId. The two-argument constructor can still store null.
	 */
	public void setId(String id) { this.id = id == null ? undefinedId : id; }
	
	public Boolean isCancelled() {
		return isCancelled;
	}
	
	public void cancel() {
		isCancelled = true;
	}
	
	/** Handles the server response of the operation */
	protected Boolean handleData(HttpResponse httpResponse, JSONSync syncingObject) {
		return handleDataFromSend(httpResponse, syncingObject);
	}
	/** 
	 * Handles the server response of the sending operation.
	 * Returns true if processing was completed successfully.
	 *  */
	protected Boolean handleDataFromSend(HttpResponse httpResponse, JSONSync syncingObject) {
		
		String resp = null;
		try {
			resp = HttpConnection.getStringFromResponse(httpResponse);
			DebugLog.i("HttpConnection",resp);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if( resp == null ){
			DebugLog.e(TAG, "handleData() failed with retrieving data from response");
			return false;
		}
		// unwrap the response
		JSONObject jsonObj = JSONUtils.getJSONObjectFromString(resp);
		jsonObj = JSONUtils.getJSONObject(jsonObj, "response");
		if (jsonObj == null) {
			DebugLog.e(TAG, "handleData() found no response object");
			return false;
		}

		if (jsonObj.has("error")) { // there is an error
			JSONObject errorObj = JSONUtils.getJSONObject(jsonObj, "error");
			String error_code = JSONUtils.getString(errorObj, "code");
			String message = JSONUtils.getString(errorObj, "message");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", error_code, message));

			// 1113: session expired
			if (error_code.equals("1113"))
				return false;
		}
		
		// successful:
		// allow the syncing object to set the data into it's models.
		syncingObject.responseFromSend(jsonObj);
		
		// if we get here, assume everything worked.
		return true;
	}
	
	/** 
	 * Handles the server response of the getting operation.
	 * Returns true if processing was completed successfully.
	 *  */
	protected Boolean handleDataFromGet(HttpResponse httpResponse, JSONSync syncingObject) {
		
		String resp = null;
		try {
			resp = HttpConnection.getStringFromResponse(httpResponse);
			DebugLog.i("HttpConnection",resp);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if( resp == null ){
			DebugLog.e(TAG, "handleData() failed with retrieving data from response");
			return false;
		}
		// unwrap the response
		JSONObject jsonObj = JSONUtils.getJSONObjectFromString(resp);
		jsonObj = JSONUtils.getJSONObject(jsonObj, "response");
		if (jsonObj == null) {
			DebugLog.e(TAG, "handleData() found no response object");
			return false;
		}

		// Same rules as handleDataFromSend: only an unreadable body or code 1113 returns false.
		if (jsonObj.has("error")) { // there is an error
			JSONObject errorObj = JSONUtils.getJSONObject(jsonObj, "error");
			String error_code = JSONUtils.getString(errorObj, "code");
			String message = JSONUtils.getString(errorObj, "message");
			DebugLog.e(TAG, String.format("Error: Code = %s, Message = %s", error_code, message));

			// 1113: session expired
			if (error_code.equals("1113"))
				return false;
		}
		
		// successful.
		// pass the object the data from the server
		syncingObject.responseFromGet(jsonObj);

		// if we get here, assume everything worked.
		return true;
	}
	
	public abstract SyncStatus sync(Context getBaseContext) throws IOException;
	public abstract void fromJson(JSONObject obj);
	public abstract SyncOperation createSyncOperationWithOperation();
	
	/**
	 * Writes id, tag and the cancel flag under the keys above. A null target is ignored. fromJson
	 * is expected to read the same keys back.
	 */
	public void toJson(JSONObject obj) {
		if (obj == null) return;
		JSONUtils.put(obj, SyncOperationIdKey, id);
		JSONUtils.put(obj, SyncOperationTagKey, TAG);
		JSONUtils.put(obj, SyncOperationIsCancelledKey, isCancelled);
	}
}
