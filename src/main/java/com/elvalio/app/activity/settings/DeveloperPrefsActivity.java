/*
 * Shows a developer settings screen whose preferences use the "device_config_file" preference
 * file, and reacts to changes written to that file. onCreate looks up the preferences, sets the
 * switches and the API URL summary from DeviceConfig, and attaches two click actions. onResume and
 * onPause add and remove a change listener on the same file, so onSharedPreferenceChanged only
 * runs while the screen is in the foreground. That handler acts on the changed key: a new base URL
 * refreshes its summary and calls Weblocker.reset, the data mode key shows an alert for the new
 * mode, the theme key relaunches MainActivity, and live tracking is copied into the app config.
 */
package com.elvalio.app.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.MainActivity;
import com.elvalio.app.activity.testpackage.TestActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.AlertUtil;

public class DeveloperPrefsActivity extends BasePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "DeveloperPrefsActivity";
    /**
     * Key of the preference that restores the base API URL; onCreate looks it up to attach its
     * click handler.
     */
    private static final String RESET_BASE_API_URL_KEY = "reset_base_api_url";

    /**
     * Set in onCreate; the click handlers and onSharedPreferenceChanged read these fields, so they
     * depend on onCreate having run first.
     */
    private DeviceConfig deviceConfig;
    private AppConfig config;
    private ListPreference baseAPIUrl;
    private Preference textToSpeechTest;
    /**
     * These switches are only used to show their starting state; their changes reach
     * onSharedPreferenceChanged by key, not through these fields.
     */
    private SwitchPreferenceCompat allowAllUpgrades, testMode,liveTracking, darkTheme, dataSimulatorMode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        DebugLog.i(TAG, "onCreate()");

        deviceConfig = DeviceConfig.getInstance(this);
        config = Config.appConfig();

		getSupportActionBar().setTitle(R.string.developer_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Preferences on this screen are stored in the DeviceConfig preference file
        PreferenceManager prefManager = fragment.getPreferenceManager();
		// Gives the fragment's preferences the same file name that onResume, onPause and
		// onSharedPreferenceChanged use for the listener, so toggles on this screen are the
		// changes the handler receives.
		prefManager.setSharedPreferencesName("device_config_file");
		prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        baseAPIUrl = (ListPreference)fragment.findPreference("base_api_url");
        textToSpeechTest = fragment.findPreference("DEVICE_CONFIG_TEXT_TO_SPEECH_KEY");
        allowAllUpgrades = (SwitchPreferenceCompat)fragment.findPreference("enable_all_privileges");
        testMode = (SwitchPreferenceCompat) fragment.findPreference("testing_mode");
        liveTracking = (SwitchPreferenceCompat) fragment.findPreference("live_tracking_enabled");
        darkTheme = (SwitchPreferenceCompat) fragment.findPreference("dark_theme_enabled");
        dataSimulatorMode = (SwitchPreferenceCompat)fragment.findPreference("data_mode");

        // The summary shows the URL DeviceConfig currently returns, not the list entry's label.
        updateBaseAPIUrlSummary();

        // Set the current state of the switches
        allowAllUpgrades.setChecked(DeviceConfig.getInstance(this).isEnableAllPrivileges());
        // Each switch state comes from a DeviceConfig getter, fetched through getInstance again
        // instead of through the deviceConfig field.
        testMode.setChecked(DeviceConfig.getInstance(this).isTestingMode());
        liveTracking.setChecked(DeviceConfig.getInstance(this).isLiveTrackingEnabled());
        darkTheme.setChecked(DeviceConfig.getInstance(this).isDarkTheme());
        dataSimulatorMode.setChecked(DeviceConfig.getInstance(this).isSimulationMode());

		// The reset goes through DeviceConfig and the summary is then refreshed by hand. Returning
		// true marks the click as handled.
		fragment.findPreference(RESET_BASE_API_URL_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(final Preference preference) {

                deviceConfig.resetBaseAPIUrl();
                updateBaseAPIUrlSummary();

				return true;
			}
		});

        // The speech test entry is found again by key rather than through the textToSpeechTest
        // field, and opens TestActivity.
        fragment.findPreference("DEVICE_CONFIG_TEXT_TO_SPEECH_KEY").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {

                Intent intent = new Intent(DeveloperPrefsActivity.this, TestActivity.class);
                startActivity(intent);

                return true;
            }
        });
	}


    @Override
    protected void onResume() {
        super.onResume();
        // Register the listener whenever a key changes
        getSharedPreferences("device_config_file", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener whenever app is paused
        getSharedPreferences("device_config_file", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow closes this screen instead of navigating to a parent activity.
			case android.R.id.home:
				finish();
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // The listener is removed while this handler runs and added back at the end, so writes to
        // the same file made during handling do not call back into this method.
        getSharedPreferences("device_config_file", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

        if (key.equals("base_api_url")) {
            // We need to reset the Weblocker
            updateBaseAPIUrlSummary();
            Weblocker.reset();
        } else if (key.equals("data_mode")) {
            // The mode is read back from DeviceConfig rather than from the sharedPreferences
            // argument, so the alert matches what DeviceConfig reports.
            if (deviceConfig.isSimulationMode()) {
                simulatorEnabled();
            } else {
                simulatorDisabled();
            }

        } else if (key.equals("dark_theme_enabled")) {

            // Restart the application so the new theme can take effect
            Toast.makeText(this, R.string.restarting_application, Toast.LENGTH_LONG).show();

            // The one-second delay leaves the toast visible before MainActivity starts.
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the
            // task, and this screen then finishes.
            new Handler().postDelayed(new Runnable(){
                public void run() {

                    Intent intent = new Intent(DeveloperPrefsActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
        } else if (key.equals("live_tracking_enabled")) {

            // Copies the stored flag into AppConfig so that both configs agree.
            config.setLiveTrackingEnabled(deviceConfig.isLiveTrackingEnabled());

        }
        getSharedPreferences("device_config_file", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs at startup, after a URL change and after a reset, so the summary always follows
     * DeviceConfig's value.
     */
    void updateBaseAPIUrlSummary(){
        final String base = deviceConfig.getBaseAPIUrl();
        baseAPIUrl.setSummary(base);
    }

    /**
     * Alert shown when data mode turns on; simulatorDisabled is its counterpart for when it turns
     * off.
     */
    void simulatorEnabled() {
        AlertUtil.show(this, getString(R.string.elvalio_simulation_mode),
                getString(R.string.choosing_simulation_mode_will_tell_elvalio_etc), null);
    }

    void simulatorDisabled() {
        AlertUtil.show(this, getString(R.string.elvalio_sensors_mode),
                getString(R.string.you_may_now_use_sensors_etc), null);
    }

    /**
     * Supplies the preference XML for this screen. Every key looked up in onCreate must exist
     * there, because the findPreference results are used without null checks.
     */
    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.prefs_developer_settings;
    }

}
