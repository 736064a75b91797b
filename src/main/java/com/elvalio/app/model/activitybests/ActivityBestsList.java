package com.elvalio.app.model.activitybests;

import android.content.Context;
import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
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
 * Process-wide holder of the personal bests, one set per timeframe, as the server's
 * workout/my_best computes them. They are kept in memory and archived to
 * fd_activityBestsList.json, and a new workout is compared against them to find the bests it sets.
 */
public class ActivityBestsList {

    private static final String TAG = "ActivityBestsList";
    private static final String cacheName = "fd_activityBestsList.json";

    private static ActivityBestsList instance;

    private Context context;
    private ActivityBestsListCache cache;
    /**
     * Guards replacing the cache together with writing or deleting its archive file.
     */
    private Lock lock = new ReentrantLock();

    public enum ActivityBestsType {
        THIS_MONTH,
        THIS_YEAR,
        ALL_TIME,
        CUSTOM
    }

    public interface ActivityBestsListener {
        void onComplete(ActivityBests bests);
        void onError();
    }

    public static synchronized ActivityBestsList getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityBestsList(context);
            instance.loadArchive();
        }
        return instance;
    }

    private ActivityBestsList(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the stored bests of the timeframe, or null when there are none. When there are none,
     * or forceRefresh is set, the server is asked, and the listener gets its answer, or the error,
     * on a worker thread. Stored bests are used only while their timeframe starts on the same day
     * (a new month starts afresh), and a custom one only for the same dates.
     */
    public ActivityBests getBests(ActivityBestsType type, Date customStart, Date customEnd, final ActivityBestsListener listener, boolean forceRefresh) {
        final Date[] range = dateRange(type, customStart, customEnd);
        final String key = type.name();

        ActivityBests bests = cachedBests(type, range);
        if (bests == null || forceRefresh) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActivityBests fetched = weblockerGetActivityBests(range[0], range[1]);
                        if (fetched == null) {
                            throw new IllegalStateException("empty bests response");
                        }
                        lock.lock();
                        try {
                            CachedBests entry = new CachedBests();
                            entry.from = range[0].getTime();
                            entry.to = range[1].getTime();
                            entry.bests = fetched;
                            cache.bests.put(key, entry);
                            _saveArchive();
                        } finally {
                            lock.unlock();
                        }
                        if (listener != null) {
                            listener.onComplete(fetched);
                        }
                    } catch (Exception e) {
                        DebugLog.e(TAG, "bests request failed: " + e);
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
            });
        }
        return bests;
    }

    /**
     * The bests that the local workout with this id beats among the stored bests of the
     * timeframe; none when no bests are stored for it.
     */
    public List<ActivityBests.Achievement> evaluateAchievementsForWorkout(String workoutId, ActivityBestsType type) {
        ActivityBests bests = cachedBests(type, dateRange(type, null, null));
        if (bests == null) {
            return new ArrayList<>();
        }
        return bests.evaluateAchievementsForWorkout(context, workoutId);
    }

    /**
     * Deletes the archive and forgets every stored set, so they are fetched again.
     */
    public void clear() {
        lock.lock();
        try {
            FileUtil.deleteFile(context, cacheName);
            cache = new ActivityBestsListCache();
            _saveArchive();
        } finally {
            lock.unlock();
        }
    }

    private ActivityBests cachedBests(ActivityBestsType type, Date[] range) {
        lock.lock();
        try {
            CachedBests cached = cache.bests.get(type.name());
            if (cached != null && range[0] != null && cached.from == range[0].getTime()
                    && (type != ActivityBestsType.CUSTOM || (range[1] != null && cached.to == range[1].getTime()))) {
                return cached.bests;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * From and to of a timeframe: month and year start at midnight on their first day, all time
     * at the epoch, and all of them end now.
     */
    private static Date[] dateRange(ActivityBestsType type, Date customStart, Date customEnd) {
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

    private void loadArchive() {
        cache = (ActivityBestsListCache) CacheHandler.unarchive(context, new ActivityBestsListCache());
        if (cache == null || cache.bests == null) {
            cache = new ActivityBestsListCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(context, cache);
    }

    private static class CachedBests {
        long from;
        long to;
        ActivityBests bests;
    }

    private static class ActivityBestsListCache implements CacheHandler.GsonCache {
        Map<String, CachedBests> bests = new HashMap<>();

        @Override
        public Type getType() {
            return new TypeToken<ActivityBestsListCache>() {
            }.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }
    }

    /**
     * weblocker my best request
     */
    private static ActivityBests weblockerGetActivityBests(Date from, Date to) throws Exception {
        ActivityBestsRequest request = new ActivityBestsRequest(from, to);
        return ((WeblockerResponse<ActivityBests>) Weblocker.api().getActivityBests(request).execute().body()).extract();
    }

    private static class ActivityBestsRequest extends WeblockerRequest {

        private static final String DATE_FROM = "dateFrom";
        private static final String DATE_TO = "dateTo";

        ActivityBestsRequest(Date dateFrom, Date dateTo) {
            params.put(DATE_FROM, dateFrom);
            params.put(DATE_TO, dateTo);
        }
    }
}
