/*
 * Keeps a disk cache of downloaded images and videos under a directory on external storage, naming
 * each file by appending the request's URL path to that directory. requestElement broadcasts a
 * completion intent at once when the file is already there; otherwise it queues a
 * MediaCacheSyncOperation on SyncQueue, and the sync layer later calls handleSyncSuccessForURL or
 * handleSyncFailForURL, which write the file and broadcast the result. JSON posts run a
 * MediaCachePostSyncOperation on a new thread and report back through the two JSON handlers.
 * Listeners get all results as local broadcasts on the actions "TMPMediaCacheQueryCompleted" and
 * "TMPMediaCacheQueryError", registered through addDelegate.
 */
package com.elvalio.kit.mediacache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.weblocker.SyncQueue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MediaCacheManager {

    private static final String TAG = "MediaCacheManager";

    /**
     * Created lazily by the first getInstance call; after that the context passed to getInstance
     * is ignored.
     */
    private static MediaCacheManager uniqueInstance;

    private Context context;

    /**
     * Appended to the external storage root, giving a cache root such as "<external
     * storage>/mediacache/".
     */
    public static String MEDIA_CACHE_NAME = "/mediacache";
    public static String VIDEO_PATH = "/plans";

    /**
     * Every caller gets the same instance, bound to the application context of whichever caller
     * arrived first.
     */
    public static MediaCacheManager getInstance(Context context) {
        if (null == uniqueInstance) {
            uniqueInstance = new MediaCacheManager(context);
        }

        return uniqueInstance;
    }

    private MediaCacheManager(Context context) {
        // Holding the application context instead of the caller's context keeps the singleton from
        // holding an Activity alive.
        this.context = context.getApplicationContext();

        // prep out cache directory if needed
        File cache_dir = new File(getMediaCacheDirPath());
        if (!cache_dir.exists()) {
            // No directories are created here; requestElement calls mkdirs on each file's parent
            // directory before it queues a download.
            resetCache();
        }
    }

    // Support for remote media requests
    // ---------------------------------
    public void requestImageAtURL(String path) {
        DebugLog.d(TAG, "Requesting Image at url: " + path);
        requestElement(MediaCacheType.CACHE_ITEM_TYPE_IMAGE, path);
    }

    public void requestAudioAtURL(String path) {
        DebugLog.i(TAG, "Call not implemented.");
    }

    public void requestVideoAtURL(String url) {
        DebugLog.d(TAG, "Requesting Video at url: " + url);
        requestElement(MediaCacheType.CACHE_ITEM_TYPE_VIDEO, url);
    }

    public void cancelVideoRequests(ArrayList<String> videoIDs) {
        for (String video_id : videoIDs) {
            // Each ID becomes a path such as "/plans/abc" for ID "abc", and that string is the
            // operation id that SyncQueue cancels.
            String requestId = String.format("/plans/%s", video_id);
            SyncQueue.cancelOperationsWithId(requestId, context);
        }
    }

    // JSON Support
    // ---------------------------------

    public void requestJsonContent(String urlPath, String postString) {

        // create the operation
        final MediaCachePostSyncOperation op = new MediaCachePostSyncOperation(urlPath, postString);

        // Cannot do network on Main (Android reqs)
        new Thread(new Runnable() {
            public void run() {
                // This runs outside SyncQueue, so nothing retries or deduplicates it; the result
                // reaches listeners only through the JSON broadcasts that sync sends.
                op.sync(context);
            }
        }).start();

    }

    public void handleSyncSuccessForJsonContent(String response) {
        // Uses the same action as media completions but carries only a "response" extra, with no
        // urlString or filePath, so a shared receiver has to check which extras are present.
        Intent intent = new Intent("TMPMediaCacheQueryCompleted");
        intent.putExtra("response", response);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void handleSyncFailureForJsonContent() {
        Intent intent = new Intent("TMPMediaCacheQueryError");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Support for SyncAdapter
    // ---------------------------------
    public void handleSyncSuccessForURL(String urlString, MediaCacheType type, InputStream responseData) {

        // Both are assigned inside the switch; intent is built only after the file has been
        // written.
        BufferedOutputStream output = null;
        Intent intent = null;


        switch (type) {
            case CACHE_ITEM_TYPE_IMAGE:
                // decodeStream returns null when the bytes are not a decodable image; the failure
                // broadcast is then sent and no file is written.
                Bitmap bitmap = BitmapFactory.decodeStream(responseData);
                if (bitmap == null) {
                    handleSyncFailForURL(urlString);
                    return;
                }

                // Save the file!
                String fileName = getMediaCacheDirPath().concat(urlString);
                try {
                    // The target is the cache root plus urlString, for example ".../mediacache/" +
                    // "img/a.png"; requestElement has already created the parent directories.
                    output = new BufferedOutputStream(
                            new FileOutputStream(fileName));
                } catch (FileNotFoundException e) {
                    DebugLog.e(TAG, "FileNotFoundException: " + e);
                    handleSyncFailForURL(urlString);
                    return;
                }
                // The image is re-encoded as JPEG at quality 100 whatever its downloaded format
                // was, so the cached bytes can differ from the server's while the file name stays
                // the same.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

                // write out buffered data and release the file
                try {
                    // Closing flushes the buffered JPEG data; an error here is only logged, and
                    // the success broadcast still goes out.
                    output.close();
                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                }

                // build the appropriate intent
                intent = buildIntentFor(urlString, MediaCacheType.CACHE_ITEM_TYPE_IMAGE);

                break;
            case CACHE_ITEM_TYPE_VIDEO:
                // Video bytes are copied unchanged from the response stream into the cache file.
                fileName = getMediaCacheDirPath().concat(urlString);
                 {
                    FileOutputStream fos = null;
                    try {
                        File f = new File(fileName);
                        fos = new FileOutputStream(f);

                    } catch (FileNotFoundException e) {
                        DebugLog.e(TAG, "FileNotFoundException: " + e);
                        handleSyncFailForURL(urlString);
                        return;
                    }

                    // writer loop
                    byte[] buffer = new byte[1024];
                    int currentRead = 0;
                    try {
                        // read returns -1 at end of stream; each pass writes only the currentRead
                        // bytes filled, at most 1024.
                        while ((currentRead = responseData.read(buffer)) != -1) {
                            fos.write(buffer, 0, currentRead);
                        }
                    } catch (IOException e) {
                        DebugLog.e(TAG, "IOException: " + e);
                        try {
                            fos.close();
                        } catch (IOException closeError) {
                            // should be no big deal
                        }
                        // The partial file is removed so that cacheHasElementWithURL does not
                        // later report a truncated video as cached.
                        new File(fileName).delete();
                        handleSyncFailForURL(urlString);
                        return;
                    }

                    try {
                        fos.flush();
                    } catch (IOException e) {
                        // should be no big deal
                    }

                    try {
                        fos.close();
                    } catch (IOException e) {
                        // should be no big deal
                    }
                }

                // build the appropriate intent
                intent = buildIntentFor(urlString, MediaCacheType.CACHE_ITEM_TYPE_VIDEO);
                break;

            default:
                break;

        }

        // One broadcast covers both media cases once the file is complete.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void handleSyncFailForURL(String urlString) {
        DebugLog.i(TAG, "Data fetching failed. Is there a data connection available?");
        // The error intent has no extras, so a receiver cannot tell which URL failed.
        Intent intent = new Intent("TMPMediaCacheQueryError");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // getters & setters
    // ------------------------------------------

    public boolean cacheHasElementWithURL(String fileName) {
        boolean result = false;
        // A file's existence alone counts as a cache hit; neither its size nor its age is checked.
        String path = getMediaCacheDirPath().concat(fileName);
        File f = new File(path);
        if (f.exists()) {
            result = true;
        }
        return result;
    }

    // return the path or null if nothing exists
    public String getLocalURLForElementAtURL(String fileName) {
        String result = null;
        String path = getMediaCacheDirPath().concat(fileName);
        // Returns the full local path on a hit and null on a miss, for example
        // ".../mediacache/img/a.png" when that file exists.
        if (cacheHasElementWithURL(fileName)) {
            result = path;
        }
        return result;
    }


    // Utilities
    // ------------------------------------------

    public void resetCache() {
        // Recursively delete the old directory and all files
        File mediaCacheDir = new File(getMediaCacheDirPath());
        // Deletes the cache root directory itself, not only its contents.
        deleteRecursive(mediaCacheDir);

    }

    /**
     * JSON is the type of MediaCachePostSyncOperation; only IMAGE and VIDEO have cases in
     * handleSyncSuccessForURL.
     */
    public enum MediaCacheType {
        CACHE_ITEM_TYPE_UNKNOWN,
        CACHE_ITEM_TYPE_IMAGE,
        CACHE_ITEM_TYPE_AUDIO,
        CACHE_ITEM_TYPE_VIDEO,
        CACHE_ITEM_TYPE_JSON
    }

    protected void requestElement(MediaCacheType type, String urlString) {
        String path = getMediaCacheDirPath().concat(urlString);
        File f = new File(path);
        if (f.exists()) {
            Intent intent = buildIntentFor(urlString, type);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            DebugLog.i(TAG, String.format("File for URL %s not present in cache. Fetching...", urlString));

            // A new download is queued only when none is pending for the same urlString, so
            // repeated requests share one transfer and its single broadcast.
            int existingTransactions = SyncQueue.getPendingTransactionCountForID(urlString, context);
            if (existingTransactions == 0) {
                DebugLog.i(TAG, "Creating new file sync operation.");
                String fileName = getMediaCacheDirPath().concat(urlString.toString());
                // create directories if needed
                int lastSlash = fileName.lastIndexOf(File.separator);

                // Cuts off the file name, for example ".../mediacache/img/a.png" becomes
                // ".../mediacache/img"; mkdirs then also creates the cache root if it is missing.
                if (lastSlash > -1) {
                    fileName = fileName.substring(0, lastSlash);
                }
                File fullFileName = new File(fileName);
                fullFileName.mkdirs();
                SyncQueue.add(new MediaCacheSyncOperation(urlString, type), context);
            }
        }
    }

    // Delete file or directory. Use carefully
    protected void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Evaluated on every call, so the path follows the current external storage root.
     */
    public String getMediaCacheDirPath() {
        // /path/to/external/storage/mediacache/
        return Environment.getExternalStorageDirectory().getAbsolutePath().concat(MEDIA_CACHE_NAME).concat("/");
    }

    protected Intent buildIntentFor(String urlString, MediaCacheType type) {
        String filePath = getMediaCacheDirPath().concat(urlString);
        // The extras give receivers the request key, the local file path and the MediaCacheType as
        // a Serializable.
        Intent intent = new Intent("TMPMediaCacheQueryCompleted");
        intent.putExtra("urlString", urlString);
        intent.putExtra("filePath", filePath);
        intent.putExtra("dataType", type);
        return intent;
    }

    // Delegate maintenance interface
    // Classes using these methods provide receivers to handle the intents sent by this class.
    // -------------------------------

    public interface MediaCacheManagerInterface {

        public BroadcastReceiver cacheManagerDidRetrieveMedia();

        public BroadcastReceiver cacheManagerFailedRetrieval();

    }

    public void addDelegate(MediaCacheManagerInterface delegate) {
        // Each delegate gets separate receivers for completion and error, and both the JSON and
        // media paths broadcast on these same actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(delegate.cacheManagerDidRetrieveMedia(), new IntentFilter("TMPMediaCacheQueryCompleted"));
        LocalBroadcastManager.getInstance(context).registerReceiver(delegate.cacheManagerFailedRetrieval(), new IntentFilter("TMPMediaCacheQueryError"));
    }

    public void removeDelegate(MediaCacheManagerInterface delegate) {
        // The delegate's methods must return the same receiver objects they returned to
        // addDelegate, because LocalBroadcastManager unregisters by instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(delegate.cacheManagerDidRetrieveMedia());
        LocalBroadcastManager.getInstance(context).unregisterReceiver(delegate.cacheManagerFailedRetrieval());
    }

}
