/*
 * Decides whether a health entry's step count should become a system notification, posts it, and
 * records every attempt in per-day histories that persist as a JSON cache. A lazily created
 * singleton loads that cache, then drops any of today's history maps whose list is empty. Step
 * notifications must pass, in order, gates for zero steps, repeated steps, the daily cap, the
 * minimum interval, the local hour window and message generation; a failed gate logs the reason
 * and stores the entry in the unscheduled history with that reason as its message. Daily summaries
 * for yesterday's entry pass only the zero-step and message gates and go into their own history.
 * Every processing path ends by writing the cache to disk.
 */
package com.elvalio.app.model.health;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.elvalio.app.R;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.cache.CacheHandler;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HealthNotificationManager {

    private static final String TAG = "HealthNotificationManager";

    /**
     * Used both as the cache name reported to CacheHandler and as the file that clear() deletes.
     */
    private static final String cacheName = "fd_healthNotificationManager.json";
    private static HealthNotificationManager instance;

    /**
     * The cap is checked against the size of today's scheduled list only, so summaries and
     * rejected entries never count toward it.
     */
    private static final int kMaxNotificationsPerDay = 4;
    /**
     * Compared in seconds as 3 * 60 * 60 = 10800, and the check uses <=, so a gap of exactly 10800
     * seconds is still rejected.
     */
    private static final int kMinTimeIntervalBetweenNotificationsInHours = 3;
    /**
     * These three flags are false, so the zero-step, repeated-step and 7-to-22 hour checks in
     * _processHealthNotification always run.
     */
    private static final boolean kDuplicateStepValueInNotificationAllowed = false;
    private static final boolean kShowNotificationIfStepsValueIsZero = false;
    private static final boolean kShowNotificationsAllTimesOfDay = false;
    /**
     * Keys are local calendar days with zero-padded month and day, so all entries made on the same
     * local date share one list in each history map.
     */
    private static final String kNotificationHistoryKeyDateFormat = "MM-dd-yyyy";

    private HealthNotificationManagerCache cache;

    /**
     * Guards writes to the cache maps and the archive; methods prefixed with an underscore do not
     * take it themselves.
     */
    private Lock lock = new ReentrantLock();

    /**
     * One formatter built with the default time zone produces every history key, so keys follow
     * the device's local date.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat(kNotificationHistoryKeyDateFormat, Locale.US);

    /**
     * loadArchive must run before clearNotificationHistory, because the latter reads the cache
     * maps; loadArchive guarantees cache is non-null.
     */
    public static synchronized HealthNotificationManager getInstance() {
        if (instance == null) {
            instance = new HealthNotificationManager();
            instance.loadArchive();
            instance.clearNotificationHistory();
        }
        return instance;
    }

    private HealthNotificationManager() {}

    /**
     * processingFinished calls this at the end of every processing path, so each decision, posted
     * or rejected, reaches disk.
     */
    public void save() {
        lock.lock();
        _saveArchive();
        lock.unlock();
    }

    // resets each history map whose entry for today exists but is empty
    private void clearNotificationHistory() {
        Date today = new Date();
        List<HealthNotification> notificationsToday = notificationsForDay(today);
        if (notificationsToday != null && notificationsToday.size() == 0) {
            cache.scheduledNotificationHistory = new HashMap<>();
        }
        List<HealthNotification> unscheduledNotificationsToday = unscheduledNotificationsForDay(today);
        if (unscheduledNotificationsToday != null && unscheduledNotificationsToday.size() == 0) {
            cache.unscheduledNotificationHistory = new HashMap<>();
        }
        List<HealthNotification> summaryNotificationsToday = summariesForDay(today);
        if (summaryNotificationsToday != null && summaryNotificationsToday.size() == 0) {
            cache.summaryNotificationHistory = new HashMap<>();
        }
    }

    /**
     * After the delete, _resetArchive writes a fresh default cache, so the file exists again with
     * setting Off and empty histories.
     */
    public void clear() {
        lock.lock();
        FileUtil.deleteFile(ElvalioApplication.get(), cacheName);
        _resetArchive();
        lock.unlock();
    }

    public HealthNotificationSetting getNotificationSetting() {
        return cache.notificationSetting;
    }

    /**
     * The string must match a constant name exactly, for example "Summary"; an unknown name is
     * logged and leaves the stored setting unchanged.
     */
    public void setNotificationSetting(String notificationSettingStr) {
        HealthNotificationSetting notificationSetting;
        try {
            notificationSetting = HealthNotificationSetting.valueOf(notificationSettingStr);
        } catch (IllegalArgumentException e) {
            DebugLog.e(TAG, "setNotificationSetting(): illegal argument: " + notificationSettingStr);
            return;
        }
        lock.lock();
        cache.notificationSetting = notificationSetting;
        _saveArchive();
        lock.unlock();
    }

    /**
     * Only the All setting produces step notifications; Summary and Off skip them entirely.
     */
    public static void processHealthNotification(HealthEntry healthEntry) {
        if (getInstance().getNotificationSetting() == HealthNotificationSetting.All) {
            getInstance()._processHealthNotification(healthEntry);
        }
    }

    /**
     * The entry's measures must hold a "steps" value that parses as an int, otherwise
     * Integer.parseInt throws before any gate runs.
     */
    private void _processHealthNotification(HealthEntry healthEntry) {
        Date now = new Date();
        Map<String, String> measures = healthEntry.getMeasures();
        int stepsValue = Integer.parseInt(measures.get("steps"));
        // With no previous measures the comparison value is 0; summaries set
        // lastNotificationMeasures to null, so after a summary the next step entry is compared
        // against 0, a value the zero-step gate already rejects.
        int lastStepsValue = cache.lastNotificationMeasures != null ? Integer.parseInt(cache.lastNotificationMeasures.get("steps")) : 0;

        if (!kShowNotificationIfStepsValueIsZero && stepsValue == 0) {
            String logMessage = String.format("processHealthNotification: failed: %s", "steps value is zero");
            DebugLog.e(TAG, logMessage);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "steps value is zero", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // Example: if the last posted notification had steps "4200" and this entry also has 4200,
        // it is rejected.
        if (!kDuplicateStepValueInNotificationAllowed && stepsValue == lastStepsValue) {
            String logMessage = String.format("processHealthNotification: failed: %s", "steps value is same is last notification");
            DebugLog.e(TAG, logMessage);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "steps value is same is last notification", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // A null list means nothing was posted today, which passes the cap.
        List<HealthNotification> todaysHealthNotifications = notificationsForDay(now);
        if (todaysHealthNotifications != null && todaysHealthNotifications.size() >= kMaxNotificationsPerDay) {
            String message = String.format(Locale.US, "already scheduled maximum number of notifications (%d) for today", kMaxNotificationsPerDay);
            DebugLog.e(TAG, "processHealthNotification: failed: %s", message);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), message, measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // lastNotificationDate is set by both step and summary notifications, so a posted summary
        // also starts the three-hour wait.
        if (cache.lastNotificationDate != null) {
            // Example: last notification at 10:00 and now 12:59 gives 10740 seconds, which is
            // rejected; at 13:01 it is 10860 and passes.
            long timeIntervalSinceLastNotificationInSeconds = (System.currentTimeMillis() - cache.lastNotificationDate.getTime()) / 1000; // convert from milliseconds to seconds
            if (timeIntervalSinceLastNotificationInSeconds <= kMinTimeIntervalBetweenNotificationsInHours * 60 * 60) {
                String message = String.format(Locale.US, "minimum time interval of %d hours has not passed", kMinTimeIntervalBetweenNotificationsInHours);
                String logMessage = String.format("processHealthNotification: failed: %s", message);
                DebugLog.e(TAG,  logMessage);
                HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), message, measures);
                addUnscheduledNotification(notification);
                processingFinished();
                return;
            }
        }

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(now);
        int currentLocalHour = calendar.get(Calendar.HOUR_OF_DAY); // between 0 and 23
        // Allowed hours are 7 through 22, i.e. 07:00 to 22:59; at 23:15 the hour is 23 and the
        // entry is rejected.
        if (!kShowNotificationsAllTimesOfDay && (currentLocalHour < 7 || currentLocalHour > 22)) {
            String logMessage = String.format("processHealthNotification: failed: %s", "current local time is not within 7am - 10pm range");
            DebugLog.e(TAG, logMessage);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "current local time is not within 7am - 10pm range", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        DebugLog.i(TAG, "local time is within range of 7am - 10pm");

        // A null message is treated as a failure and recorded like the other rejections.
        String message = HealthNotification.getHealthMessage(now, measures);
        if (message == null) {
            String logMessage = String.format("processHealthNotification: failed: %s", "error generating health message for notification");
            DebugLog.e(TAG, logMessage);
            HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "error generating health message for notification", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        // The notification is posted and recorded under its own timestamp, so it counts toward
        // today's cap before lastNotificationDate and lastNotificationMeasures are updated and the
        // cache is saved.
        HealthNotification notification = new HealthNotification(healthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), message, measures);
        scheduleNotification(notification);
        addScheduledNotification(notification);
        cache.lastNotificationDate = now;
        cache.lastNotificationMeasures = measures;

        processingFinished();
    }

    /**
     * Returns true when today's summary list is missing or empty; failed summaries go to the
     * unscheduled history instead, so a failed attempt leaves this true.
     */
    static boolean shouldScheduleSummary() {
        Date today = new Date();
        List<HealthNotification> summariesToday = getInstance().summariesForDay(today);
        return summariesToday == null || summariesToday.size() == 0;
    }

    /**
     * Summaries run under both the Summary and All settings, and only Off suppresses them.
     */
    static void processSummaryNotification(HealthEntry yesterdayHealthEntry) {
        if (getInstance().getNotificationSetting() != HealthNotificationSetting.Off) {
            getInstance()._processSummaryNotification(yesterdayHealthEntry);
        }
    }

    /**
     * Unlike step notifications, summaries skip the daily cap, the minimum interval and the hour
     * window; failures are logged at info level.
     */
    private void _processSummaryNotification(HealthEntry yesterdayHealthEntry) {
        Date now = new Date();
        Map<String, String> measures = yesterdayHealthEntry.getMeasures();
        int stepsYesterday = Integer.parseInt(measures.get("steps"));

        if (stepsYesterday == 0) {
            String logMessage = String.format("processSummaryNotification: failed: %s", "daily summary: no steps for yesterday");
            DebugLog.i(TAG, logMessage);
            HealthNotification notification = new HealthNotification(yesterdayHealthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "daily summary: no steps for yesterday", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        String message = HealthNotification.getSummaryMessage(now, measures);
        if (message == null) {
            String logMessage = String.format("processSummaryNotification: failed: %s", "daily summary: error generating summary message for notification");
            DebugLog.i(TAG, logMessage);
            HealthNotification notification = new HealthNotification(yesterdayHealthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), "daily summary: error generating summary message for notification", measures);
            addUnscheduledNotification(notification);
            processingFinished();
            return;
        }

        HealthNotification notification = new HealthNotification(yesterdayHealthEntry.getId(), now, TimeZone.getDefault().getDisplayName(), message, measures);
        scheduleNotification(notification);
        addSummaryNotification(notification);
        cache.lastNotificationDate = now;
        // Clearing the measures makes the next step notification compare against 0 instead of
        // yesterday's total.
        cache.lastNotificationMeasures = null;

        processingFinished();
    }

    private void processingFinished() {
        save();
    }

    /**
     * Builds and posts one notification whose title is "Daily Activity" and whose collapsed and
     * expanded text are the notification's message.
     */
    private void scheduleNotification(HealthNotification notification) {
        String logMessage = String.format("scheduling notification with message: %s", notification.message);
        DebugLog.i(TAG, logMessage);

        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Below Android O channels do not exist, so the builder gets an empty channel id.
        String channel_id = "";
        // The channel is created on every call under the app name as its id; Android keeps an
        // existing channel's user-changed settings when the same id is created again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel_id = AppBuild.getAppName();
            String channel_name = "Daily Activity";
            int channel_importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channel_id, channel_name, channel_importance);
            mChannel.setShowBadge(false);
            // On Android O and later the channel's sound setting replaces the builder's setSound,
            // so this channel plays no sound there.
            mChannel.setSound(null,null);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(mChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ElvalioApplication.get(), channel_id)
                .setContentTitle("Daily Activity")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message))
                .setContentText(notification.message)
                .setSound(alarmUri)
                .setAutoCancel(true)
        ;
        // From Lollipop on, a separate status icon is used together with a green accent color and
        // the app icon as the large image; older versions use the app icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.elvalio_stat_name);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(ElvalioApplication.get().getResources(), R.drawable.elvalio_appicon));
            notificationBuilder.setColor(ElvalioApplication.get().getResources().getColor(R.color.elvalio_green));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.elvalio_appicon);
        }

        // intent to open app when notification is clicked
        Intent resultIntent = new Intent(ElvalioApplication.get(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ElvalioApplication.get());

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated rather than duplicated.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) ElvalioApplication.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every post uses notification id 0, so a new notification replaces any earlier one that
        // is still shown.
        if (notificationManager != null) {
            (notificationManager).notify(0, notificationBuilder.build());
        }
    }

    private String notificationHistoryKeyForDay(Date date) {
        return dateFormatter.format(date);
    }

    /**
     * Returns null, not an empty list, when the day has no entry, and every caller checks for null
     * first.
     */
    private List<HealthNotification> notificationsForDay(Date date) {
        String key = notificationHistoryKeyForDay(date);
        List<HealthNotification> healthNotifications = cache.scheduledNotificationHistory.get(key);
        return healthNotifications;
    }

    private List<HealthNotification> unscheduledNotificationsForDay(Date date) {
        String key = notificationHistoryKeyForDay(date);
        List<HealthNotification> healthNotifications = cache.unscheduledNotificationHistory.get(key);
        return healthNotifications;
    }

    private List<HealthNotification> summariesForDay(Date date) {
        String key = notificationHistoryKeyForDay(date);
        List<HealthNotification> healthNotifications = cache.summaryNotificationHistory.get(key);
        return healthNotifications;
    }

    /**
     * Looks only at the scheduled list keyed by the given date's own day, keeping entries whose
     * timestamp is strictly later than that date.
     */
    private List<HealthNotification> notificationsSinceDate(Date date) {
        List<HealthNotification> allNotifications = notificationsForDay(date);
        List<HealthNotification> recentNotifications = new ArrayList<>();
        for (HealthNotification notification : allNotifications) {
            if (notification.timestamp.after(date)) {
                recentNotifications.add(notification);
            }
        }
        return recentNotifications;
    }

    /**
     * Lists are created on first use for a day and put back into the map, which is needed when the
     * list is new.
     */
    private void addScheduledNotification(HealthNotification notification) {
        lock.lock();
        String key = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> notifications = cache.scheduledNotificationHistory.get(key);
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.add(notification);
        cache.scheduledNotificationHistory.put(key, notifications);
        lock.unlock();
    }

    /**
     * Same get-or-create pattern as addScheduledNotification, applied to rejected entries and
     * keyed by their timestamp.
     */
    private void addUnscheduledNotification(HealthNotification notification) {
        lock.lock();
        String key = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> notifications = cache.unscheduledNotificationHistory.get(key);
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.add(notification);
        cache.unscheduledNotificationHistory.put(key, notifications);
        lock.unlock();
    }

    /**
     * Same pattern for posted summaries; shouldScheduleSummary reads this map to decide whether a
     * summary is still due.
     */
    private void addSummaryNotification(HealthNotification notification) {
        lock.lock();
        String key = notificationHistoryKeyForDay(notification.timestamp);
        List<HealthNotification> notifications = cache.summaryNotificationHistory.get(key);
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        notifications.add(notification);
        cache.summaryNotificationHistory.put(key, notifications);
        lock.unlock();
    }

