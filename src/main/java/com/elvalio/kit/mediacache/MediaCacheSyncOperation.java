package com.elvalio.kit.mediacache;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.weblocker.SyncOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads one media file. The url string is a path on the weblocker host (for example
 * "/plans/42"), and it is also the operation id and the file's place in the cache, where
 * MediaCacheManager writes it.
 */
public class MediaCacheSyncOperation extends SyncOperation {

    public static String TAG = "MediaCacheSyncOperation";

    private String urlString;
    private MediaCacheManager.MediaCacheType type;

    public MediaCacheSyncOperation(String urlString, MediaCacheManager.MediaCacheType type) {
        super(urlString, "MediaCacheSyncOperation");
        this.urlString = urlString;
        this.type = type;
    }

    @Override
    public SyncOperation createSyncOperationWithOperation() {
        return new MediaCacheSyncOperation(urlString, type);
    }

    /**
     * A connection failure is retried. A reply other than 200 is reported as a failed retrieval
     * and not retried.
     */
    @Override
    public SyncStatus sync(Context context) {
        String url = DeviceConfig.getInstance(context).getURLStringWithPath(urlString);
        DebugLog.i(TAG, "fetching: " + url);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.e(TAG, "HTTP CODE: " + connection.getResponseCode());
                MediaCacheManager.getInstance(context).handleSyncFailForURL(urlString);
                return SyncStatus.SYNC_STATUS_FATAL;
            }

            InputStream data = connection.getInputStream();
            try {
                MediaCacheManager.getInstance(context).handleSyncSuccessForURL(urlString, type, data);
            } finally {
                data.close();
            }
            return SyncStatus.SYNC_STATUS_OK;
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: " + e);
            return SyncStatus.SYNC_STATUS_RETRY;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void fromJson(JSONObject data) {
        DebugLog.i(TAG, "Method not implemented.");
    }
}
