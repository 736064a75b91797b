/*
 * Factory for app-wide and per-activity-type configuration objects. Each call builds a fresh
 * AppPreferences or ActivityPreferences and fails fast, logging and then throwing a
 * RuntimeException, when the object reports itself invalid.
 */
package com.elvalio.app.app;

import com.elvalio.app.model.preferences.ActivityPreferences;
import com.elvalio.app.model.preferences.AppPreferences;
import com.elvalio.kit.development.DebugLog;

public class Config
{
    private static final String TAG  = "Config";

    /**
     * Synchronized on the class, so concurrent callers build their objects one at a time;
     * activityConfig below is not synchronized.
     */
    public static synchronized AppConfig appConfig()
    {
        AppConfig appConfig = new AppPreferences();
        if (!appConfig.isValid())
        {
            DebugLog.e(TAG, "runtime crash: app_definitions configuration invalid. check definition");
            throw new RuntimeException("app_definitions configuration invalid! check definition");
        }
        return appConfig;
    }

    /**
     * workoutType is only passed through to ActivityPreferences and added to the error text; no
     * range check happens here.
     */
    public static ActivityConfig activityConfig(int workoutType)
    {
        ActivityConfig activityConfig = new ActivityPreferences(workoutType);
        if (!activityConfig.isValid())
        {
            DebugLog.e(TAG, "runtime crash: activity_type_definitions configuration invalid. check definition for activity type: " + workoutType);
            throw new RuntimeException("activity_type_definitions configuration invalid! check definition for activity type: " + workoutType);
        }
        return activityConfig;
    }
}