/*  Archiving  */

    public enum HealthNotificationSetting {Off, Summary, All}

    /**
     * Holds all persisted state; new instances start with setting Off, no last notification and
     * empty history maps, which loadArchive and _resetArchive both rely on.
     */
    private class HealthNotificationManagerCache implements CacheHandler.GsonCache {
        HealthNotificationSetting notificationSetting = HealthNotificationSetting.Off;
        Date lastNotificationDate = null;
        Map<String, String> lastNotificationMeasures = null;
        Map<String, List<HealthNotification>> scheduledNotificationHistory = new HashMap<>();
        Map<String, List<HealthNotification>> unscheduledNotificationHistory = new HashMap<>();
        Map<String, List<HealthNotification>> summaryNotificationHistory = new HashMap<>();

        @Override
        public Type getType() {
            // The anonymous TypeToken supplies the full generic type of this class for Gson.
            return new TypeToken<HealthNotificationManagerCache>(){}.getType();
        }

        @Override
        public String getName() {
            return cacheName;
        }

    }

    /**
     * A fresh default cache is passed to CacheHandler.unarchive, and a null result falls back to
     * defaults, so cache is never null afterwards.
     */
    private void loadArchive() {
        cache = (HealthNotificationManagerCache) CacheHandler.unarchive(ElvalioApplication.get(), new HealthNotificationManagerCache());
        if (cache == null) {
            cache = new HealthNotificationManagerCache();
        }
    }

    private void _saveArchive() {
        CacheHandler.archive(ElvalioApplication.get(), cache);
    }

    /**
     * Takes no lock itself; clear() holds the lock while calling it.
     */
    private void _resetArchive() {
        cache = new HealthNotificationManagerCache();
        _saveArchive();
    }

}
