/*
 * Static helpers that report build details and open the right first screen. launchRegistration
 * picks the registration activity using AppBuild.isBeColoradoBuild(). The version getters read the
 * installed package info, and the name and build-time helpers build display strings from those
 * values and fixed constants. Lookups fall back to an empty string or 0 instead of throwing.
 */
package com.elvalio.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.registration.becolorado.LaunchBeColoradoActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App level build detail functionality.
 */
public class ElvalioAppBuild
{
    private static final String TAG = "ElvalioAppBuild";

    /**
     * Display registration for new device
     */
    public static void launchRegistration(Activity activity)
    {
        // Both branches start their activity with an empty extras bundle; only the target class
        // differs.
        if (AppBuild.isBeColoradoBuild()) {
            Intent intent = new Intent(activity, LaunchBeColoradoActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
        else {
            Intent intent = new Intent(activity, LaunchActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Return app version.
     */
    public static String getAppVersion(Context context)
    {
        String versionNumber = "";
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            // Stays as the empty string when the package lookup fails.
            versionNumber = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ignore
        }

        return versionNumber;
    }

    public static int getAppVersionCode(Context context)
    {
        int versionNumber = 0;
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);

            // 0 is returned when the package lookup fails.
            versionNumber = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // ignore
        }

        return versionNumber;
    }

    public static String getAppNameVersion(Context context)
    {
        // Because isDebugBuild always returns false, the suffix is always "app_store", giving
        // <name>_<version>_app_store.
        return AppBuild.getAppName() + "_" +
                getAppVersion(context) + "_" +
                (!ElvalioAppBuild.isDebugBuild() ? "app_store" : "non_app_store");
    }

    public static String getAppBuildTime()
    {
        String appbuild = "";
        try
        {
            // A fixed millisecond timestamp, so every call yields the same moment; only its
            // formatting follows the device's default locale and time zone.
            Date buildDate = new Date(1526342414655L);
            appbuild = new SimpleDateFormat("MMM d yyyy HH:mm:ss", Locale.getDefault()).format(buildDate);
        }
        catch (Exception e)
        {
            DebugLog.e(TAG, "error pulling build time.. ");
        }

        return appbuild;
    }

    public static boolean isDebugBuild()
    {
        // Always logs and returns false; ElvalioApplication passes this value to DebugLog and
        // DeviceConfig at startup.
        DebugLog.i(TAG, "BuildConfig.DEBUG: " + false);
        return false;
    }


    public static int getLogoResource()
    {
        return R.drawable.brand_logo;
    }

    public static int getSplashScreenResource()
    {
        return R.drawable.elvalio_splash;
    }
}
