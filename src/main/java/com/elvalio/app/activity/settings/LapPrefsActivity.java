/*
 * Shows and edits the lap settings for one workout type, picked by the "ViewType" extra. Each
 * preference on the screen is bound to a shared-preferences file named after that workout type.
 * onCreate resolves the workout profile, points the fragment's preference manager at that file,
 * picks distance units and wires an hours-minutes-seconds picker for the duration. onResume copies
 * the profile's current values into the widgets and starts listening for changes to the file;
 * onPause stops listening. onSharedPreferenceChanged refreshes the duration summary and plays a
 * sample vibration, chime or popup when an alert switch is turned on.
 */
package com.elvalio.app.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.widgets.WorkoutAlert;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class LapPrefsActivity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LapPrefsActivity";

    /**
     * Resolved from the "ViewType" extra in onCreate; every later profile lookup and analytics
     * page name depends on it.
     */
    private WorkoutTypeDef workoutType;
    private WorkoutProfile profile;
    /**
     * workout names the shared-preferences file used for both the preference manager and the
     * change listener.
     */
    private String workout, autoLapType, distance;

    private SwitchPreferenceCompat lapScreenPref;
    private SwitchPreferenceCompat vibrateAlert;
    private ListPreference autoLapPref;
    private ListPreference distancePref;
    private Preference durationPref;
    private SwitchPreferenceCompat chimeAlert;
    private SwitchPreferenceCompat popUpAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine workout type
        if (getIntent().hasExtra("ViewType")) {
            int workoutTypeID = getIntent().getExtras().getInt("ViewType");
            workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutTypeID, 0);
        }

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.lap_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The per-workout profile is read from and written to throughout this activity, including
        // from the duration picker callback.
        profile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());

        workout = profile.getStringForWorkoutType(workoutType.getWorkoutType());

        // The manager is given the same file name and mode that onResume and onPause use to
        // register and unregister the listener, so that the listener sees what these preferences
        // write.
        PreferenceManager manager = fragment.getPreferenceManager();
        manager.setSharedPreferencesName(workout);
        manager.setSharedPreferencesMode(MODE_PRIVATE);

        lapScreenPref = (SwitchPreferenceCompat) fragment.findPreference("lapScreen");
        autoLapPref = (ListPreference) fragment.findPreference("autoLapType");
        distancePref = (ListPreference) fragment.findPreference("autoLapDistance");
        durationPref = fragment.findPreference("autoLapDuration");
        vibrateAlert = (SwitchPreferenceCompat) fragment.findPreference("lapVibrateAlert");
        chimeAlert = (SwitchPreferenceCompat) fragment.findPreference("lapChimeAlert");
        popUpAlert = (SwitchPreferenceCompat) fragment.findPreference("lapPopupAlert");

        /** To use the correct units below, need to check unit of system **/
        if (Profile.getInstance(getApplicationContext()).isUnitOfMeasureStandard()) {
            distancePref.setEntries(R.array.pref_autolap_distance_standard_entries);
            distancePref.setEntryValues(R.array.pref_autolap_distance_standard_values);
        } else {
            distancePref.setEntries(R.array.pref_autolap_distance_metric);
            distancePref.setEntryValues(R.array.pref_autolap_distance_metric_values);
        }

        // The duration is a free hours, minutes and seconds value rather than a list, so a picker
        // dialog is opened instead of a standard preference editor.
        durationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                HmsPickerBuilder hpb = new HmsPickerBuilder()
                        .setFragmentManager(LapPrefsActivity.this.getSupportFragmentManager())
                        .setStyleResId(FDTheme.isDarkTheme() ? R.style.NumberPicker_Dark : R.style.NumberPicker)
                        .addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
                            @Override
                            public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
                                // The picker's parts are folded into a total number of seconds;
                                // for example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725, which is
                                // stored as the string "3725". The summary is not set here;
                                // onSharedPreferenceChanged refreshes it when the
                                // "autoLapDuration" key changes.
                                int secs = hours * 3600;
                                secs += minutes * 60;
                                secs += seconds;
                                profile.setAutoLapDuration(secs + "");
                            }
                        });
                hpb.show();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_%s", workoutType.getAnalyticsPageName(), "lapPreferences"));

        // Register for preference changes
        getSharedPreferences(workout, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);

        // Enable button if setting is On
        lapScreenPref.setChecked(profile.isLapScreenOn());

        // Update summary text
        if (profile.getAutoLapType() != null) {
            autoLapPref.setValue(profile.getAutoLapType());
        }

        // Update summary text
        if (profile.getAutoLapDistance() != null) {
            distancePref.setValue(profile.getAutoLapDistance());
        }

        // Update summary text
        durationPref.setSummary(StringUtil.formatSeconds(profile.autoLapDuration(), false, false));

        //Update switch for alerts
        vibrateAlert.setChecked(profile.isLapVibrateAlertOn());
        chimeAlert.setChecked(profile.isLapChimeAlertOn());
        popUpAlert.setChecked(profile.isLapPopupAlertOn());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister for preference changes
        getSharedPreferences(workout, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the duration and the three alert keys lead to an action; the type and distance keys
        // are only logged.
        if (key.equals("autoLapType")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_TYPE");
        } else if (key.equals("autoLapDistance")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_DISTANCE");
        } else if (key.equals("autoLapDuration")) {
            DebugLog.i(TAG, "onSharedPreferenceChanced: TPREF_AUTOLAP_DURATION");
            durationPref.setSummary(StringUtil.formatSeconds(profile.autoLapDuration(), false, false));
        } else if (key.equals("lapVibrateAlert")) {
            // A sample plays only when the switch has just been turned on, and nothing happens
            // when it is turned off.
            if (vibrateAlert.isChecked()) {
                SoundUtil.getInstance(this).playVibrate(2000);
            }

        } else if (key.equals("lapChimeAlert")) {
            if (chimeAlert.isChecked()) {
                SoundUtil.getInstance(this).playInternalSound("Ping");
            }

        } else if (key.equals("lapPopupAlert")) {
            if (popUpAlert.isChecked()) {
                WorkoutAlert workoutAlert = new WorkoutAlert();
                // The demo is set up after the dialog has been shown through showNow, which runs
                // the fragment transaction at once instead of queueing it.
                workoutAlert.showNow(getFragmentManager(), "workoutAlert");

                workoutAlert.setUpSplitAlertDemo();
            }
        }
    }

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.lap_preferences;
    }
}
