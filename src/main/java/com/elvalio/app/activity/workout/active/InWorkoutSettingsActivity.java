/*
 * Shows the in-workout options for one workout type on the preference fragment that the base class
 * provides. onCreate reads the type number from the "ViewType" extra and points the fragment's
 * preference manager at a private preferences file named for that type. It also loads the type's
 * profile and activity config. onResume syncs the volume slider with the music stream and calls
 * setUpPreferences to attach the listeners. Each listener writes its change straight to the audio
 * manager, the global profile, the activity config or the workout profile.
 */
package com.elvalio.app.activity.workout.active;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.util.LockOrientation;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;

public class InWorkoutSettingsActivity extends BasePreferenceActivity
{
    private static final String TAG = "InWorkoutSettingsActivity";
    private AudioManager audioManager;
    private int currentVolume;
    PreferenceManager prefMgr;
    private Profile profile;
    private WorkoutProfile workoutProfile;
    private SeekBarPreference  volumeControlPref;
    private ActivityConfig activityConfig;
    /**
     * Stays 0 when the launching intent has no "ViewType" extra, and that 0 is then passed to
     * WorkoutProfile, the preferences file name and Config.
     */
    private int workoutType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        if (getIntent().hasExtra("ViewType")) {
            workoutType = getIntent().getExtras().getInt("ViewType");
        }
        getSupportActionBar().setTitle(R.string.options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        prefMgr = fragment.getPreferenceManager();
        volumeControlPref = (SeekBarPreference)fragment.findPreference("voiceFeedbackVolume");
        profile = Profile.getInstance(getApplicationContext());
        workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType);
        // The file name comes from the workout profile for this type, so each workout type keeps
        // its preference values in its own file.
        String prefName = workoutProfile.getStringForWorkoutType(workoutType);
        prefMgr.setSharedPreferencesName(prefName);
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // Supplies the orientation and voice-feedback values that setUpPreferences shows and that
        // the listeners update.
        activityConfig = Config.activityConfig(workoutType);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/inWorkoutOptionsGear");
        // Runs on every resume, so an orientation picked in the list below is applied again when
        // the user comes back to this screen.
        LockOrientation.setRequestedOrientation(activityConfig.lockOrientation(), this);

        // initialize the voice feedback volume components
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The maximum is set before the value because the slider limits its value to its maximum;
        // setting the value first against an older, smaller maximum could cut it short.
        volumeControlPref.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The volume is read again on every resume, so a change made elsewhere while this screen
        // was hidden shows up on the slider.
        volumeControlPref.setValue(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeControlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Integer theVolume = (Integer)newValue;
                DebugLog.i(TAG, "volume level " + theVolume + " out of " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                // The slider's value runs from 0 up to the stream maximum set above, so it can be
                // passed to the music stream without scaling; FLAG_PLAY_SOUND plays a sound at the
                // new level.
                currentVolume = theVolume.intValue();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
        });

        /* Set up all the preferences in this screen */
        setUpPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returns false even though the up button was handled here; the screen simply
                // closes.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpPreferences()
    {
        /**
         * On lap click, returns a lap result to the parent activity and closes this screen.
         */
        fragment.findPreference("lap").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackEvent("ButtonClick", "lapButtonTap", "", 0);
                setResult(1);
                finish();
                return false;
            }
        });

        /**
         * Set Daylight mode.  This is a global setting, not workout-specific.
         */
        SwitchPreferenceCompat daylightModeEnabledPref = (SwitchPreferenceCompat)fragment.findPreference("daylightEnabled");
        // The switch takes its state from the global profile rather than from this type's
        // preferences file, so every workout type shows the same daylight value.
        daylightModeEnabledPref.setChecked(profile.isDaylightEnabled());
        fragment.findPreference("daylightEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                DebugLog.i(TAG, "daylight mode clicked");
                boolean daylight = (Boolean) newValue;
                profile.setDaylightEnabled(daylight);
                AppAnalyticsManager.getInstance().trackEvent("ButtonClick", daylight ? "daylightModeOn" : "daylightModeOff", "",0);
                return true;
            }
        });

        /**
         * Tell the OS how to handle orientation.
         */
        ListPreference lockOrientationPref = (ListPreference)fragment.findPreference("lockOrientation");
        // The list starts from the activity config's value; the listener both saves the new choice
        // there and applies it to this screen at once.
        lockOrientationPref.setValue(activityConfig.lockOrientation());
        fragment.findPreference("lockOrientation").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                String orientation = (String)newValue;
                activityConfig.setLockOrientation(orientation);
                LockOrientation.setRequestedOrientation(orientation, InWorkoutSettingsActivity.this);
                return true;
            }
        });

        /**
         * Present the user with a simple checkbox to enable voice feedback, or launch the
         * voice feedback settings activity
         */
        SwitchPreferenceCompat enableVoiceFeedbackPref = (SwitchPreferenceCompat)fragment.findPreference("enableFeedback");
        // The switch mirrors the activity config, and the listener writes back to the config
        // rather than relying on the preferences file alone.
        enableVoiceFeedbackPref.setChecked(activityConfig.voiceFeedbackEnabled());

        fragment.findPreference("enableFeedback").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                boolean voiceFeedbackEnabled = (Boolean) newValue;
                activityConfig.setVoiceFeedbackEnabled(voiceFeedbackEnabled);
                // Raises the workout profile's voice-profile-changed flag every time the switch
                // changes, whichever way it is flipped.
                workoutProfile.setVoiceProfileChanged(true);
                return true;
            }
        });
        fragment.findPreference("voiceFeedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent vpActivity = new Intent(getApplicationContext(), VoicePrefsActivity.class);
                // Passes the same type number under "ViewType", so the voice settings screen opens
                // for the current workout type.
                vpActivity.putExtra("ViewType", workoutType);
                startActivity(vpActivity);
                return false;
            }
        });

    }

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.in_workout_preferences;
    }
}
