package com.elvalio.kit.mediacache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.weblocker.SyncOperation;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Sends a single POST with a fixed body to a URL and passes the response text to
 * MediaCacheManager, which rebroadcasts it to its delegates. MediaCacheManager.requestJsonContent
 * calls sync directly on its own thread.
 */
public class MediaCachePostSyncOperation extends SyncOperation {

    public static String TAG = "MediaCachePostSyncOperation";

    private String urlString;
    private String postString;
    private MediaCacheManager.MediaCacheType type;
    private InputStream data;

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getPostString() {
        return postString;
    }

    public void setPostString(String postString) {
        this.postString = postString;
    }

    public MediaCacheManager.MediaCacheType getType() {
        return type;
    }

    public void setType(MediaCacheManager.MediaCacheType type) {
        this.type = type;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    // Init methods
    // ---------------------------
    public MediaCachePostSyncOperation(String urlString, String postString) {
        // The URL is passed to SyncOperation as this operation's identifier.
        super(urlString, "MediaCacheSyncOperation");
        this.urlString = urlString;
        this.postString = postString;
        // The type is always JSON, and data stays null because sync hands the response text
        // straight to the manager.
        this.type = MediaCacheManager.MediaCacheType.CACHE_ITEM_TYPE_JSON;
        this.data = null;
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        // The copy keeps only the URL and the body; the constructor sets type and data again.
        return new MediaCachePostSyncOperation(urlString, postString);
    }

    // protocols
    // ---------------------------

    @Override
    public SyncStatus sync(Context context) {

        // status codes
        SyncStatus status = SyncStatus.SYNC_STATUS_FATAL;

        HttpConnection conn = new HttpConnection(null);

        HttpResponse resp = null;
        conn.request(urlString, postString, false);

            DebugLog.i(TAG, "handling the connection response");

            resp = conn.getResponse();

        // A null response sends the error broadcast and returns SYNC_STATUS_FATAL, its starting
        // value.
        if(resp == null) {
            MediaCacheManager.getInstance(context).handleSyncFailureForJsonContent();
            return status;
        }

        String response = null;
        try {
            // An IOException is printed and leaves response null, which leads into the failure
            // branch below.
            response = HttpConnection.getStringFromResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(response == null) {
            DebugLog.e(TAG, "parsing response failed");
            MediaCacheManager.getInstance(context).handleSyncFailureForJsonContent();
            return status;
        }

        // Success is broadcast only once a non-null body string has been read.
        MediaCacheManager.getInstance(context).handleSyncSuccessForJsonContent(response);

        status = SyncStatus.SYNC_STATUS_OK;
        return status;
    }


    @Override
    public void fromJson(JSONObject data) {
        DebugLog.i(TAG, "Method not implemented.");
    }

}
