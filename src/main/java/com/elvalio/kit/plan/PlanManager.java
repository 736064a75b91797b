/*
 * Keeps the account's plans, each plan's day-indexed item references and its default activities in
 * one archive object saved as JSON, and rebuilds that archive from a server sync. Most accessors
 * take planLock, search archive.plans for the plan whose id equals archive.defaultPlanId, and
 * return a copy or a derived value such as a week number or whether the plan has ended. Day
 * queries turn a 1-based week and day into the zero-based key (week-1)*7+(day-1), look it up in
 * planIdToPlanItemRefsForDay, and load activity items from per-item files. The inner sync class
 * builds the request; its response handler clears this manager and the routine and story managers,
 * re-adds every record, and then restores the previous default plan. A Handler repeats every 24
 * hours to queue a sync, and the time of the last attempt is kept in shared preferences.
 */
package com.elvalio.kit.plan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.datamodel.DataModelBroadcaster;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.routines.RoutineManager;
import com.elvalio.kit.stories.StoryForm;
import com.elvalio.kit.stories.StoryManager;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.weblocker.JSONSync;
import com.elvalio.kit.weblocker.SyncQueue;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds ActivityPlanItems. Also manages plan sync operation.
 */
public class PlanManager implements DataModelBroadcaster {
    /** Broadcast notification for some types of progress synchronizing a plan */
    public static final String DataModel_PlanSyncConnectedToServer = "plan-sync-progress";
    /** Broadcast notification for error while synchronizing a plan */
    public static final String DataModel_PlanSyncError =             "plan-sync-error";
    /** Broadcast notification when synchronizing a plan is complete */
    public static final String DataModel_PlanSyncEnded =             "plan-sync-ended";
    /** Broadcast notification when synchronizing a plan starts */
    public static final String DataModel_PlanSyncStarted =           "plan-sync-started";
    /**
     * Broadcast when a get response carries an empty records array; nothing is cleared in that
     * case.
     */
    public static final String DataModel_PlanEmptyNotification =           "plan-empty-notification";
    /** How often a SyncPlanOperation is scheduled (86400 seconds) */
    private final static int scheduleSyncSeconds = 60 * 60 * 24;
    /** Log tag */
    private final static String TAG = "PlanManager";
    /** Shared Preferences key to hold the date of the last sync attempt */
    private final static String LastScheduledSyncAttemptKey =             "last_sync_attempt";

    /**
     * Static flag that responseFromGet sets to true while it rebuilds all plans and sets back to
     * false at the end, so isSyncing() can be read without an instance.
     */
    private static Boolean isSyncing = false;

    /**
     * JSON keys read from each server plan record and its plan item entries; WLitemId reads
     * "item_path", which becomes both a reference's referenceId and the id used to name activity
     * item files.
     */
    private final static String WLplanItemList =       "plan_item_list";
    private final static String WLitemType =           "item_type";
    private final static String WLitemSchedules =      "item_schedule";
    private final static String WLitemId =             "item_path";
    private final static String WLitemName =           "item_name";
    private final static String WLitemContent =        "item_content";
    private final static String WLisDeleted =          "is_deleted";

    /**
     * Values of item_type that responseFromGet dispatches on; the story and activity values are
     * also matched when reading references back out of the day map.
     */
    private final static String WLstoryPlanItemType =                     "story";
    private final static String WLactivityPlanItemType =                  "activity";
    private final static String WLroutinephasePlanItemType =              "routinephase";
    private final static String WLnotificationPlanItemType =              "notification";
    private final static String WLdefaultActivityPlanItemType =           "default_activity";
    private final static String WLassetPlanItemType =                     "asset";

    /**
     * Created by syncOnStartup; the runnable reposts itself through this field so the daily sync
     * keeps repeating.
     */
    private static Handler timer;

    /**
     * Lazily created singleton; the static MIMPlanManager helpers read this field directly and
     * never create it, so getInstance must have run before they are used.
     */
    public static PlanManager instance = null;

    /**
     * Replaced wholesale by clear, loadArchive and _resetArchive; accessors read and change its
     * contents while holding planLock.
     */
    PlanManagerArchive archive;
    /**
     * Reentrant, which clear depends on: it holds the lock while resetLastSyncDate reaches
     * PlanManagerSync.setLastSyncDate, which locks again on the same thread.
     */
    private Lock planLock;
    /**
     * Static so the static MIMPlanManager helpers and the inner classes can reach files,
     * preferences and other managers.
     */
    private static Context context;

    // For clearing plan
    private String planIdBeforeClear = null;
    /**
     * When true, hasPlanEnded returns false whatever the dates are; it is a static field, so it is
     * not saved in the archive.
     */
    private static boolean s_overrideHasPlanEnded = false;

    /**
     * Preferences file holding only the end-of-plan viewed flags, separate from plan_sync_prefs,
     * which holds sync timing.
     */
    private final static String PLAN_PREFS_NAME = "planPreferencesFileName";
    private SharedPreferences planPreferences;

    // archive info
    private final static String PlanPrefs = "plan_sync_prefs";
    /**
     * API path passed to DeviceConfig.getWeblockerAPI to build the URL for the plan get request.
     */
    private static final String PLAN_GET = "plan/list_all_for_account";
    /**
     * File the archive is written to and read from; FileUtil gets it through
     * PlanManagerArchive.getArchiveFileName.
     */
    private final static String archiveFileName = "itmp_PlanManager.json";
    /**
     * Gson type token that FileUtil gets through PlanManagerArchive.getType, so the saved JSON
     * deserializes back into a PlanManagerArchive.
     */
    private final static Type archiveType = new TypeToken<PlanManagerArchive>(){}.getType();

    /**
     * Only getInstance calls this. It keeps the application context rather than the argument, so
     * the static field never holds the caller's own context. The empty archive set here is
     * replaced by loadArchive right after construction.
     */
    private PlanManager(Context context) {
        PlanManager.context = context.getApplicationContext();
        planLock = new ReentrantLock();
        archive = new PlanManagerArchive();

        planPreferences = PlanManager.context.getSharedPreferences(PLAN_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so two threads cannot both see null and build two managers;
     * loadArchive then swaps in the persisted archive before the instance is returned.
     */
    public static synchronized PlanManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlanManager(context);
            instance.loadArchive();
        }

        return instance;
    }

    /**
     * Returns the static flag that responseFromGet raises around its full reload.
     */
    public static Boolean isSyncing()
    {
        return isSyncing;
    }

    /**
     * Holds planLock for the whole reset. It remembers the current default plan id in
     * planIdBeforeClear so a later sync can restore it. It writes that field only when an id is
     * set, so a cached id survives a clear of an already empty archive.
     */
    public void clear() {
        planLock.lock();
        // Cache the plan ID in case we're reloading the plans
        if (archive.defaultPlanId != null)
            planIdBeforeClear = archive.defaultPlanId;

        // Erase plan item JSON
        FileUtil.deleteFile(context, archiveFileName);

        // Deleting the file is followed by saving a fresh empty archive, so the file on disk
        // exists again but holds no plans.
        _resetArchive();
        // Setting the last sync date back to the epoch makes the next get response treat every
        // record timestamp as new, so every plan is reloaded.
        resetLastSyncDate();

        planLock.unlock();
    }

