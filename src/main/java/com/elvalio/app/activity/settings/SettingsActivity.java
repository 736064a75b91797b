/*
 * Main settings screen. A single shared click listener opens a different activity for each known
 * preference key. Switch preferences write their new values to other stores: dark theme to
 * DeviceConfig and Profile, Bluetooth auto-off to Profile, debug logging to DeviceConfig and live
 * tracking to AppConfig. onResume copies some of those stored values back into the switches. Debug
 * builds also get a development category, and a build-information item is added at the end of the
 * root screen.
 */
package com.elvalio.app.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.registration.EulaActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.sync.SyncLogActivity;
import com.elvalio.app.activity.targetzones.ZoneListActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.settings.WorkoutTypeListActivity;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;

/**
 * Activity for dealing with users settings on the app
 */
public class SettingsActivity extends BasePreferenceActivity {
    private static final String TAG = "SettingsActivity";
    /**
     * Keys of preferences that the click listener dispatches on; DEBUG_KEY, EULA_KEY and
     * DEV_SETTINGS_KEY are assigned in code to items created in addDevPreferenceCategory.
     */
    public static final String MY_UPGRADES_KEY = "myUpgrades",
                                MY_HEART_RATE_ZONES_KEY = "myHeartRateZones",
                                HOME_SCREEN_KEY = "homeScreen",
                                SYNC_LOG_KEY = "syncLog",
                                MY_SENSORS_KEY = "mySensors",
                                HEALTH_PARTNERS_KEY = "healthPartners",
                                DEBUG_KEY = "debug",
                                EULA_KEY = "eula",
                                DEV_SETTINGS_KEY = "devSettings",
                                SEND_DEBUG_LOG_KEY = "send_debug_log",
                                DEBUG_LOGGING_KEY = "debug_logging";
    private SwitchPreferenceCompat bluetoothAutoOff, darkTheme, debugLogging;
    private Preference liveTracking;
    private Profile profile;
    private AppConfig config;

