package com.elvalio.app.model.activitysummary;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide holder of the activity summaries, one per timeframe. Summaries the server sent are
 * kept in memory and archived to fd_activitySummaryList.json; without one, the summary is built
 * from the local workout history.
 */
public class ActivitySummaryList {

    private static final String TAG = "ActivitySummaryList";
    private static final String cacheName = "fd_activitySummaryList.json";

    private static ActivitySummaryList instance;

    private Context context;
    private ActivitySummaryListCache cache;
    /**
     * Guards replacing the cache together with writing or deleting its archive file.
     */
    private Lock lock = new ReentrantLock();

    /**
     * The order is the one ResultsSummaryView passes on as an ordinal, and the one of the
     * timeframe buttons.
     */
    public enum ActivitySummaryType {
        THIS_MONTH,
        THIS_YEAR,
        ALL_TIME,
        CUSTOM
    }

    public interface ActivitySummaryListener {
        void onComplete(ActivitySummary summary);
        void onError();
    }

    public static synchronized ActivitySummaryList getInstance(Context context) {
        if (instance == null) {
            instance = new ActivitySummaryList(context);
            instance.loadArchive();
        }
        return instance;
    }

    private ActivitySummaryList(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once the summary for the timeframe: the one the server last sent for it, else
     * one built from the local workout history. With allowServerQuery the server is asked as well,
     * and the listener gets its answer, or the error, on a worker thread. A stored summary is used
     * only while its timeframe starts on the same day (a new month starts afresh), and a custom
     * one only for the same dates; the other timeframes work out their dates themselves.
     */
    public ActivitySummary getSummary(ActivitySummaryType type, Date customStart, Date customEnd, final ActivitySummaryListener listener, boolean allowServerQuery) {
        final Date[] range = dateRange(type, customStart, customEnd);
        final String key = type.name();

        ActivitySummary summary;
        lock.lock();
        try {
            CachedSummary cached = cache.summaries.get(key);
            if (cached != null && cached.from == range[0].getTime()
                    && (type != ActivitySummaryType.CUSTOM || cached.to == range[1].getTime())) {
                summary = cached.summary;
            } else {
                summary = ActivitySummary.fromWorkouts(workoutsInRange(range[0], range[1]));
            }
        } finally {
            lock.unlock();
        }

        if (allowServerQuery) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivitySummary fetched = weblockerGetActivitySummary(range[0], range[1]);
                        if (fetched == null) {
                            throw new IllegalStateException("empty summary response");
                        }
                        lock.lock();
                        try {
                            CachedSummary entry = new CachedSummary();
                            entry.from = range[0].getTime();
                            entry.to = range[1].getTime();
                            entry.summary = fetched;
                            cache.summaries.put(key, entry);
                            _saveArchive();
                        } finally {
                            lock.unlock();
                        }
                        if (listener != null) {
                            listener.onComplete(fetched);
                        }
                    } catch (Exception e) {
                        DebugLog.e(TAG, "summary request failed: " + e);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
            });
        }
        return summary;
    }

    /**
     * Deletes the archive and forgets every stored summary, so they are built or fetched again.
     */
    public void clear() {
        lock.lock();
        try {
            FileUtil.deleteFile(context, cacheName);
            cache = new ActivitySummaryListCache();
            _saveArchive();
        } finally {
            lock.unlock();
        }
    }

    /**
     * From and to of a timeframe: month and year start at midnight on their first day, all time
     * at the epoch, and all of them end now.
     */
    static Date[] dateRange(ActivitySummaryType type, Date customStart, Date customEnd) {
        Calendar now = Calendar.getInstance();
        switch (type) {
            case THIS_MONTH:
                return new Date[]{new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0).getTime(), now.getTime()};
            case THIS_YEAR:
                return new Date[]{new GregorianCalendar(now.get(Calendar.YEAR), 0, 1, 0, 0, 0).getTime(), now.getTime()};
            case ALL_TIME:
                return new Date[]{new Date(0), now.getTime()};
            default:
                return new Date[]{customStart, customEnd};
        }
    }

    private List<WorkoutSummary> workoutsInRange(Date from, Date to) {
        List<WorkoutSummary> found = new ArrayList<>();
        for (WorkoutSummary workout : WorkoutHistory.getInstance(context).getAllWorkouts()) {
            if (workout.startTime != null && !workout.startTime.before(from) && !workout.startTime.after(to)) {
                found.add(workout);
            }
        }
        return found;
    }

    private void loadArchive() {
        cache = (ActivitySummaryListCache) CacheHandler.unarchive(context, new ActivitySummaryListCache());
        if (cache == null || cache.summaries == null) {
            cache = new ActivitySummaryListCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(context, cache);
    }

    private static class CachedSummary {
        long from;
        long to;
        ActivitySummary summary;
    }

    private static class ActivitySummaryListCache implements CacheHandler.GsonCache {
        Map<String, CachedSummary> summaries = new HashMap<>();

        @Override
        public Type getType() {
            return new TypeToken<ActivitySummaryListCache>() {
            }.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }

    /**
     * weblocker activity summary request
     */
    private static ActivitySummary weblockerGetActivitySummary(Date from, Date to) throws Exception {
        ActivitySummaryRequest request = new ActivitySummaryRequest(from, to);
        return ((WeblockerResponse<ActivitySummary>) Weblocker.api().getActivitySummary(request).execute().body()).extract();
    }

    private static class ActivitySummaryRequest extends WeblockerRequest {

        private static final String DATE_FROM = "dateFrom";
        private static final String DATE_TO = "dateTo";

        ActivitySummaryRequest(Date dateFrom, Date dateTo) {
            params.put(DATE_FROM, dateFrom);
            params.put(DATE_TO, dateTo);
        }
    }
}