    /**
     * Delegates to a new PlanManagerSync, which reads last_sync_date from plan_sync_prefs and
     * falls back to the epoch when the key is missing.
     */
    public Date getLastSyncDate()
    {
        return PlanManager.getSyncingInstance(context).getLastSyncDate();
    }

    public void resetLastSyncDate()
    {
        // The epoch date is parsed here and then formatted again by setLastSyncDate with
        // DateUtil.formatDate before it is stored.
        PlanManager.getSyncingInstance(context)
                .setLastSyncDate(DateUtil.dateFromString("1970-01-01T00:00:00",
                                                         "yyyy-MM-dd'T'HH:mm:ss"));
    }

    /**
     * Caller must hold planLock; clear is the caller here and holds it.
     */
    private void _resetArchive() {
        archive = new PlanManagerArchive();
        _saveArchive();
    }

    private void loadArchive() {
        // The blank archive passed in only supplies the file name and Gson type through
        // GsonArchiveObject; a null result, for example on first run, falls back to an empty
        // archive.
        archive = (PlanManagerArchive) FileUtil.unarchiveObjectFromFile(context, new PlanManagerArchive());

        if (archive == null) {
            archive = new PlanManagerArchive();
        }
    }

    private void _saveArchive() {
        FileUtil.archiveObjectToFile(context, archive);
    }

    /**
     * Returns the second '|'-separated part of the default plan's group id: "a|b|c" gives "b", a
     * group id with no '|' gives "", and no default plan or no matching plan gives null.
     */
    public String groupIdForPlan() {
        planLock.lock();
        String program = null;

        if (archive.defaultPlanId != null) {
            for (Plan plan : archive.plans) {
                String planId = plan.getId();
                if (planId != null && planId.equals(archive.defaultPlanId)) {
                    String[] splits = plan.getGroupId().split("\\|");
                    if (splits.length > 1) {
                        program = splits[1];
                    } else {
                        program = "";
                    }

                    break;
                }
            }
        }

        planLock.unlock();

        return program;
    }

    /**
     * A null group id means no default plan was found, so no URL is built; an empty group id still
     * produces a URL with an empty path segment.
     */
    public String getTeamUrlString() {
        String groupId = this.groupIdForPlan();
        if (groupId == null) {
            return null;
        }
        String path = "moms/m.team/" + groupId + "?" +
                      "hidenav=true&layout=SINGLE_COLUMN&filter=client&device_id=" +
                      ElvalioAccount.getInstance(context).getDeviceId();
        // DeviceConfig turns the relative path, which carries the device id as a query parameter,
        // into a full URL string.
        String urlString = DeviceConfig.getInstance(context).getURLStringWithPath(path);
        DebugLog.d(TAG, "Team URL:" + urlString);

        return urlString;
    }

    /**
     * Unlike the team URL, this one depends only on the device id and not on any plan state.
     */
    public String getRitualsUrlString() {
        String path = "moms/m.rituals?" +
                "device_id=" + ElvalioAccount.getInstance(context).getDeviceId();
        String urlString = DeviceConfig.getInstance(context).getURLStringWithPath(path);
        DebugLog.d(TAG, "Rituals URL:" + urlString);

        return urlString;
    }

    /** Queue a plan sync operation if the last attempt was 24 hours or more ago, and schedule a
     * recurring daily sync using a Handler.
     *
     * The last sync attempt date is persisted in SharedPreferences between application starts. */
    public void syncOnStartup() {

        // Load preferences
        SharedPreferences prefs = context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE);

        // Find the last sync attempt, or use 1970 if none (some date very long ago)
        String lastSyncAttemptString = prefs.getString(LastScheduledSyncAttemptKey, "1970-01-01T00:00:00");
        // The fallback string parses to the epoch, so on a first run the elapsed time always
        // exceeds 24 hours and a sync is queued at once.
        Date lastSyncAttemptDate = DateUtil.dateFromString(lastSyncAttemptString, "yyyy-MM-dd'T'HH:mm:ss");

