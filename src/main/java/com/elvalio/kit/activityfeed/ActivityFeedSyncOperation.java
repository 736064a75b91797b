package com.elvalio.kit.activityfeed;

import android.content.Context;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * ActivityFeedSyncOperation is a derived instance of SyncOperation class to handle activity feed
 * calls. It requests the activity feed data in JSON form.
 */
public class ActivityFeedSyncOperation extends SyncOperation implements HttpConnection.HttpListener {

	public ActivityFeedSyncOperation ()
	{
		super("activityfeed", "ActivityFeedSyncOperation");
	}

    /**
     * abstract class method createSyncOperation
     * which must be retrofitted to create an instance of the derived SyncObject
     */
    @Override
    public SyncOperation createSyncOperationWithOperation() {
        return new ActivityFeedSyncOperation();
    }

	/**
	 * abstract class method sync
	 * which must be retrofitted with a sync operation routine
	 *
	 * This sync operation will ask the manager for a sync object
	 * to perform a request for the objects JSON data. It will then
	 * cause an HTTP request to be made, and parse the result if no error and
	 * feed the data into the sync object
     *
     * The Activity Feed sync gets all activity feed items from the link node
	 */
	@Override
	public SyncStatus sync(Context context) {

		/* Get a new sync object */
		ActivityFeedManager.ActivityFeedManagerSync obj = ActivityFeedManager.getSyncingInstance(context);

		String urlString = obj.urlStringForGet();
		// jsonForGetRequest in ActivityFeedManagerSync always returns a JSONObject, so this check
		// only matters for other sync objects.
		Object jData = obj.jsonForGetRequest();

		if (jData == null)
			return SyncStatus.SYNC_STATUS_FATAL;

		/* Send the request and get the response */
		HttpConnection connection = new HttpConnection(this);        // Create an HTTP Connection
		connection.request(urlString, jData, false);
		HttpResponse httpResponse = connection.getResponse();

		// No HTTP response means retry later. A response that handleDataFromGet rejects is fatal
		// and is not retried.
		if (httpResponse == null)
			return SyncStatus.SYNC_STATUS_RETRY;

		else {

			if (handleDataFromGet(httpResponse, obj) == false)
				return SyncStatus.SYNC_STATUS_FATAL;

			else
				return SyncStatus.SYNC_STATUS_OK;
		}
	}

	public void toJson (JSONObject json) {

		// A null json is ignored and nothing is written, not even the base fields.
		if (json == null)
			return;

		super.toJson(json);
	}

	public void fromJson (JSONObject json) {

		/* Get the class variables */
		Boolean isCancelled = JSONUtils.getBoolean(json, SyncOperationIsCancelledKey);

		// A missing flag marks the operation cancelled instead of defaulting to running.
		if (isCancelled != null)
			this.isCancelled = isCancelled;

		else
			this.isCancelled = true;

		// Each of the three keys is checked on its own. A missing id or tag also cancels the
		// operation, even if the stored flag was false.
		String id = JSONUtils.getString(json, SyncOperationIdKey);
		if (id != null)
			this.id = id;

		else
			this.isCancelled = true;

		String tag = JSONUtils.getString(json, SyncOperationTagKey);
		if (tag != null)
			this.TAG = tag;

		else
			this.isCancelled = true;
	}

    /**
     * Left empty because sync reads the result synchronously through getResponse.
     */
    @Override
    public void onHttpError(String message) {

    }

    /* Don't need to do anything in these since we operate syncronously
	 *
	 */
    @Override
    public void onConnectionEstablished() {

    }
}
