/*
 * Keeps device-level settings in a private shared-preferences file and builds server URLs from a
 * stored server prefix. One instance is shared by the whole process: getInstance(Context) must run
 * before the no-argument getInstance(), which throws otherwise. The URL builders read the prefix
 * on every call, so a change made through setBaseAPIUrl, setDevAPIUrl or resetBaseAPIUrl shows up
 * in the next URL built. The debug-build flag is held only in memory, so it must be set again on
 * each new instance; it forces logging on and is required for the privilege and testing-mode
 * settings to be read.
 */
package com.elvalio.kit.development;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.elvalio.app.app.FDTheme;

import java.util.Locale;

/**
 * Configuration utility holding device settings and building the API urls
 */


public class DeviceConfig {

    private static final String TAG = "DeviceConfig";

    public static final String BASE_API_URL_KEY = "base_api_url";
    public static final String DEBUG_LOGGING_KEY = "debug_logging";
    public static final String ENABLE_ALL_PRIVILEGES_KEY = "enable_all_privileges";
    public static final String TESTING_MODE_KEY = "testing_mode";
    public static final String LIVE_TRACKING_ENABLED_KEY = "live_tracking_enabled";
    public static final String DARK_THEME_ENABLED_KEY = "dark_theme_enabled";
    public static final String DATA_MODE_KEY = "data_mode";
    public static final String AUTO_LOOP = "auto_loop";
    public static final String POLAR_WEARLINK_REFLECTION_CONNECT_CALL = "polar_wearlink_reflection_connect_call";
    private static final String WEBLOCKER_BASE_API_PREFIX = "activity-tracking";
    private static final String WEBLOCKER_DEV_API_PREFIX = "dev-dot-activity-tracking";

    public static final String DEVICE_CONFIG_FILE = "device_config_file";

    private SharedPreferences sp;
    /**
     * Not persisted and false on a new instance until setDebugBuild is called.
     */
    private boolean isDebugBuild; // Enables debug-only settings such as privileges, testing mode and logging

    private static DeviceConfig instance = null;