        long delay;
        Date now = new Date();
        // Example: last attempt 30 hours ago gives 108,000,000 ms, which is at least 86,400,000,
        // so a sync is queued now and the timer waits a full day; 10 hours ago gives a delay of 14
        // hours with no sync queued now.
        long msDelta = now.getTime() - lastSyncAttemptDate.getTime();
        // 86,400 * 1000 = 86,400,000 fits in an int, so the int multiply cannot overflow before
        // the result is widened to long.
        long msToSync = scheduleSyncSeconds * 1000;
        if (msDelta >= msToSync) {
            DebugLog.i(TAG, "Adding a scheduled plan sync operation to the queue", "Sync");
            // addIfNotInQueue keeps repeated startups or timer firings from stacking duplicate
            // plan sync operations.
            SyncQueue.addIfNotInQueue( new PlanSyncOperation(),
                                      context );
            // The attempt time is recorded when the operation is queued, not when it finishes;
            // commit writes it synchronously.
            prefs.edit().putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(now)).commit();
            delay = msToSync;
        } else {
            delay = msToSync - msDelta;
        }

        // Recurring daily schedule
        timer = new Handler();
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.i(TAG, "Adding a scheduled plan sync operation to the queue", "Sync");
                SyncQueue.addIfNotInQueue( new PlanSyncOperation(),
                        context );
                Date date = new Date();
                context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE)
                        .edit()
                        .putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(date))
                        .commit();
                // After the first firing, which may use a shorter delay, the runnable reposts
                // itself at a fixed 24-hour interval.
                timer.postDelayed(this, 1000 * scheduleSyncSeconds); // every 24 hours

            }
        }, delay);
    }

    /** Set the last sync attempt to now */
    public void resetLastSyncAttemptDate() {
        // Stamping now as the last attempt means the next syncOnStartup waits a full 24 hours
        // before queuing a scheduled sync.
        Date now = new Date();
        context.getSharedPreferences(PlanPrefs, Context.MODE_PRIVATE)
                .edit()
                .putString(LastScheduledSyncAttemptKey, DateUtil.formatDate(now))
                .commit();
    }

    /**
     * Returns a new Date with the same time as the default plan's start date, so callers cannot
     * alter the archived value through it. Returns null, after an error log, when there is no
     * default id, no matching plan or no start date.
     */
    public Date startDate() {
        planLock.lock();

        Date startDate = null;
        if (archive.defaultPlanId != null) {
            for (Plan plan : archive.plans) {
                String planId = plan.getId();
                if (planId != null && planId.equals(archive.defaultPlanId)) {
                    startDate = plan.getStartDate();
                    if (startDate != null) {
                        startDate = new Date(startDate.getTime());
                    }
                    break;
                }
            }
        }

        if (startDate == null) {
            DebugLog.e(TAG, "Could not find start date for default plan");
        }

        planLock.unlock();

        return startDate;
    }

    /**
     * Fixed at Monday; dateForWeekAndDay aligns day 1 with Monday when no plan start date exists.
     */
    public PlanItemSchedule.DayOfWeek startDay() {
        return PlanItemSchedule.DayOfWeek.MON;
    }

    /**
     * The static override flag is written under planLock, the same lock hasPlanEnded holds while
     * it reads the flag.
     */
    public void overrideHasPlanEnded() {
        planLock.lock();
        s_overrideHasPlanEnded = true;
        planLock.unlock();
    }

    public void removeOverrideHasPlanEnded() {
        planLock.lock();
        s_overrideHasPlanEnded = false;
        planLock.unlock();
    }

    /**
     * The end date is start date plus length*7 days, and the plan counts as ended from that day
     * on. Example: length 8 gives 56 days, so the result is true on day 56 after the start and on
     * any later day. Every early return, including the override and each missing-data case,
     * returns false and unlocks first.
     */
    public boolean hasPlanEnded() {
        planLock.lock();

        if (s_overrideHasPlanEnded) {
            planLock.unlock();
            return false;
        }

        if (archive.defaultPlanId == null) {
            planLock.unlock();
            return false;
        }

        Plan defaultPlan = null;
        for (Plan plan : archive.plans) {
            String planId = plan.getId();
            if (planId != null && planId.equals(archive.defaultPlanId)) {
                defaultPlan = plan;
                break;
            }
        }

        if (defaultPlan == null) {
            planLock.unlock();
            return false;
        }

        Date startDate = defaultPlan.getStartDate();
        if (startDate == null) {
            planLock.unlock();
            return false;
        }

        // getLength is in weeks, as currentWeek and the *7 here both treat it.
        int endDays = defaultPlan.getLength() * 7;
        Date endDate = DateUtil.dateByAddingDaysToDate(startDate, endDays);

        boolean hasPlanEnded = false;
        Date now = new Date();

        if ( DateUtil.isSameDay(now, endDate) ||
                DateUtil.isDayAfterOtherDay(now, endDate) ) {

            hasPlanEnded = true;
        }

        planLock.unlock();

        return hasPlanEnded;
    }



    /**
     * The key is the plan id followed by "EndOfPlanViewed"; a null plan id is formatted as the
     * text "null" by String.format.
     */
    public String endOfPlanUserDefaultKey(String planId) {
        return String.format("%sEndOfPlanViewed", planId);
    }

    public void setEndOfPlanViewed(boolean viewed, String planId) {
        String key = endOfPlanUserDefaultKey(planId);
        // commit writes synchronously, so a hasEndOfPlanBeenViewed call right after sees the new
        // value.
        planPreferences.edit().putBoolean(key, viewed).commit();
    }

    public boolean hasEndOfPlanBeenViewed(String planId) {
        String key = endOfPlanUserDefaultKey(planId);
        // Defaults to false for a plan whose flag was never set.
        boolean hasViewed = planPreferences.getBoolean(key, false);
        return hasViewed;
    }

    /**
     * Returns the default plan's length in weeks, or -1 when there is no default id or no matching
     * plan.
     */
    public int lengthForPlan() {
        planLock.lock();
        int length = -1;

        if (archive.defaultPlanId != null) {
            for (Plan plan : archive.plans) {
                String planId = plan.getId();
                if (planId != null && planId.equals(archive.defaultPlanId)) {
                    length = plan.getLength();
                    break;
                }
            }
        }

        planLock.unlock();

        return length;
    }

    /**
     * Gives a 1-based week from whole elapsed days: 0 to 6 days is week 1 and 13 days is week 2.
     * Integer division truncates toward zero, so up to six days before the start also gives week
     * 1. Returns 0 when startDate() finds no start date.
     */
    public int currentWeek() {
        Date startDate = startDate();
        if (startDate == null) {
            return 0;
        }

        Date nowDate = new Date();
        long msDelta = nowDate.getTime() - startDate.getTime();
        long daysSinceStart = msDelta / 1000 / 60 / 60 / 24;
        int week = (int)(daysSinceStart / 7) + 1;

        return week;
    }

    /**
     * week and day are both 1-based, and the date is the start date plus (week-1)*7+(day-1) days;
     * week 2 day 3 is 9 days after the start. With no plan start date, the Monday of the current
     * week is used instead.
     */
    public Date dateForWeekAndDay(int week, int day) {
        Date startDate = startDate();

        if (startDate == null) {
            Calendar startCalendar = Calendar.getInstance();
            int weekday = startCalendar.get(Calendar.DAY_OF_WEEK);

            // Calendar.SUNDAY is 1 and MONDAY is 2, so Sunday steps back 6 days to reach Monday
            // and any other day steps back weekday-2 days; Thursday (5) steps back 3.
            if (weekday != Calendar.MONDAY) {
                if (weekday == Calendar.SUNDAY) {
                    startCalendar.add(Calendar.DATE, -6);
                }
                else {
                    startCalendar.add(Calendar.DATE, -(weekday - Calendar.MONDAY));
                }
            }

            // Keeps the current time of day; only the date moves back to Monday.
            startDate = startCalendar.getTime();
        }

        int days = (week - 1) * 7 + (day - 1);

        Calendar planCalendar = Calendar.getInstance();
        planCalendar.setTime(startDate);
        planCalendar.add(Calendar.DATE, days);

        Date date = planCalendar.getTime();

        return date;
    }

    /**
     * Moves the default plan's start date by whole weeks so that currentWeek() returns the
     * requested week. It calls setTime on the Date returned by getStartDate and then saves the
     * archive.
     */
    public void forceWeek(int week) {
        planLock.lock();

        if (archive.defaultPlanId != null) {
            for (Plan plan : archive.plans) {
                String planId = plan.getId();
                if (planId != null && planId.equals(archive.defaultPlanId)) {
                    // IDEA: If we have no plan items who care what day this is, consider adjusting start/end to align
                    Date nowDate = new Date();
                    Date startDate = plan.getStartDate();
                    long msDelta = nowDate.getTime() - startDate.getTime();
                    // Example: a start 20 days ago gives week 3; forcing week 1 makes delta 2, so
                    // the start moves 14 days later to 6 days ago, which is week 1.
                    long currentWeek = msDelta / 1000 / 60 / 60 / 24 / 7 + 1;
                    long delta = currentWeek - week;
                    DebugLog.d(TAG, "Resetting startDate: " + startDate.toString() + " by adding " + delta);

                    // need to subtract current week and add forced week
                    long now = startDate.getTime();
                    // delta is a long, so the whole left-to-right product is computed in long
                    // arithmetic.
                    long deltaMs = delta * 7 * 1000 * 60 * 60 * 24;
                    long newDate = now + deltaMs;
                    startDate.setTime(newDate);
                    DebugLog.d(TAG, "Start date is now: " + startDate.toString() +
                            " Current week should be: " + week);

                    _saveArchive();

                    break;
                }
            }
        }

        planLock.unlock();
    }

    /**
     * Counts every archived plan, not only the default one.
     */
    public int getNumPlans() {
        planLock.lock();
        int count = archive.plans.size();
        planLock.unlock();

        return count;
    }

    /** Load the array of plan item schedule containers reference info for the default plan */
    public ArrayList<PlanItemReference> queryPlanItemsForWeek(int week, boolean filterActive) {
        // Collects the references on the seven day keys of the 1-based week, in day order; a
        // reference scheduled on several days that week appears once per day. Returns null when
        // there is no default plan or it has no day map, and an empty list when the week has no
        // items.
        ArrayList<PlanItemReference> results = new ArrayList<>();

        planLock.lock();

        if (archive.defaultPlanId == null) {
            planLock.unlock();
            return null;
        }
        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefsForDay = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        if (planIdToPlanItemRefsForDay == null) {
            planLock.unlock();
            return null;
        }

        // Week 1 covers keys 0 to 6 and week 2 covers keys 7 to 13, the same zero-based keys
        // addPlanItemReferenceToArray builds.
        int startDay = (week - 1) * 7;
        int i;
        for (i = startDay; i <= startDay + 6; i++) {
            ArrayList<PlanItemReference> dayPlanItems = planIdToPlanItemRefsForDay.get(i);
            if (dayPlanItems != null) {
                // TODO: Filter out if etc
                results.addAll(dayPlanItems);
            }
        }

        planLock.unlock();

        return results;
    }

    /** Load the array of plan item schedule containers reference info for the default plan */
    public ArrayList<PlanItemReference> queryPlanItemsForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {
        // Passes DayOfWeek.getValue() to the int overload, which treats day as 1-based: a value of
        // 1 maps to offset 0 within the week.
        return queryPlanItemsForWeekAndDay(week, day.getValue());
    }

    /**
     * Looks up one key: week 3 day 2 gives (3-1)*7+(2-1) = 15. Returns an empty list when nothing
     * is scheduled that day and null when there is no default plan or no day map.
     */
    public ArrayList<PlanItemReference> queryPlanItemsForWeekAndDay(int week, int day) {
        ArrayList<PlanItemReference> results = new ArrayList<>();

        planLock.lock();

        if (archive.defaultPlanId == null) {
            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefsForDay = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);
        int calDay = (week - 1) * 7 + (day - 1);

        if (planIdToPlanItemRefsForDay == null) {
            planLock.unlock();
            return null;
        }

        ArrayList<PlanItemReference> dayPlanItems = planIdToPlanItemRefsForDay.get(calDay);
        if (dayPlanItems != null) {
            // TODO: Filter out if etc
            results.addAll(dayPlanItems);
        }

        planLock.unlock();

        return results;
    }

    /**
     * Like queryPlanItemsForWeek but keeps only activity references and loads each item from its
     * file, skipping files that are missing or do not parse. The finally block releases planLock
     * even if a load throws.
     */
    public ArrayList<ActivityPlanItem> queryRoutinesForWeek(int week, boolean filterActive) {
        ArrayList<ActivityPlanItem> foundRoutines = new ArrayList<>();

        planLock.lock();

        if (archive.defaultPlanId == null) {
            planLock.unlock();
            return null;
        }
        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefsForDay = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);

        if (planIdToPlanItemRefsForDay == null) {
            planLock.unlock();
            return null;
        }

        int startDay = (week - 1) * 7;
        int i;
        try {
            for (i = startDay; i <= startDay + 6; i++) {
                ArrayList<PlanItemReference> dayPlanItems = planIdToPlanItemRefsForDay.get(i);
                if (dayPlanItems != null) {
                    // TODO: Filter out if etc
                    for (PlanItemReference reference : dayPlanItems) {
                        if (WLactivityPlanItemType.equals(reference.type)) {
                            ActivityPlanItem item = _loadActivityPlanItem(reference.referenceId);
                            if (item != null) {
                                foundRoutines.add(item);
                            }
                        }
                    }
                }
            }
        } finally {
            planLock.unlock();
        }

        return foundRoutines;
    }

    /** Load the array of default plan items */
    private void loadDefaultPlans() {
        DebugLog.i(TAG, "loadDefaultRoutines");

        // Reads the response.records array of a bundled resource and builds a Plan from each
        // entry.
        JSONObject baseObject = JSONUtils.getJSONObjectFromResource(context, "trainingplan2.txt");
        JSONObject queryResultsDictionary = JSONUtils.getJSONObject(baseObject, "response");
        JSONArray planList = JSONUtils.getJSONArray(queryResultsDictionary, "records");
        for (int i = 0; i < planList.length(); i++) {
            JSONObject planDict = JSONUtils.getJSONObjectFromArray(planList, i);
            Plan plan = new Plan();
            plan.fromJson(planDict);
        }
    }

    /**
     * Each call makes a new PlanManagerSync bound to the singleton; it has no instance fields, so
     * separate instances share all state through the outer manager and preferences.
     */
    public static PlanManagerSync getSyncingInstance(Context context) {

        return getInstance(context).new PlanManagerSync();
    }

    public String getDefaultPlanId() {
        planLock.lock();
        String planId = archive.defaultPlanId;
        planLock.unlock();

        return planId;
    }

    /**
     * The new default id is saved to the archive file at once.
     */
    public void setDefaultPlanId(String planId) {
        planLock.lock();

        archive.defaultPlanId = planId;
        _saveArchive();

        planLock.unlock();
    }

    /**
     * Returns a new list of Plan objects built with the copy constructor, so the archived list
     * itself is never handed out.
     */
    public ArrayList<Plan> getPlans() {
        planLock.lock();

        ArrayList<Plan> result = new ArrayList<Plan>();
        int size = archive.plans.size();

        for (int i = 0; i < size; i++) {
            result.add(new Plan(archive.plans.get(i)));
        }

        planLock.unlock();
        return result;
    }

    /** Load a Plan based on id */
    public Plan loadPlanById(String planId) {
        // A null id returns null without taking the lock. The loop does not break, so if two plans
        // share an id, the last one wins.
        if ( planId == null ) {
            return null;
        }

        Plan itemCopy = null;

        planLock.lock();

        int size = archive.plans.size();
        for (int i = 0 ; i < size ; i++) {
            Plan value = archive.plans.get(i);
            if (planId.equals(value.getId())) {
                itemCopy = new Plan(value);
            }
        }

        planLock.unlock();

        return itemCopy;
    }

    // WARNING: must be called within a planLock
    private void addPlanFromJSON(JSONObject jsonDict) {
        // A record marked deleted is skipped entirely: no Plan is added and no day map is
        // registered for it.
        Boolean isDeleted = JSONUtils.getBoolean(jsonDict, WLisDeleted);

        if (isDeleted) {
            return;
        }
        Plan plan = new Plan();
        plan.fromJson(jsonDict);
        archive.plans.add(plan);

        // The first non-deleted record becomes the default when none is set, as it is after clear;
        // responseFromGet may replace it afterwards with the earlier default.
        if (archive.defaultPlanId == null) {
            archive.defaultPlanId = plan.getId();
        }

        // Refresh this now.
        JSONArray planItemList = JSONUtils.getJSONArray(jsonDict, WLplanItemList);
        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefs = new HashMap<Integer, ArrayList<PlanItemReference>>();
        // The empty day map is registered before the items are read, so a plan without
        // plan_item_list still gets an empty list, not null, from the day queries.
        archive.planIdToPlanItemRefsForDay.put(plan.getId(), planIdToPlanItemRefs);
        if (planItemList == null) {
            return;
        }

        for (int i = 0 ; i < planItemList.length() ; i++) {
            JSONObject jsonObject = JSONUtils.getJSONObjectFromArray(planItemList, i);
            addPlanItemReferenceToArray(jsonObject, planIdToPlanItemRefs);
        }
    }

    // WARNING: must be called within a planLock
    private void addPlanItemReferenceToArray(JSONObject jsonObject, HashMap<Integer, ArrayList<PlanItemReference>> hashMap) {
        // Builds one reference from item_type and item_path and indexes it under every day its
        // schedules name. Caller must hold planLock because the map belongs to the archive.
        PlanItemReference planItemReference = new PlanItemReference();

        planItemReference.type = JSONUtils.getString(jsonObject, WLitemType);
        planItemReference.referenceId = JSONUtils.getString(jsonObject, WLitemId);

        JSONArray schedules = JSONUtils.getJSONArray(jsonObject, WLitemSchedules);
        // An item with no schedule array is never indexed, so it appears in no day query.
        if (schedules == null) {
            return;
        }

        planItemReference.initializePlanItemScheduleArray();

        for (int i = 0 ; i < schedules.length() ; i++) {
            JSONObject scheduleDict = JSONUtils.getJSONObjectFromArray(schedules, i);

            if (scheduleDict == null) {
                continue;
            }

            int week = JSONUtils.getInt(scheduleDict, "week");
            String day = JSONUtils.getString(scheduleDict, "day"); // mon, tue, wed, thu, fri, sat, sun

            // Each schedule is recorded on the reference even when its week or day is invalid;
            // only valid ones produce a day key.
            planItemReference.addSchedule(new PlanItemSchedule.PlanItemScheduleWeekDay(week, day));

            int weekDay = -1;
            if (day != null) {
                weekDay = PlanItemSchedule.PlanItemScheduleWeekDay.getDayInt(day);
            }

            // Entries whose week is -1, or whose day is missing or gives -1 from getDayInt, stay
            // in schedules but are not indexed.
            if (week == -1 || weekDay == -1) {
                continue;
            }

            // make the key 0 based
            weekDay -= 1;
            week -= 1;
            // Example: week 2 with a day value of 3 gives (2-1)*7+(3-1) = 9, the key
            // queryPlanItemsForWeekAndDay(2, 3) reads.
            int key = week * 7 + weekDay;

            // The same reference object is shared by every day key it is scheduled on; it is not
            // copied per day.
            ArrayList<PlanItemReference> planItemReferences = hashMap.get(key);
            if (planItemReferences == null) {
                planItemReferences = new ArrayList<PlanItemReference>();
                planItemReferences.add(planItemReference);
                hashMap.put(key, planItemReferences);
            }
            else {
                planItemReferences.add(planItemReference);
            }
        }
    }

    /////// Activity Plan Items

    public ActivityPlanItem loadActivityPlanItemById(String planItemId) {
        // A null id returns null without locking; otherwise the item is read from its own file
        // while planLock is held.
        if (planItemId == null) {
            return null;
        }
        ActivityPlanItem itemCopy = null;

        planLock.lock();

        itemCopy = _loadActivityPlanItem(planItemId);

        planLock.unlock();

        return itemCopy;
    }

    /**
     * The JSON is parsed into an item before the lock is taken; only the file write happens under
     * planLock.
     */
    private void createActivityPlanItem(JSONObject jsonDict, String itmeId) {
        ActivityPlanItem item = new ActivityPlanItem();
        item.fromJson(jsonDict, itmeId);

        planLock.lock();

        _saveActivityPlanItem(item);

        planLock.unlock();
    }

    private void _saveActivityPlanItem(ActivityPlanItem item) {
        if (item == null) {
            return;
        }

        // Serializes the item with toJSON and writes it to the file named from its id, where
        // _loadActivityPlanItem reads it back.
        String itemJson = item.toJSON().toString();
        String filename = getFileNameForActivityPlanItemId(item.getId());
        if ((filename != null) || (itemJson != null)) {
            FileUtil.writeToFile(context, filename, itemJson);
        }
    }

    // WARNING: must be called in planLock
    public ActivityPlanItem _loadActivityPlanItem(String planItemId) {
        // Reads the per-item file and returns a new ActivityPlanItem, or null when the file
        // content does not parse into a JSON object.
        String filename = getFileNameForActivityPlanItemId(planItemId);
        String jsonString = FileUtil.readFromFile(context, filename);
        JSONObject jsonDict = JSONUtils.getJSONObjectFromString(jsonString);
        if (jsonDict == null) {
            return null;
        }
        ActivityPlanItem item = new ActivityPlanItem();
        item.fromJson(jsonDict, planItemId);

        return item;
    }

    private String getFileNameForActivityPlanItemId(String planItemId) {
        // Example: id "x" gives "itmp_activity_plan_itemx.json"; the id goes into the name
        // unchanged, '|' characters included.
        return "itmp_activity_plan_item" + planItemId + ".json";
    }

    public ArrayList<ActivityPlanItem> getActivityPlanItemsForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {
        return getActivityPlanItemsForWeekAndDay(week, day.getValue());
    }

    /**
     * Uses the same key as queryPlanItemsForWeekAndDay, keeps only activity references and loads
     * each from its file. Returns an empty list when none load and null when there is no default
     * plan or day map.
     */
    public ArrayList<ActivityPlanItem> getActivityPlanItemsForWeekAndDay(int week, int day) {
        ArrayList<ActivityPlanItem> results = new ArrayList<>();
        int i;

        planLock.lock();
        if (archive.defaultPlanId == null) {
            planLock.unlock();
            return null;
        }

        HashMap<Integer, ArrayList<PlanItemReference>> planIdToPlanItemRefsForDay = archive.planIdToPlanItemRefsForDay.get(archive.defaultPlanId);
        int calDay = (week - 1) * 7 + (day - 1);

        if (planIdToPlanItemRefsForDay == null) {
            planLock.unlock();

            return null;
        }

        ArrayList<PlanItemReference> dayPlanItems = planIdToPlanItemRefsForDay.get(calDay);
        if (dayPlanItems != null) {
            for (i = 0; i < dayPlanItems.size(); i++) {
                PlanItemReference reference = dayPlanItems.get(i);
                if (WLactivityPlanItemType.equals(reference.type)) { // TODO: Filter out if etc
                    ActivityPlanItem item = _loadActivityPlanItem(reference.referenceId);
                    if (item != null) {
                        results.add(item);
                    }
                }
            }
        }

        planLock.unlock();
        return results;
    }

    // Default activity plans
    public void addDefaultActivityForPlan(ActivityPlanItem item, String planId){
        // Appends the item to the plan's default activity list, creating the list on first use;
        // duplicates are kept, and the archive is saved on every call. A null plan id is ignored.
        if (planId == null) {
            return;
        }

        planLock.lock();

        ArrayList<ActivityPlanItem> defaultActivities = archive.defaultActivityPlanItems.get(planId);
        if (defaultActivities == null) {
            defaultActivities = new ArrayList<ActivityPlanItem>();
            archive.defaultActivityPlanItems.put(planId, defaultActivities);
        }

        defaultActivities.add(item);

        _saveArchive();

        planLock.unlock();
    }

    /**
     * Searches only the current default plan's list and returns the first name match. It returns
     * the stored object, not a copy, so changes to it change the archive in memory.
     */
    public ActivityPlanItem loadDefaultActivityByName(String name) {
        if (name == null) {
            return null;
        }

        ActivityPlanItem routine = null;

        planLock.lock();

        ArrayList<ActivityPlanItem> defaultActivities = archive.defaultActivityPlanItems.get(archive.defaultPlanId);
        if (defaultActivities != null) {
            for (ActivityPlanItem defaultActivity : defaultActivities) {
                if (name.equals(defaultActivity.getName())) {
                    routine = defaultActivity;
                    break;
                }
            }
        }

        planLock.unlock();

        return routine;
    }

    /**
     * Everything that is saved: Gson serializes these fields, and FileUtil learns the type and
     * file name from the two overrides.
     */
    private class PlanManagerArchive implements FileUtil.GsonArchiveObject {
        private String defaultPlanId =  null;
        ArrayList<Plan> plans;
        HashMap<String, ArrayList<ActivityPlanItem>> defaultActivityPlanItems;
        /**
         * Plan id to a map from zero-based day index, (week-1)*7+(day-1), to the references
         * scheduled on that day.
         */
        HashMap<String, HashMap<Integer, ArrayList<PlanItemReference>>> planIdToPlanItemRefsForDay;

        public PlanManagerArchive() {
            defaultPlanId = null;

            plans = new ArrayList<Plan>();
            defaultActivityPlanItems = new HashMap<String, ArrayList<ActivityPlanItem>>();
            planIdToPlanItemRefsForDay = new HashMap<String, HashMap<Integer, ArrayList<PlanItemReference>>>();
        }

        @Override
        public Type getType() {
            return archiveType;
        }

        @Override
        public String getArchiveFileName() {
            return archiveFileName;
        }
    }

    // Handles all data packaging/extracting logic. All incoming data from server placed in here
    // points to some kind of planItem in the plan manager
    public class PlanManagerSync implements JSONSync {


        /**
         * Same preferences file name as PlanPrefs but a different key, so the last sync date and
         * the last scheduled attempt live side by side.
         */
        private final static String PlanSyncPrefs = "plan_sync_prefs";
        private final static String LastSyncDateKey = "last_sync_date";

        /**
         * Writes the epoch string directly, without the parse and format round trip the outer
         * resetLastSyncDate uses.
         */
        public void resetLastSyncDate() {
            planLock.lock();
            SharedPreferences.Editor prefs = context.getSharedPreferences(PlanSyncPrefs,
                    Context.MODE_PRIVATE).edit();

            prefs.putString(LastSyncDateKey, "1970-01-01T00:00:00");
            prefs.commit();
            planLock.unlock();
        }

        /**
         * Defaults to the epoch when no sync date was ever stored, so the first response reloads
         * every plan.
         */
        public Date getLastSyncDate() {
            planLock.lock();

            String lastSyncDateString = context.getSharedPreferences(PlanSyncPrefs,
                    Context.MODE_PRIVATE).getString(LastSyncDateKey,
                    "1970-01-01T00:00:00");
            Date lastSyncDate = DateUtil.dateFromString(lastSyncDateString, "yyyy-MM-dd'T'HH:mm:ss");

            planLock.unlock();

            return lastSyncDate;
        }

        /**
         * Private, but the outer class may still call it, as resetLastSyncDate does.
         */
        private void setLastSyncDate(Date date) {
            planLock.lock();

            SharedPreferences.Editor editor = context.getSharedPreferences( PlanSyncPrefs,
                    Context.MODE_PRIVATE).edit();
            editor.putString(LastSyncDateKey, DateUtil.formatDate(date));
            editor.commit();

            planLock.unlock();
        }

        @Override
        public String getSyncDesc() {
            return "Syncing Plan";
        }

        @Override
        public String urlStringForGet() {
            DeviceConfig deviceConfig = DeviceConfig.getInstance(context);
            // Builds the get URL from the plan list API path.
            return deviceConfig.getWeblockerAPI(PLAN_GET);
        }

        @Override
        public String urlStringForSend() {
            // Not used
            return null;
        }

        @Override
        public Object jsonForGetRequest() {
            // The body carries the device id plus params: combined and plan_type, today's date as
            // yyyy-MM-dd, and include_expired; the flags are sent as the strings "True" and
            // "False".
            JSONObject json = new JSONObject();

            JSONUtils.put(json, "deviceId", ElvalioAccount.getInstance(context).getDeviceId());
            JSONObject paramsDictionary = new JSONObject();
            JSONUtils.put(paramsDictionary, "combined", "True");
            JSONUtils.put(paramsDictionary, "plan_type", "MIM");
            Date nowDate = new Date();
            JSONUtils.put(paramsDictionary, "current_date", DateUtil.formatDate(nowDate, "yyyy-MM-dd"));
            JSONUtils.put(paramsDictionary, "include_expired", "False");
            JSONUtils.put(json, "params", paramsDictionary);

            return json;
        }

        @Override
        public Object jsonForSendRequest() {
            return null;
        }

        // TODO: Add delay and retry option for with timer
        @Override
        public void responseFromGet(JSONObject responseJSON) {
            // A missing records array returns without changes; an empty one only broadcasts the
            // empty notification. In both cases the last sync date stays as it was.
            JSONArray recordArr = JSONUtils.getJSONArray(responseJSON, "records");
            if (recordArr == null) {
                return;
            }
            else if (recordArr.length() == 0) {
                Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanEmptyNotification);
                return;
            }

            DebugLog.i(TAG, "responseFromGet");

            Date lastSyncDate = getLastSyncDate();
            DebugLog.i(TAG, "Last sync date is " + lastSyncDate);
            Date newLastSyncDate = lastSyncDate;
            boolean shouldReload = false;
            int len = recordArr.length();
            for (int i = 0 ; i < len; i++) {
                JSONObject record = JSONUtils.getJSONObjectFromArray(recordArr, i);
                if (record == null) {
                    continue;
                }
                DebugLog.i(TAG, String.format(Locale.US, " plan #%d", i));
                String lastChangedString = JSONUtils.getString(record, "timestamp");
                // A missing or unparsable timestamp forces a full reload, since there is no way to
                // tell whether the record changed.
                Date lastChangedDate = DateUtil.dateFromString(lastChangedString, "yyyy-MM-dd'T'HH:mm:ss");
                if (lastChangedDate == null) {
                    shouldReload = true;
                }
                else {
                    DebugLog.i(TAG, " -Last change date is " + lastChangedDate);
                    // The comparison is inclusive, so a record changed at exactly the last sync
                    // date still triggers a reload.
                    if (lastChangedDate.getTime() >= lastSyncDate.getTime()) {
                        shouldReload = true;
                        // Increment the last sync date by a second so we don't miss any changes between time.
                        // It doesn't matter if we miss the last updated time for a plan from the last sync because
                        // we do a full reload
                        if (newLastSyncDate.getTime() < lastChangedDate.getTime()) {
                            // Example: last sync 10:00:00 with records at 10:05:00 and 10:07:30
                            // moves the date to 10:05:01, then to 10:07:31. On the next sync a
                            // record still at 10:07:30 is older and does not cause a reload.
                            newLastSyncDate = new Date(lastChangedDate.getTime() + 1000);
                            DebugLog.i(TAG, " -New last sync date is " + newLastSyncDate);
                        }
                    }
                }
            }

            // Any one qualifying record reloads every plan, not just the changed one.
            if (shouldReload == true) {
                DebugLog.i(TAG, "Reloading all plans");
                PlanManager.isSyncing = true;

                // Reload all of the plans for this user
                String defaultPlanIdToSet = null;
                // The default id is read before clear erases it; if none is set, the id cached by
                // an earlier clear is used instead.
                String defaultPlanId = PlanManager.this.getDefaultPlanId();
                if ( defaultPlanId != null ) {
                    defaultPlanIdToSet = defaultPlanId;
                } else if ( PlanManager.this.planIdBeforeClear != null ) {
                    defaultPlanIdToSet = PlanManager.this.planIdBeforeClear;
                }

                Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanSyncStarted);

                // clear also resets the stored sync date to the epoch, which is why
                // setLastSyncDate must run after this reload; the other order would leave the
                // epoch stored.
                PlanManager.this.clear();
                // Routines and stories are emptied as well, so items re-added below do not mix
                // with those from earlier syncs.
                RoutineManager.getInstance(PlanManager.context).clear();
                StoryManager.getInstance(PlanManager.context).clear();

                boolean planConfigExists = false;
                for (int i = 0 ; i < recordArr.length() ; i++) {
                    JSONObject planDictionary = JSONUtils.getJSONObjectFromArray(recordArr, i);

                    // Scope for locks (named planLock)
                    {
                        // The lock is held only while the archive changes for this record and is
                        // released before calls into the story and routine managers.
                        planLock.lock();

                        // Because clear left defaultPlanId null, the first non-deleted record
                        // becomes the default here until the old id is restored below.
                        addPlanFromJSON(planDictionary);
                        _saveArchive();

                        planLock.unlock();
                    }

                    // The plan id is read from plan_path; the old default is restored only if a
                    // record with that id came back in this response.
                    String planId = JSONUtils.getString(planDictionary, "plan_path");
                    if ( planId != null && defaultPlanIdToSet != null && planId.equals(defaultPlanIdToSet) ) {
                        planConfigExists = true;
                    }

                    // TODO: This needs to encompass more than routines. Like stories and such.
                    // This should probably be a separate class, but since at the moment it just needs to
                    // support routines, we'll just implement that here.

                    // While reading the plan items for the plan, maintain a list of top level "default" routines,
                    // to add later
                    ArrayList<ActivityPlanItem> defaultRoutines = new ArrayList<>();

                    // Second pass over the same plan_item_list, this time for item content;
                    // addPlanFromJSON already indexed the schedules.
                    JSONArray jsonArray = JSONUtils.getJSONArray(planDictionary, "plan_item_list");
                    for (int j = 0 ; jsonArray != null && j < jsonArray.length(); j++) {
                        JSONObject jsonObject = JSONUtils.getJSONObjectFromArray(jsonArray, j);
                        String type = JSONUtils.getString(jsonObject, "item_type");
                        JSONObject planDict = JSONUtils.getJSONObject(jsonObject, "item_content");

                        // These dictionaries are used to populate other objects, so put them in
                        // that object then. We'll convert back to JSON when modules need a dictionary
                        // representation.
                        if (type != null) {
                            // TODO: Change from hardcoded strings to checking if a class exists
                            // for the given type name.
                            if (type.equals(WLstoryPlanItemType)) {
                                StoryManager.getInstance(context).addStoryFromDictionary(planDict);
                            }
                            else if (type.equals(WLactivityPlanItemType)) {
                                // Activity plan items (can be scheduled or unscheduled).
                                String itemId = JSONUtils.getString(jsonObject, WLitemId);
                                // Stored in its own file under item_path, the same id the day
                                // references hold, so day queries can load it.
                                createActivityPlanItem(planDict, itemId);
                            }
                            else if (type.equals(WLroutinephasePlanItemType)) {
                                // Not a plan item - a single routine phase
                                String itemName = JSONUtils.getString(jsonObject, WLitemName);
                                RoutineManager.getInstance(context).addRoutinePhaseFromDictionary(planDict, itemName);
                            }
                            else if (type.equals(WLdefaultActivityPlanItemType)) {
                                // Just a copy of routine data used for default routines
                                String itemId = JSONUtils.getString(jsonObject, WLitemId);
                                ActivityPlanItem defaultPlanItem = new ActivityPlanItem();
                                defaultPlanItem.fromJson(planDict, itemId);
                                // Also archived under this record's plan id, which saves the
                                // archive on each call, and collected for the routine manager
                                // below.
                                PlanManager.getInstance(context).addDefaultActivityForPlan(defaultPlanItem, planId);
                                defaultRoutines.add(defaultPlanItem);
                            }
                            else if (type.equals(WLassetPlanItemType)) {
                                // TODO: Still don't really understand this. Need to update to do
                                // schedule for training plans.
                            }
                            else if (type.equals(WLnotificationPlanItemType)) {
                                // Notifications are not handled
                            }
                            else {
                                Log.d(TAG, "Unknown plan item type " + type + " encountered.");
                            }
                        }
                    }

                    // Default routines are registered with the routine manager only after every
                    // item of this record, routine phases included, has been processed.
                    for (ActivityPlanItem activityPlanItem : defaultRoutines) {
                        DebugLog.i(TAG, " --adding a default routine with name:" + activityPlanItem.getName());
                        RoutineManager.getInstance(context).addDefaultRoutine(activityPlanItem.getRoutine(context), activityPlanItem.getName());
                    }

                }

                // Set to the default plan id if we found one.
                if (planConfigExists) {
                    // Set back to default old id, if it exists.
                    PlanManager.this.setDefaultPlanId(defaultPlanIdToSet);
                }

                // Cleared before the end broadcast, so listeners reacting to it see isSyncing() as
                // false.
                PlanManager.isSyncing = false;

                Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanSyncEnded);
            }
            // Save last sync date to prefs
            setLastSyncDate(newLastSyncDate);
        }

        @Override
        public void responseFromSend(JSONObject responseJSON) {

        }

        // Reflects weblocker's connecting to server
        public void onConnected() {

            // Broadcasts progress when the sync layer reports a server connection.
            Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanSyncConnectedToServer);

        }

        public void onError() {
            // Broadcasts the sync error notification; the stored sync date is not touched here.
            Notify.notifyDataModelChanged(context, PlanManager.DataModel_PlanSyncError);
        }




    }

    // GLUE LAYER. Plan items refer to plan item itself
    public class PlanItemReference {
        /**
         * type holds the item_type string and referenceId holds item_path; the day queries and the
         * story lookups both match on these two.
         */
        public String type;
        public String referenceId;
        /**
         * Stays null until initializePlanItemScheduleArray runs, and addSchedule silently drops
         * schedules before then.
         */
        public ArrayList<PlanItemSchedule.PlanItemScheduleWeekDay> schedules;

        public void initializePlanItemScheduleArray() {
            schedules = new ArrayList<PlanItemSchedule.PlanItemScheduleWeekDay>();
        }

        public void addSchedule(PlanItemSchedule.PlanItemScheduleWeekDay schedule) {
            if (schedules != null) {
                schedules.add(schedule);
            }
        }

        public PlanItemReference() {

        }

        /**
         * Copies the schedules deeply into new objects, so the source must have its schedules list
         * initialized.
         */
        public PlanItemReference(PlanItemReference other) {
            type = other.type;
            referenceId = other.referenceId;

            schedules = new ArrayList<PlanItemSchedule.PlanItemScheduleWeekDay>();
            int count = other.schedules.size();
            for (int i = 0; i < count; i++) {
                PlanItemSchedule.PlanItemScheduleWeekDay sched = other.schedules.get(i);
                schedules.add(new PlanItemSchedule.PlanItemScheduleWeekDay(sched.getWeek(), sched.getDay()));
            }
        }
    }

    // MIM - specific state machine for training plans. Class is stateless
    public static class MIMPlanManager {

        /**
         * Walks the week's references in day order and returns the first story whose id, taken as
         * the last '|' part, loads a story with category "theme"; null when none matches or there
         * is no default plan.
         */
        public static StoryForm getThemeStoryForWeek(int week) {
            PlanManager planManager = PlanManager.instance;
            ArrayList<PlanItemReference> planItemReferences = planManager.queryPlanItemsForWeek(week, true);
            if (planItemReferences == null) {
                return null;
            }

            int count = planItemReferences.size();
            for (int i = 0; i < count; i++) {
                PlanItemReference reference = planItemReferences.get(i);

                if (reference.type.equals(WLstoryPlanItemType)) {
                    String referenceId = reference.referenceId;
                    if (referenceId != null) {
                        // Example: "a|b" gives "b"; an id with no '|' is used whole.
                        String[] parts = referenceId.split("\\|");
                        if (parts.length > 1) {
                            referenceId = parts[parts.length-1];
                        }
                        StoryManager storyManager = StoryManager.getInstance(PlanManager.context);
                        StoryForm story = storyManager.loadStoryById(referenceId);
                        if (story != null) {
                            String type = story.getCategory();
                            if (type != null && type.equals("theme")) {
                                return story;
                            }
                        }
                    }
                }
            }
            return null;
        }

        public static ArrayList<StoryForm> getStoriesForWeekAndDay(int week, PlanItemSchedule.DayOfWeek day) {
            return getStoriesForWeekAndDay(week, day.getValue());
        }

        /**
         * Returns that day's non-theme stories; stories with a null category are left out as well.
         * Returns null when there is no default plan or day map.
         */
        public static ArrayList<StoryForm> getStoriesForWeekAndDay(int week, int day) {
            PlanManager planManager = PlanManager.instance;
            ArrayList<PlanItemReference> planItemReferences = planManager.queryPlanItemsForWeekAndDay(week, day);
            if (planItemReferences == null) {
                return null;
            }

            ArrayList<StoryForm> foundStories = new ArrayList<StoryForm>();
            int count = planItemReferences.size();
            for (int i = 0; i < count; i++) {
                PlanItemReference reference = planItemReferences.get(i);
                if (reference.type.equals(WLstoryPlanItemType)) {
                    String referenceId = reference.referenceId;
                    if (referenceId != null) {
                        String[] parts = referenceId.split("\\|");
                        if (parts.length > 1) {
                            referenceId = parts[parts.length-1];
                        }
                        StoryManager storyManager = StoryManager.getInstance(PlanManager.context);
                        StoryForm story = storyManager.loadStoryById(referenceId);
                        if (story != null) {
                            String category = story.getCategory();
                            if (category != null && !category.equals("theme")) {
                                // Secondary stories don't have a schedule, they are just pulled in on TodayView, except for Theme. Exclude Theme then.
                                // TODO: Check if schedule exist?
                                foundStories.add(story);
                            }
                        }
                    }
                }
            }

            return foundStories;
        }

        /**
         * Same filter over the whole week; a story scheduled on several days of the week is added
         * once per day.
         */
        public static ArrayList<StoryForm> getStoriesForWeek(int week) {
            PlanManager planManager = PlanManager.instance;
            ArrayList<PlanItemReference> planItemReferences = planManager.queryPlanItemsForWeek(week, true);
            if (planItemReferences == null) {
                return null;
            }

            ArrayList<StoryForm> foundStories = new ArrayList<StoryForm>();
            int count = planItemReferences.size();
            for (int i = 0; i < count; i++) {
                PlanItemReference reference = planItemReferences.get(i);
                if (reference.type.equals(WLstoryPlanItemType)) {
                    String referenceId = reference.referenceId;
                    if (referenceId != null) {
                        String idSubstring = referenceId;
                        String[] parts = referenceId.split("\\|");
                        if (parts.length > 1) {
                            idSubstring = parts[parts.length-1];
                        }
                        StoryManager storyManager = StoryManager.getInstance(PlanManager.context);
                        StoryForm story = storyManager.loadStoryById(idSubstring);
                        if (story != null) {
                            String category = story.getCategory();
                            if (category != null && !category.equals("theme")) {
                                // Secondary stories don't have a schedule, they are just pulled in on TodayView, except for Theme. Exclude Theme then.
                                // TODO: Check if schedule exist?
                                foundStories.add(story);
                            }
                        }
                    }
                }
            }

            return foundStories;
        }
    }
}
