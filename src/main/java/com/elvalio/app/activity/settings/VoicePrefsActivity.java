/*
 * Shows a settings screen for spoken workout feedback for one workout type, chosen by the
 * "ViewType" intent extra. onCreate points the fragment's preference manager at a private
 * preferences file named after that workout type and looks up each preference by key. It attaches
 * change listeners that flag the voice profile as changed, and removes the pace switch, the speed
 * switch or both, depending on the workout type. onResume then loads current values from the
 * WorkoutProfile and ActivityConfig into the widgets and binds the volume slider to the system
 * music stream. Fields are filled in onCreate and read in onResume, so that order is required.
 */
package com.elvalio.app.activity.settings;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class VoicePrefsActivity extends BasePreferenceActivity {
    /**
     * Filled only when the intent carries a ViewType extra, and read by the rest of onCreate and
     * by onResume.
     */
    private WorkoutTypeDef workoutType;
    private ActivityConfig config;
    private WorkoutProfile profile;
    private String workoutTypeString;
    private AudioManager audioManager;
    private ListPreference elapsedPref,  genderPref, distancePref, caloriePref;
    private SeekBarPreference volumeControlPref;
    private SwitchPreferenceCompat voiceFeedbackMasterSwitch, distanceSwitch, timeSwitch, paceSwitch, caloriesSwitch,
            zoneNameSwitch, zoneRangeSwitch, speedSwitch, currentBPMSwitch;
    /**
     * Music stream level, read in onResume and replaced whenever the volume slider moves.
     */
    private int currentVolume;

    private static final String TAG = "VoicePrefsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("ViewType")) {
            workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"), 0);
        }
        // Tracking starts under the simple class name here and is finished under the same name in
        // onDestroy, so the two calls pair up.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(workoutType.getDisplayTitle() + " " + getString(R.string.voice_settings));
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        profile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());
        workoutTypeString = profile.getStringForWorkoutType(workoutType.getWorkoutType());
        config = Config.activityConfig(workoutType.getWorkoutType());
        // Each workout type keeps its voice settings in its own private preferences file, named by
        // the profile's string for that type, so the same keys hold separate values per workout
        // type.
        PreferenceManager preferenceManager = fragment.getPreferenceManager();
        preferenceManager.setSharedPreferencesName(workoutTypeString);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        voiceFeedbackMasterSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableFeedback");
        // Besides letting the switch store its new state by returning true, the listener writes it
        // straight into the activity config and flags the voice profile as changed.
        voiceFeedbackMasterSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean updatedValue = (Boolean) o;
                config.setVoiceFeedbackEnabled(updatedValue);
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });
        genderPref = (ListPreference) fragment.findPreference("voiceType");
        genderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String updatedValue = (String) o;
                // The chosen entry is set on the list here, and returning true also lets the
                // preference accept it; the profile is then flagged so the voice settings are
                // known to have changed.
                genderPref.setValue(updatedValue);
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });
        // Its change listener is attached in onResume, after the slider's range and value come
        // from the audio manager.
        volumeControlPref = (SeekBarPreference) fragment.findPreference("voiceFeedbackVolume");

        // These two switches get no listener, so their state changes only through the preference
        // file and the values set in onResume.
        zoneNameSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRZone");
        zoneRangeSwitch = (SwitchPreferenceCompat) fragment.findPreference("enableHRRange");

        caloriePref = (ListPreference) fragment.findPreference("caloriesList");
        caloriePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String updatedValue = (String) o;
                caloriePref.setValue(updatedValue);
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });
        elapsedPref = (ListPreference) fragment.findPreference("elapsedTime");
        elapsedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String updatedValue = (String) o;
                elapsedPref.setValue(updatedValue);
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });
        distancePref = (ListPreference) fragment.findPreference("distanceList");
        distancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String updatedValue = (String) o;
                distancePref.setValue(updatedValue);
                profile.setVoiceProfileChanged(true);
                return true;
            }
        });


        // Like the zone switches, these item switches have no change listener and do not flag the
        // voice profile when toggled.
        currentBPMSwitch = (SwitchPreferenceCompat) fragment.findPreference("currentBPM");

        caloriesSwitch = (SwitchPreferenceCompat) fragment.findPreference("calories");
        distanceSwitch = (SwitchPreferenceCompat) fragment.findPreference("distance");
        timeSwitch = (SwitchPreferenceCompat) fragment.findPreference("time");
        paceSwitch = (SwitchPreferenceCompat) fragment.findPreference("pace");
        speedSwitch = (SwitchPreferenceCompat) fragment.findPreference("speed");

        // The distance announcement choices follow the user's unit system, switching both the
        // shown labels and the stored values between the standard and metric arrays.
        if (Profile.getInstance(this).isUnitOfMeasureStandard()) {
            distancePref.setEntries(R.array.pref_voice_distance_standard_entries);
            distancePref.setEntryValues(R.array.pref_voice_distance_standard_values);
        } else {
            distancePref.setEntries(R.array.pref_voice_distance_metric_entries);
            distancePref.setEntryValues(R.array.pref_voice_distance_metric_values);
        }
        PreferenceCategory spokenCategory = (PreferenceCategory) fragment.findPreference("spoken");
        // Example: an indoor-only type loses both switches, an outdoor type that defaults to pace
        // keeps pace and loses speed, and any other outdoor type keeps speed and loses pace.
        if (workoutType.isWorkoutTypeDefinitionIndoorsOnly()) {
            // remove the pace and speed switches for indoor workouts and never show them
            spokenCategory.removePreference(fragment.findPreference("pace"));
            spokenCategory.removePreference(fragment.findPreference("speed"));
        } else {
            // outdoor workouts show either pace or speed, depending on the workout type's default
            if (!workoutType.isDefaultUsePace()) {
                spokenCategory.removePreference(fragment.findPreference("pace"));
            } else {
                spokenCategory.removePreference(fragment.findPreference("speed"));
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // The page name is built as a slash, the workout type's analytics page name, then
        // "_voiceSettings".
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_voiceSettings",workoutType.getAnalyticsPageName()));
        // Each resume re-syncs the widgets from the config and profile, so values shown always
        // match those sources rather than only the preference file.
        voiceFeedbackMasterSwitch.setChecked(config.voiceFeedbackEnabled());
        // A null value from the profile leaves the list showing whatever value it already holds;
        // the same rule applies to calories, elapsed time and distance below.
        if (profile.getVoiceType()!=null){
        genderPref.setValue(profile.getVoiceType());
        }
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The slider's range and position come from the system music stream, so volume changes
        // made elsewhere, such as with hardware keys, show up on return. Example: with a maximum
        // of 15 and a current level of 7, the slider shows 7 of 15.
        volumeControlPref.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeControlPref.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeControlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int updatedVolume = (Integer) o;
                DebugLog.i(TAG, "volume level " + updatedVolume + " out of " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                currentVolume = updatedVolume;
                // The new level is applied to the music stream at once, and FLAG_PLAY_SOUND plays
                // a sound so the user hears the chosen loudness.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
        });
        zoneNameSwitch.setChecked(profile.isHeartSwitchOn());
        zoneRangeSwitch.setChecked(profile.isZoneSwitchOn());

        if (profile.getCalories()!=null){
            caloriePref.setValue(profile.getCalories());
        }
        if (profile.getElapsedTime()!=null){
        elapsedPref.setValue(profile.getElapsedTime());
        }
        if (profile.getDistance()!=null){
            distancePref.setValue(profile.getDistance());
              }
        currentBPMSwitch.setChecked(profile.isCurrentBPMSwitchOn());
        caloriesSwitch.setChecked(profile.isCaloriesSwitchOn());
        distanceSwitch.setChecked(profile.isDistanceSwitchOn());
        timeSwitch.setChecked(profile.isTimeSwitchOn());
        // These lines run whether or not the pace or speed switch was taken out of the spoken
        // category in onCreate.
        paceSwitch.setChecked(profile.isPaceSwitchOn());
        speedSwitch.setChecked(profile.isSpeedSwitchOn());
    }

    /**
     * Nothing beyond the superclass happens on pause; choices are applied as they change, through
     * the listeners.
     */
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, while any other item goes to the superclass handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getPreferencesXMLResource() {
        // Every key looked up in onCreate, such as "enableFeedback", "voiceType" and the "spoken"
        // category, comes from this preferences resource.
        return R.xml.voice_preferences;
    }

}
