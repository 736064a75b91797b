/*
 * Application subclass that runs the app's startup. It publishes itself for static access through
 * get(), starts the analytics SDKs and records the package and version in AppBuild. It then sets
 * up logging, device configuration, the account and the workout-type singletons, runs a one-off
 * reload of activity definitions and schedules the background job.
 */
package com.elvalio.app.app;

import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.app.service.GoogleFitBackgroundJob;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

/**
 * Application context.
 */
public class ElvalioApplication extends MultiDexApplication
{
    private static final String TAG = "ElvalioApplication";
    /**
     * Null until onCreate runs, so callers of get(), such as FDTheme, depend on the application
     * having been created.
     */
    private static ElvalioApplication instance;

    public static ElvalioApplication get()
    {
        return instance;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set right after super.onCreate, so the later steps in this method, and anything they
        // trigger, can reach the application through get().
        ElvalioApplication.instance = this;

        // Facebook SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        AppAnalyticsManager.getInstance();

        // Package name and version go into AppBuild before DebugLog is set up with
        // AppBuild.getAppName().
        AppBuild.setAppBuild(getPackageName());
        AppBuild.setAppVersion(ElvalioAppBuild.getAppVersion(this));
        DebugLog.getInstance(this.getApplicationContext(), AppBuild.getAppName(), ElvalioAppBuild.getAppVersion(this), ElvalioAppBuild.isDebugBuild());
        DeviceConfig.getInstance(getApplicationContext());
        DeviceConfig.getInstance().setDebugBuild(ElvalioAppBuild.isDebugBuild());

        ElvalioAccount.getInstance(this);

        WorkoutTypeDefManager.getInstance();

        // Get activity types.
        ActivityTypeDefinitions.getInstance();

        // Code for transitioning to 4.0 format definitions.
        legacyTransferHandling();

        GoogleFitBackgroundJob.schedule(this);
    }

    /**
     * Calls reloadDefinitions once per install. The preference flag is written only after the
     * reload returns, so an exception during the reload leaves the flag unset and the reload runs
     * again on the next start.
     */
    private void legacyTransferHandling()
    {
        final String kActivityDefinitionsAlreadyUpdated = "4_00_activity_definitions_already_reloaded";
        if (!PrefUtil.getBoolean(this, kActivityDefinitionsAlreadyUpdated))
        {
            WorkoutTypeDefManager.getInstance().reloadDefinitions();
            PrefUtil.putBoolean(this, kActivityDefinitionsAlreadyUpdated, true);
        }
    }
}
