/*
 * Keeps a process-wide list of workout summaries, backed by a JSON file archive and refreshed from
 * the Weblocker API. getInstance creates the single instance and loads the archive.
 * getWorkoutSummaryList answers from the in-memory cache when it holds workouts. Otherwise it
 * fetches everything from the epoch to now on a background thread, replaces the cache, writes it
 * back and notifies the listener. clear deletes the file and archives an empty cache, so the next
 * request fetches again. The lock guards the fetch, replace and save sequence and the clear.
 */
package com.elvalio.app.model.workout;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WorkoutSummaryList {

    private static final String TAG = "ActivitySummaryList";
    /**
     * File name shared by the archive CacheHandler writes through getName and the file that clear
     * deletes; both must stay equal.
     */
    private static final String cacheName = "fd_workoutSummaryList.json";

    private static WorkoutSummaryList instance;

    private WorkoutSummaryListCache cache;
    private Lock lock = new ReentrantLock();

    /**
     * singleton getter
     */
    public static synchronized WorkoutSummaryList getInstance() {
        if (instance == null) {
            instance = new WorkoutSummaryList();
            // Loading right after construction means cache is never null once getInstance returns.
            instance.loadArchive();
        }

        return instance;
    }

    /**
     * initialization
     */
    private WorkoutSummaryList() {

    }

    /**
     * listener
     */
    public interface WorkoutSummaryListener {
        /**
         * Called on the caller's thread for a cached result and on a background thread after a
         * fetch.
         */
        void onComplete(WorkoutSummaryListCache results);
        void onError();
    }

    // cache definition

    public class WorkoutSummaryListCache implements CacheHandler.GsonCache{

        private int total;

        private List<WorkoutSummary> workouts;

        @Override
        public Type getType() {
            return new TypeToken<WorkoutSummaryListCache>(){}.getType();
        }

        public int getTotal() {
            return total;
        }

        public List<WorkoutSummary> getWorkoutSummaries() {
            return workouts;
        }

        @Override
        public String getName() {
            return cacheName;
        }

    }

    /**
     * public interface
     */
    public void getWorkoutSummaryList(final WorkoutSummaryListener listener) {
        // load cached entry if available. this might not be the most recent data.
        if (cache.workouts != null) {
            // A non-null workout list, even an empty one, is returned directly and no network
            // request is made.
            listener.onComplete(cache);
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting at the Unix epoch requests the whole workout history up to the
                    // current moment.
                    Date dateFrom = DateUtil.dateFromString("1970-01-01T00:00:00", "yyyy-MM-dd'T'HH:mm:ss");
                    Date dateTo = new Date();

                    WorkoutSummaryListCache fetched;
                    lock.lock();
                    try {
                        fetched = weblockerGetWorkoutSummaryList(dateFrom, dateTo);
                        // The fetched object replaces the cache wholesale, and the save follows
                        // inside the same locked section so a concurrent clear cannot run between
                        // them.
                        cache = fetched;
                        _saveArchive(); // archive new data;
                    } finally {
                        lock.unlock();
                    }

                    // The listener is notified after the lock is released, with the fetched object
                    // rather than the shared field.
                    if (listener != null)
                        listener.onComplete(fetched);
                } catch (IOException e){
                    DebugLog.e(TAG, "IOException: " + e);
                    if (listener != null)
                        listener.onError();
                }
            }
        });
    }

    public void clear() {
        lock.lock();
        // The file is deleted first, then _resetArchive writes a fresh empty cache back, so
        // afterwards the archive exists but its workout list is null.
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    private void loadArchive() {
        cache = (WorkoutSummaryListCache) CacheHandler.unarchive(ElvalioApplication.get(), new WorkoutSummaryListCache());

        // Falls back to an empty cache when nothing could be unarchived; its workouts are null, so
        // the first request goes to the network.
        if (cache == null)
            cache = new WorkoutSummaryListCache();
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    private void _resetArchive() {
        cache = new WorkoutSummaryListCache();
        _saveArchive();
    }

    /**
     * weblocker activity summary list request
     **/
    private static WorkoutSummaryListCache weblockerGetWorkoutSummaryList(Date from, Date to) throws IOException {
        WorkoutSummaryRequest request = new WorkoutSummaryRequest(from, to);
        WeblockerResponse body = (WeblockerResponse) Weblocker.api().getWorkoutSummaryList(request).execute().body();
        // A null body becomes an IOException so the caller's catch reports it through onError,
        // just like a transport failure from execute().
        if (body == null)
            throw new IOException("Empty workout summary list response");
        WorkoutSummaryListCache cache = (WorkoutSummaryListCache) body.extract();

        return cache;
    }

    /**
     * weblocker activity summary request
     **/
    public static class WorkoutSummaryRequest {

        private static final String DATE_FROM = "dateFrom";
        private static final String DATE_TO = "dateTo";
        private static final String CONFIG = "config";

        private String deviceId;
        protected Map<String, Object> workout = new HashMap<>();

        /**
         * Requests the "SUM" configuration over the given date range, tagged with this device's id
         * from the account.
         */
        WorkoutSummaryRequest(Date dateFrom, Date dateTo) {
            deviceId = ElvalioAccount.getInstance(ElvalioApplication.get()).getDeviceId();

            workout.put(DATE_FROM, dateFrom);
            workout.put(DATE_TO, dateTo);
            workout.put(CONFIG, "SUM");
        }
    }

}
