/*
 * Puts the user in an engagement category based on the stored workout history plus an optional
 * workout in progress, and reports that category to the analytics manager. trackUserActivityStatus
 * counts all workouts, plus the workouts and minutes of the last 30 days, and sends the counts
 * through trackUserWorkoutCounts before it classifies the user. Two sticky preference flags record
 * whether the user was ever active or inactive. The classification sets these flags, and they
 * shape the classification on later calls. A valid Context is needed for both the history and the
 * preferences.
 */
package com.elvalio.app.app;

import android.content.Context;

import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ElvalioAppAnalytics
{
    private static final String TAG = "ElvalioAppAnalytics";

    // class keys
    public static final String kEverBeenActiveKey = "everBeenActive";
    public static final String kEverBeenInActiveKey = "everBeenInActive";

    /**
     * Classifies the user and reports the user type:
     * First workout less than 30 days ago ==> New (NewActive if also Active)
     * Is NOT new AND Is Active AND hasEverBeenInActive() ==> ReActive
     * Is NOT new Is NOT Active AND NOT hasEverBeenActive() ==> NeverActive
     * Is NOT new Is NOT Active ==> InActive
     * Otherwise ==> Active
     * <p/>
     * Active = 4 or more activities in 30 days with 120 mins or more of activity
     */
    public static void trackUserActivityStatus(Context context, Workout currentWorkout)
    {
        DebugLog.i(TAG, "trackUserActivityStatus()");

        // Get all workout data.
        WorkoutHistory workoutHistory = WorkoutHistory.getInstance(context);
        ArrayList<WorkoutSummary> allWorkouts = workoutHistory.getAllWorkouts();

        Date now = new Date();
        // Starts at the current time, so with no earlier stored workout the first workout counts
        // as today and the user is New; the current workout never moves this date.
        Date earliestWorkoutDate = new Date();

        // Keep track of past workouts in last 30 days, and total workouts.
        int nWorkoutsLast30Days = 0;
        // Float, so the current workout keeps its fractional minutes; stored workouts only add
        // whole minutes.
        float nMinutesLast30Days = 0;
        int nWorkoutsTotal = 0;

        // check for current.
        if (currentWorkout != null)
        {
            nWorkoutsLast30Days++;
            // Counted as recent without checking its start time; for example, 1590 elapsed seconds
            // adds 26.5 minutes.
            float minutes = currentWorkout.getElapsedSeconds() / 60f;
            nMinutesLast30Days += minutes;
            nWorkoutsTotal++;
        }

        // now all previous workouts
        DebugLog.i(TAG, "trackUserActivityStatus(): looping workouts");
        for (int i = 0; i < allWorkouts.size(); i++)
        {
            WorkoutSummary next = allWorkouts.get(i);
            // Skip empty entries and the current workout, which was counted above.
            if (next == null || (currentWorkout != null && next.workoutId.equals(currentWorkout.getWorkoutId())))
            {
                continue;
            }
            // Every non-null stored workout other than the current one counts toward the total,
            // whatever its age.
            nWorkoutsTotal++;

            if (next.startTime.compareTo(earliestWorkoutDate) < 0)
            {
                DebugLog.i(TAG, "next.startTime = " + next.startTime + " older than " + earliestWorkoutDate);
                earliestWorkoutDate = next.startTime;
            }
            // The interval is divided by 86400 seconds per day and truncated, so a workout 29.9
            // days old yields 29 and still counts as recent, while one 30 or more days old does
            // not.
            int nDaysSince = (int) (DateUtil.timeIntervalSinceDate(now, next.startTime) / 86400L);
            DebugLog.i(TAG, "nDaysSince = " + nDaysSince);
            if (nDaysSince < 30)
            {
                nWorkoutsLast30Days++;
                // Integer division drops leftover seconds, so 150 seconds adds 2 minutes.
                int minutes = (next.elapsedSeconds / 60);
                nMinutesLast30Days += minutes;
            }
            int minutes = (next.elapsedSeconds / 60);
        }
        DebugLog.i(TAG, "trackUserActivityStatus(): finished looping workouts");

        // custom var
        ElvalioAppAnalytics.trackUserWorkoutCounts(nWorkoutsTotal, nWorkoutsLast30Days);

        String userType = "";

        boolean hasEverBeenActive = isUserEverBeenActive(context);
        boolean hasEverBeenInActive = isUserEverBeenInActive(context);
        // Both thresholds must hold: 4 workouts of 35 minutes (140 minutes) make the user active,
        // while 5 workouts totalling 100 minutes do not.
        boolean isActive = (nWorkoutsLast30Days >= 4) && (nMinutesLast30Days >= 120);
        int nDaysSinceFirstWorkout = (int) (DateUtil.timeIntervalSinceDate(now, earliestWorkoutDate) / 86400L);
        // A first workout 29 days old still counts as new; one 30 days old does not.
        boolean isNew = (nDaysSinceFirstWorkout < 30);

        DebugLog.i(TAG, String.format("nWorkoutsLast30Days=%d nWorkoutsTotal=%d hasEverBeenActive=%b hasEverBeenInActive=%b isActive=%b isNew=%b nDaysSince1stWorkout=%d",
                nWorkoutsLast30Days,
                nWorkoutsTotal,
                hasEverBeenActive,
                hasEverBeenInActive,
                isActive,
                isNew,
                nDaysSinceFirstWorkout));


        // The order of these checks decides the result. New beats every other category. ReActive
        // is tested before the inactive and plain Active cases, so an active user who was once
        // flagged inactive is reported as ReActive rather than Active.
        if (isNew && isActive)
        {
            DebugLog.i(TAG, "NewActive User");
            userType = "NewActive";
            ElvalioAppAnalytics.setUserEverBeenActive(context);
        }
        else if (isNew)
        {
            DebugLog.i(TAG, "New User");
            userType = "New";
        }
        else if (hasEverBeenInActive && isActive)
        {
            DebugLog.i(TAG, "ReActive User");
            userType = "ReActive";
            ElvalioAppAnalytics.setUserEverBeenActive(context);
        }
        else if (!isActive && !hasEverBeenActive)
        {
            // Reached only when the user is not new, not active and never flagged active. Setting
            // the inactive flag means that becoming active later is reported as ReActive.
            DebugLog.i(TAG, "NeverActive User");
            userType = "NeverActive";
            ElvalioAppAnalytics.setUserEverBeenInActive(context);
        }
        else if (!isActive)
        {
            DebugLog.i(TAG, "InActive User");
            userType = "InActive";
            ElvalioAppAnalytics.setUserEverBeenInActive(context);
        }
        else if (isActive)
        {
            DebugLog.i(TAG, "Active User");
            userType = "Active";
            ElvalioAppAnalytics.setUserEverBeenActive(context);
        }

        // The event value is the current workout's whole minutes, or 0 when there is none.
        int nMinutesCurrent = currentWorkout != null ? (int) (currentWorkout.getElapsedSeconds() / 60f) : 0;
        AppAnalyticsManager.getInstance().trackEvent("UserType", userType, null, nMinutesCurrent);
    }

    /**
     * Sends the two counts as analytics custom variables and returns 0, or -1 if either call
     * reports failure. The second call is still attempted when the first one fails, and
     * trackUserActivityStatus ignores the return value.
     */
    static int trackUserWorkoutCounts(int nWorkoutsTotal, int nWorkoutsLastNDays)
    {
        DebugLog.i(TAG, String.format("trackUserWorkoutCounts(%d, %d)", nWorkoutsTotal, nWorkoutsLastNDays));

        int rc = 0;
        // Locale.US keeps the digits as ASCII whatever the device locale is.
        String xTotal = String.format(Locale.US, "%d", nWorkoutsTotal);
        String xLast30 = String.format(Locale.US, "%d", nWorkoutsLastNDays);


        if (!AppAnalyticsManager.getInstance().trackCustomVar(2, "nWorkoutsTotal", xTotal, 1))
        {
            DebugLog.i(TAG, String.format("analytics error: %s", "workoutCounter-nWorkouts"));
            rc = -1;
        }
        if (!AppAnalyticsManager.getInstance().trackCustomVar(3, "nWorkoutsLast30", xLast30, 1))
        {
            DebugLog.i(TAG, String.format("analytics error: %s", "workoutCounter - nWorkoutsLast30"));
            rc = -1;
        }

        return rc;
    }


    //
    // Remember whether user has ever been active or inactive.
    static void setUserEverBeenActive(Context context)
    {
        // Both flags are only ever written as true in this class, so once set they stay set for
        // every later classification.
        PrefUtil.putBoolean(context, kEverBeenActiveKey, true);
    }

    static boolean isUserEverBeenActive(Context context)
    {
        return PrefUtil.getBoolean(context, kEverBeenActiveKey);
    }

    static void setUserEverBeenInActive(Context context)
    {
        PrefUtil.putBoolean(context, kEverBeenInActiveKey, true);
    }

    static boolean isUserEverBeenInActive(Context context)
    {
        return PrefUtil.getBoolean(context, kEverBeenInActiveKey);
    }
}