    /**
     * The context is used only when the instance is first created; contexts passed on later calls
     * are ignored.
     */
    public static DeviceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConfig(context);
        }
        return instance;
    }

    public static DeviceConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("DeviceConfig instance does not exist. Be sure to call getInstance(Context) with a proper context first!");
        }
        return instance;
    }

    private DeviceConfig(Context context) {
        sp = context.getSharedPreferences(DEVICE_CONFIG_FILE, Context.MODE_PRIVATE);
    }

    public void setDebugBuild(boolean isDebugBuild) {
        this.isDebugBuild = isDebugBuild;
    }

    /**
     * Also drops the shared instance, so getInstance() throws until getInstance(Context) creates a
     * fresh one, whose debug-build flag starts false.
     */
    public void clear() {
        if (instance != null) {
            instance = null;
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Result is the secure base (protocol, stored prefix, domain, "rpc/"), then "json/", then the
     * given api string, so an api of "x" ends in "rpc/json/x".
     */
    public String getWeblockerAPI(String api) {
        String apiString = String.format("%s%s%s", getBaseAPIUrl(), "json/", api);
        DebugLog.i(TAG, "getWeblockerAPIString(): " + apiString);
        return apiString;
    }

    //
    // Same as getWeblockerAPI() but over http
    //

    public String getInsecureWeblockerAPI(String api) {
        String apiString = String.format("%s%s%s", getInsecureBaseAPIUrl(), "json/", api);
        DebugLog.i(TAG, "getInsecureWeblockerAPIString(): " + apiString);
        return apiString;
    }

    //
    //  Includes /rpc
    //
    public String getBaseAPIUrl() {
        //  Does not include json/

        String protocol = "https://";
        // The stored value is a host prefix, not a full URL: it goes between the protocol and the
        // domain, and the default prefix is used when nothing is stored.
        String elvalioType = sp.getString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX);
        String domain = ".appspot.com/";
        String base = String.format("%s%s%s%s", protocol, elvalioType, domain, "rpc/");

        return base;
    }


    //
    //  Same as getBaseAPIUrl() but over http
    //

    private String getInsecureBaseAPIUrl() {
        String protocol = "http://";
        String elvalioType = sp.getString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX);
        String domain = ".appspot.com/";
        String base = String.format("%s%s%s%s", protocol, elvalioType, domain, "rpc/");

        return base;


    }


    public String getURLStringWithPath(String pathPortion) {
        String elvalioType = sp.getString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX);
        String result;

        // Check to see if a '/' is already there (so we don't pivot our domain against sub domains
        if (pathPortion.startsWith("/")) {
            String protocol = "https://";
            String domain = ".appspot.com";
            result = String.format("%s%s%s", protocol, elvalioType, domain);
        } else {
            String protocol = "https://";
            String domain = ".appspot.com/";
            result = String.format("%s%s%s", protocol, elvalioType, domain);
        }

        // Append the requested path portion on the end
        result = String.format("%s%s", result, pathPortion);

        return result;
    }


    public String getInsecureURLStringWithPath(String pathPortion) {
        String elvalioType = sp.getString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX);
        String domain = ".appspot.com/";
        String result = String.format("%s%s%s", "http://", elvalioType, domain);  // http instead of https
        result = String.format("%s%s", result, pathPortion);
        return result;
    }

    public String getEmbedParamsAsString() {
        // Starts with "&", so it is meant to be appended to a URL that already has a query;
        // language is the default locale's code, such as "en".
        return String.format("&embed=true&language=%s&colortheme=%s", Locale.getDefault().getLanguage(), FDTheme.isDarkTheme() ? "dark" : "light");
    }

    public boolean isBaseAPIUrl() {
        // Also true when no prefix has been stored, because the default equals the compared
        // prefix.
        if (sp.getString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX).equals(WEBLOCKER_BASE_API_PREFIX))
            return true;
        else return false;
    }

    public void resetBaseAPIUrl() {
        // commit() writes synchronously, so the change is on disk before the method returns.
        sp.edit().putString(BASE_API_URL_KEY, WEBLOCKER_BASE_API_PREFIX).commit();
    }

    public void setDevAPIUrl() {
        sp.edit().putString(BASE_API_URL_KEY, WEBLOCKER_DEV_API_PREFIX).commit();
    }

    public void setBaseAPIUrl(String newServerUrl) {
        sp.edit().putString(BASE_API_URL_KEY, newServerUrl).commit();
    }

    public boolean isEnableAllPrivileges() {
        // Release builds always get false; on a debug build an unset value counts as true.
        if(!isDebugBuild) return false;
        return sp.getBoolean(ENABLE_ALL_PRIVILEGES_KEY, true);
    }

    public boolean isTestingMode() {
        if(!isDebugBuild) return false;
        return sp.getBoolean(TESTING_MODE_KEY, true);
    }

    public boolean isLiveTrackingEnabled() {
        return sp.getBoolean(LIVE_TRACKING_ENABLED_KEY, false);
    }

    public void setLiveTrackingEnabled(boolean enabled) {
        sp.edit().putBoolean(LIVE_TRACKING_ENABLED_KEY, enabled).commit();
    }

    public boolean isDarkTheme() {
        return sp.getBoolean(DARK_THEME_ENABLED_KEY, false);
    }

    public void setDarkTheme(boolean isNightMode) {
        sp.edit().putBoolean(DARK_THEME_ENABLED_KEY, isNightMode).commit();
    }

    public boolean isSimulationMode() {
        return sp.getBoolean(DATA_MODE_KEY, false);
    }

    public void setSimulationMode(boolean useSimulationData) {
        sp.edit().putBoolean(DATA_MODE_KEY, useSimulationData).commit();
    }

    /**
     * Unlike the other mode flags, an unset value counts as true.
     */
    public boolean isAutoLoopMode() {return  sp.getBoolean(AUTO_LOOP, true);}

    public void setAutoLoopMode(boolean loopMode) {sp.edit().putBoolean(AUTO_LOOP, loopMode).commit();}

    public boolean isDebugLoggingEnabled() {
        // A debug build returns true whatever is stored, so turning the stored flag off has no
        // effect there.
        if(isDebugBuild) return true; // Always debug if debug build
        return sp.getBoolean(DEBUG_LOGGING_KEY, false);
    }

    public void setDebugLoggingEnabled(boolean debugLogging) {
        // This line is logged before the new value is stored, so it reaches the log file only if
        // logging was already enabled.
        DebugLog.i(TAG, "setDebugLoggingEnabled(): " + debugLogging);
        sp.edit().putBoolean(DEBUG_LOGGING_KEY, debugLogging).commit();
    }

    public boolean usePolarWearlinkReflectionConnectCall() {
        return sp.getBoolean(POLAR_WEARLINK_REFLECTION_CONNECT_CALL, false);
    }

    public void setUsePolarWearlinkReflectionConnectCall(boolean value) {
        sp.edit().putBoolean(POLAR_WEARLINK_REFLECTION_CONNECT_CALL, value).commit();
    }

    public static String getDeviceInfo() {
        // Joins manufacturer and model with an underscore.
        return android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
    }

    public static String getAndroidVersion() {
        // An SDK level of 28 gives "Android_28".
        return "Android" + "_" + Build.VERSION.SDK_INT;
    }
}