    /**
     * Shared by every clickable item. Any key not listed returns false, so the click is reported
     * as not handled and the preference's own default behaviour applies. DEBUG_KEY and
     * SEND_DEBUG_LOG_KEY both open DataModeActivity and record the same page view.
     */
    private Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Every branch that does not return false assigns viewIntent before it reaches
            // startActivity.
            Intent viewIntent;
            String key = preference.getKey();
            if (MY_UPGRADES_KEY.equals(key)) {
                viewIntent = new Intent(SettingsActivity.this.getApplicationContext(), MyUpgradesActivity.class);
            } else if(MY_HEART_RATE_ZONES_KEY.equals(key)){
                viewIntent = new Intent(SettingsActivity.this.getApplicationContext(), ZoneListActivity.class);
            } else if(MY_SENSORS_KEY.equals(key)){
                viewIntent = new Intent(SettingsActivity.this.getApplicationContext(), MySensorsActivity.class);
            } else if(HEALTH_PARTNERS_KEY.equals(key)) {
                viewIntent = new Intent(SettingsActivity.this.getApplicationContext(), HealthPartnersActivity.class);
            } else if(DEBUG_KEY.equals(key)) {
                AppAnalyticsManager.getInstance().trackPageView("/sendDebugLogging");
                viewIntent = new Intent(SettingsActivity.this, DataModeActivity.class);
            } else if (EULA_KEY.equals(key)){
                AppAnalyticsManager.getInstance().trackPageView("/eulaFromSettings");
                viewIntent = new Intent(SettingsActivity.this, EulaActivity.class);
            }else if (DEV_SETTINGS_KEY.equals(key)){
                viewIntent = new Intent(SettingsActivity.this, DeveloperPrefsActivity.class);
            } else if (HOME_SCREEN_KEY.equals(key)) {
                AppAnalyticsManager.getInstance().trackPageView("/homeScreenSettingsFromSettings");
                viewIntent = new Intent(SettingsActivity.this, WorkoutTypeListActivity.class);
            } else if (SEND_DEBUG_LOG_KEY.equals(key)){
                AppAnalyticsManager.getInstance().trackPageView("/sendDebugLogging");
                viewIntent = new Intent(SettingsActivity.this, DataModeActivity.class);
            } else if (SYNC_LOG_KEY.equals(key)) {
                AppAnalyticsManager.getInstance().trackPageView("/syncLog");
                viewIntent = new Intent(SettingsActivity.this, SyncLogActivity.class);
            } else {
                return false;
            }
            startActivity(viewIntent);
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        getSupportActionBar().setTitle(R.string.settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profile = Profile.getInstance(getApplicationContext());
        config = Config.appConfig();

        PreferenceScreen rootScreen = (PreferenceScreen) fragment.findPreference("root_preference");
        // Only the root screen's direct children get the listener and the icon resizing. The loop
        // also runs before any item is added in code, so the development and build items are not
        // covered by it.
        for (int pref = 0, max = rootScreen.getPreferenceCount(); pref < max; ++pref) {
            Preference preference = rootScreen.getPreference(pref);
            preference.setOnPreferenceClickListener(listener);

            resizeIcon(preference);
        }

        // Wired on its own because the loop above reaches only the root screen's direct children.
        Preference sendLog = fragment.findPreference(SEND_DEBUG_LOG_KEY);
        sendLog.setOnPreferenceClickListener(listener);

        darkTheme = (SwitchPreferenceCompat) fragment.findPreference("dark_theme_enabled");
        // Dark theme and daylight are stored as opposites. Returning true lets the switch accept
        // the new value.
        darkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean darkThemeOn = (Boolean)o;
                DeviceConfig.getInstance(SettingsActivity.this).setDarkTheme(darkThemeOn);
                profile.setDaylightEnabled(!darkThemeOn);

                AppAnalyticsManager.getInstance().trackEvent("ButtonClick", darkThemeOn ? "darkThemeOn" : "darkThemeOff", "", 0);

                // The Handler posts to the thread that creates it. After 250 ms it brings
                // MainActivity to the top with CLEAR_TOP and closes this screen, by which time
                // this callback has returned and the switch has taken its new value.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SettingsActivity.this, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }, 250);

                return true;
            }
        });

        bluetoothAutoOff = (SwitchPreferenceCompat) fragment.findPreference("bluetoothAutoOff");
        bluetoothAutoOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean bluetoothOffEnabled = (Boolean)o;
                DebugLog.i(TAG, String.format("Bluetooth Auto Off %s", bluetoothOffEnabled ? "Enabled" : "Disabled"));
                profile.setBluetoothAutoOffEnabled(bluetoothOffEnabled);

                // The analytics label is read back from the profile after the write, so it matches
                // the value the profile now reports.
                AppAnalyticsManager.getInstance().trackEvent("ButtonClick", profile.isBluetoothAutoOffEnabled() ? "appPreferences_bluetoothAutoOff_on" : "appPreferences_bluetoothAutoOff_off", "", 0);

                return true;
            }
        });

        debugLogging = (SwitchPreferenceCompat) fragment.findPreference(DEBUG_LOGGING_KEY);
        debugLogging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean logging = (Boolean)newValue;
                DeviceConfig.getInstance(getApplicationContext()).setDebugLoggingEnabled(logging);
                return true;
            }
        });

        // The development category exists only in debug builds; in other builds the DEBUG_KEY,
        // EULA_KEY and DEV_SETTINGS_KEY branches of the listener are never reached from these
        // added items.
        if (ElvalioAppBuild.isDebugBuild()) {
            addDevPreferenceCategory();
        }

        addBuildInformationSetting();

        /**Live Tracking Preference**/
        liveTracking = fragment.findPreference("liveTracking");
        setIcon(liveTracking, R.drawable.live_tracking_icon);
        ((SwitchPreferenceCompat)liveTracking).setChecked(config.liveTrackingEnabled());

        /**Star users get no summary text**/
        if(ElvalioAppPrivileges.isStarEnabled(this)){
            liveTracking.setSummary("");
        }

        // Users who are not star-enabled are sent to MyUpgradesActivity, and returning false
        // leaves the switch unchanged. Star-enabled users have the new value stored in AppConfig,
        // and returning true lets the switch change.
        liveTracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (!ElvalioAppPrivileges.isStarEnabled(SettingsActivity.this)){
                    Intent showLiveTrackingUpsell = new Intent(SettingsActivity.this, MyUpgradesActivity.class);
                    startActivity(showLiveTrackingUpsell);
                } else {
                    boolean enabled = (Boolean) o;

                    config.setLiveTrackingEnabled(enabled);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/userSettings");
        // Initialize with the current setting
        darkTheme.setChecked(DeviceConfig.getInstance(this).isDarkTheme());
        bluetoothAutoOff.setChecked(profile.isBluetoothAutoOffEnabled());
        debugLogging.setChecked(DeviceConfig.getInstance(this).isDebugLoggingEnabled());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a development category with the debug log, terms and conditions
     * and developer settings items; only called in debug builds
     */
    private void addDevPreferenceCategory() {
        // The category is added to the root screen before it gets any children, because items
        // added to a group take their preference manager from that group.
        PreferenceCategory devCategory = new PreferenceCategory(SettingsActivity.this);
        devCategory.setTitle(getString(R.string.development));
        devCategory.setKey("dev");

        PreferenceScreen ps = (PreferenceScreen) fragment.getPreferenceManager().findPreference("root_preference");
        ps.addPreference(devCategory);

        Preference sendDebugLog = new Preference(SettingsActivity.this);
        Preference eulaLog = new Preference(SettingsActivity.this);
        sendDebugLog.setTitle(getString(R.string.debug_log));
        eulaLog.setTitle(getString(R.string.terms_and_conditions));
        sendDebugLog.setSummary(getString(R.string.issues_tap_to_send_debug_log));
        sendDebugLog.setKey(DEBUG_KEY);
        eulaLog.setKey(EULA_KEY);
        sendDebugLog.setOnPreferenceClickListener(listener);
        eulaLog.setOnPreferenceClickListener(listener);
        // Finds the same category again through the "dev" key set above.
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference("dev");
        category.addPreference(sendDebugLog);
        category.addPreference(eulaLog);
        Preference devSettings = new Preference(SettingsActivity.this);
        devSettings.setTitle(R.string.developer_settings);
        devSettings.setKey(DEV_SETTINGS_KEY);
        devSettings.setOnPreferenceClickListener(listener);
        category.addPreference(devSettings);

    }

    /**
     * Displays the build version information as a non-clickable item
     */
    private void addBuildInformationSetting() {
        // The summary has two lines, for example "Version X" followed by "Build N (time)". The
        // item has no key and no click listener, so tapping it does nothing. It is added last in
        // onCreate, so it comes after the development category when one exists.
        Preference buildPreference = new Preference(SettingsActivity.this);
        String summary = "Version " + ElvalioAppBuild.getAppVersion(SettingsActivity.this);
        summary += "\nBuild "+ ElvalioAppBuild.getAppVersionCode(SettingsActivity.this) + " (" + ElvalioAppBuild.getAppBuildTime() + ")";
        buildPreference.setSummary(summary);
        PreferenceScreen ps = (PreferenceScreen) fragment.getPreferenceManager().findPreference("root_preference");
        ps.addPreference(buildPreference);
    }

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.settings;
    }
}
