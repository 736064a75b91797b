/*
 * Serves as the settings and launch screen for one workout type. onCreate resolves the type
 * definition from the "ViewType" extra and loads that type's workout profile, the app config and
 * the type's activity config. It then titles and adds icons to the preferences from the XML and
 * attaches their listeners. For indoor-only types it removes the outdoor launch entry, and it
 * finally builds the sensor list. The launch entries prepare a workout through WorkoutManager,
 * start WorkoutActivity and close this screen. Child screens started for a result report back
 * through onActivityResult, which either closes this screen or rebuilds the sensor list. onResume
 * refreshes the voice and lap icons that the child screens can change.
 */
package com.elvalio.app.activity.workout.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.elvalio.app.R;
import com.elvalio.app.activity.BasePreferenceActivity;
import com.elvalio.app.activity.assessment.AssessmentListActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.LapPrefsActivity;
import com.elvalio.app.activity.settings.VoicePrefsActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.ManualEntryActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.sensors.ActiveSensors;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

public class WorkoutPrefsActivity extends BasePreferenceActivity
{
    private static final String TAG = "WorkoutPrefsActivity";

    /**
     * Resolved once in onCreate; the listeners, analytics paths and child-screen intents all read
     * their type number and page name from it.
     */
    private WorkoutTypeDef workoutType;
    private WorkoutProfile workoutProfile; /* store workout-specific preferences here */
    private AppConfig config;
    /**
     * Lives only as long as this screen and is obtained from Config for the current type.
     */
    private ActivityConfig activityConfig; /* store activity-specific preferences here */
    private Preference launchOutdoorWorkout, launchIndoorWorkout, launchFitnessAssessment, manualWorkoutEntry;
    private Preference liveTracking, voiceFeedback, quickStartCountdown, laps;
    private List<Sensor> sensorList;

    /**
     * Request codes for the child screens; onActivityResult tells the returning screens apart by
     * these values.
     */
    private static final int MY_SENSORS_ACTIVITY_REQUEST_CODE   =   254;
    private static final int FITNESS_ASSESSMENT_REQUEST_CODE    =   253;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("ViewType")) {
            workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"), 0);
        }

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        // Dereferences workoutType directly, so onCreate relies on the "ViewType" extra having
        // been present.
        getSupportActionBar().setTitle(workoutType.getDisplayTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType.getWorkoutType());
        config = Config.appConfig();
        activityConfig = Config.activityConfig(workoutType.getWorkoutType());
        launchOutdoorWorkout = fragment.findPreference("launchOutdoorWorkout");
        launchOutdoorWorkout.setTitle(String.format(getString(R.string.outdoor_type),workoutType.getDisplayTitle()));
        // The outdoor and indoor entries both use the type's own image from ElvalioWorkoutTypes.
        setIcon(launchOutdoorWorkout, ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType));
        launchIndoorWorkout = fragment.findPreference("launchIndoorWorkout");

        if (workoutType.getWorkoutType() == 4) {
            // For workout type 4 the indoor entry shows only the display title, without the
            // indoor_type wording used for the other types.
            launchIndoorWorkout.setTitle(String.format("%s",workoutType.getDisplayTitle()));
        } else {
            launchIndoorWorkout.setTitle(String.format(getString(R.string.indoor_type),workoutType.getDisplayTitle()));
        }
        setIcon(launchIndoorWorkout, ElvalioWorkoutTypes.getImageResourceByWorkoutType(this, workoutType));

        launchFitnessAssessment = fragment.findPreference("fitnessAssessments");
        launchFitnessAssessment.setTitle(R.string.fitness_assessments);
        setIcon(launchFitnessAssessment, R.drawable.upgrade_icon_assessment);

        manualWorkoutEntry = fragment.findPreference("manualWorkoutEntry");
        manualWorkoutEntry.setTitle(R.string.manual_entry);
        setIcon(manualWorkoutEntry, R.drawable.manual_entry_button);

        liveTracking = fragment.findPreference("liveTracking");
        setIcon(liveTracking, R.drawable.live_tracking_icon);
        ((SwitchPreferenceCompat) liveTracking).setChecked(config.liveTrackingEnabled());

        // handle Star enabled
        if (ElvalioAppPrivileges.isStarEnabled(this) == true) {
            // For Star members the summary from the XML is cleared; everyone else keeps it.
            liveTracking.setSummary("");
        }
        voiceFeedback = fragment.findPreference("voiceFeedback");

        laps = fragment.findPreference("laps");
        quickStartCountdown = fragment.findPreference("quickStartCountdown");
        // The summary is built as seconds plus a label; for example, 10 stored seconds shows "10"
        // followed by the _seconds string, and the picker listener rebuilds it the same way.
        quickStartCountdown.setSummary(workoutProfile.getCountdownTimerSeconds() + " " + getString(R.string._seconds));
        setIcon(quickStartCountdown, R.drawable.settings_countdown);

        // Set whatever we want to launch via click
        setPreferenceClickListeners();

        // if this workout is indoors only, don't show the outdoor option
        if (workoutType.isWorkoutTypeDefinitionIndoorsOnly()) {
            PreferenceCategory launchWorkoutCategory = (PreferenceCategory)fragment.findPreference("launchWorkoutCategory");
            // The outdoor entry's click listener was already attached above, but once the entry is
            // removed from its category the user can no longer reach it.
            launchWorkoutCategory.removePreference(launchOutdoorWorkout);
        }
        // Fill in the sensor list and listen for any changes in it.
        refreshSensorList();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Builds a per-type page path; a page name of "run" gives "/run_workoutSettings".
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_workoutSettings", workoutType.getAnalyticsPageName()));

        // set the icons according to the click status of the preference
        int icon = activityConfig.voiceFeedbackEnabled() ? R.drawable.voice_alerts_on : R.drawable.voice_alerts_off;
        // Recomputed on each resume because the voice and lap child screens can change these
        // settings while this screen is paused.
        setIcon(voiceFeedback, icon);

        icon = workoutProfile.isLapScreenOn() ? R.drawable.lap_small_button_on : R.drawable.lap_small_button;
        setIcon(laps, icon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (activityConfig.isCustom()) {
            // Only custom activity types get a "Remove" item; onOptionsItemSelected matches it by
            // this exact title text, so the two strings must stay equal.
            menu.add("Remove").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
        }

        if (item.getTitle().equals("Remove")) {
            // Deletes the type and finishes, then still passes the item on to the superclass.
            deleteActivityType();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case FITNESS_ASSESSMENT_REQUEST_CODE:
                // An assessment screen ends this one by returning 254, its request code plus one.
                // Manual entry is also started with this request code, so a 254 from it closes
                // this screen as well.
                if (resultCode == FITNESS_ASSESSMENT_REQUEST_CODE + 1) {
                    finish();
                }
                break;

            case MY_SENSORS_ACTIVITY_REQUEST_CODE:
                // Any return from the sensors screen rebuilds the list, whatever result code it
                // sends, because sensors may have been added, removed or renamed there.
                refreshSensorList();
                break;

            default:
                break;
        }
    }

    private void deleteActivityType()
    {
        // Removes the type from both registries before closing, since this screen was built around
        // the definition that is being deleted.
        ActivityTypeDefinitions.getInstance().removeActivityType(activityConfig);
        WorkoutTypeDefManager.getInstance().removeWorkoutType(workoutType);
        finish();
    }

    private void setPreferenceClickListeners()
    {
        launchOutdoorWorkout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_launchOutdoorWorkout",workoutType.getAnalyticsPageName()));
                // Clears any selected routine so the new workout starts without one, then sets the
                // workout up for outdoor location.
                RoutineDefinitions.getInstance().setSelectedRoutine(null);
                WorkoutType.WorkoutLocation location = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
                WorkoutManager.getInstance(getApplicationContext()).setupWorkout(workoutType, false, location);
                // NEW_TASK with CLEAR_TOP brings up the workout screen, and finish() closes this
                // one so Back does not return here.
                startActivity(new Intent(WorkoutPrefsActivity.this, WorkoutActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        });

        launchIndoorWorkout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_launchIndoorWorkout",workoutType.getAnalyticsPageName()));
                RoutineDefinitions.getInstance().setSelectedRoutine(null);
                WorkoutType.WorkoutLocation location = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS;
                // Same sequence as the outdoor launch, except the location is indoors.
                WorkoutManager.getInstance(getApplicationContext()).setupWorkout(workoutType, false, location);
                startActivity(new Intent(WorkoutPrefsActivity.this, WorkoutActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        });

        launchFitnessAssessment.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_fitnessAssessments", workoutType.getAnalyticsPageName()));
                Intent intent = new Intent(getApplicationContext(), AssessmentListActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                // Started for a result so onActivityResult can close this screen when an
                // assessment asks for it.
                startActivityForResult(intent, FITNESS_ASSESSMENT_REQUEST_CODE);
                return true;
            }
        });

        manualWorkoutEntry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_manualWorkoutEntry", workoutType.getAnalyticsPageName()));
                Intent intent = new Intent(getApplicationContext(), ManualEntryActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                // Uses the assessment request code, so onActivityResult handles its result like an
                // assessment's.
                startActivityForResult(intent, FITNESS_ASSESSMENT_REQUEST_CODE);
                return true;
            }
        });

        // Engage live location tracking option.  If not a Star member, launch the upgrade activity
        liveTracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // For non-Star users the upgrades screen opens, and returning false rejects the
                // change so the switch stays as it was.
                if (ElvalioAppPrivileges.isStarEnabled(WorkoutPrefsActivity.this) == false) {
                    Intent myUpgradesIntent = new Intent(WorkoutPrefsActivity.this, MyUpgradesActivity.class);
                    startActivity(myUpgradesIntent);
                    return false;
                }
                boolean liveTrackingEnabled = (Boolean) newValue;
                // Stored in the app-wide config, so the choice applies to every workout type.
                config.setLiveTrackingEnabled(liveTrackingEnabled);
                return true;
            }
        });

        voiceFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent vpActivity = new Intent(getApplicationContext(), VoicePrefsActivity.class);
                vpActivity.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(vpActivity);
                return true;
            }
        });

        laps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent prefDialog = new Intent(getApplicationContext(), LapPrefsActivity.class);
                prefDialog.putExtra("ViewType", workoutType.getWorkoutType());
                startActivity(prefDialog);
                return true;
            }
        });

        // Quick start countdown number picker
        quickStartCountdown.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker accepts whole, non-negative seconds from 0 to 300; the sign and
                // decimal controls are hidden, and the style follows the dark or light theme.
                NumberPickerBuilder countdownPickerDialog =  new NumberPickerBuilder()
                        .setFragmentManager(getSupportFragmentManager())
                        .setStyleResId(FDTheme.isDarkTheme() ?  R.style.NumberPicker_Dark : R.style.NumberPicker)
                        .setMinNumber(BigDecimal.valueOf(0))
                        .setMaxNumber(BigDecimal.valueOf(300))
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setLabelText(getString(R.string.seconds_label))
                        .addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandlerV2() {
                            @Override
                            public void onDialogNumberSet(int reference, BigInteger number, double decimal,
                                                          boolean isNegative, BigDecimal fullNumber) {
                                // Only the integer part is used; choosing 45 stores 45 seconds and
                                // sets the summary to "45" plus the _seconds string.
                                int countdown = number.intValue();
                                workoutProfile.setCountdownTimerSeconds(countdown);
                                quickStartCountdown.setSummary(countdown + " " + getString(R.string._seconds));
                            }
                        });
                // The listener returns right after showing the dialog; the value is saved later in
                // the dialog handler.
                countdownPickerDialog.show();

                return true;
            }
        });
    }

    /**
     * Rebuilds the screen's list of sensors.
     */
    private void refreshSensorList()
    {
        // Called from onCreate, after the sensors screen returns, and from inside a sensor
        // switch's own listener, so the category is always rebuilt from scratch rather than
        // patched.
        PreferenceCategory sensorListCategory = (PreferenceCategory)fragment.findPreference("sensorsCategory");
        sensorListCategory.removeAll(); /* we'll be reinserting the potentially updated list */
        sensorList = SensorList.getInstance(this).getSensors();
        for (final Sensor sensor : sensorList) {
            // Only sensors that matter for this workout type get a switch; the others stay in the
            // list but are not shown.
            if (ActiveSensors.pairedSensorMattersForWorkout(sensor, workoutType.getWorkoutType())) {
                final SwitchPreferenceCompat sensorCheckbox = new SwitchPreferenceCompat(getPreferenceManager().getContext());
                sensorCheckbox.setTitle(sensor.getName());
                sensorCheckbox.setSummary(sensor.getDescription());
                int iconResource = SensorTypes.getSensorIconId(sensor.getType());
                setIcon(sensorCheckbox, iconResource);
                sensorCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean enabled = (Boolean) newValue;
                        // The sensor object is changed directly, and SensorList.save below writes
                        // the whole list.
                        sensor.setSensorEnabled(enabled);
                        // Enabling a GPS sensor leaves the other sensors alone, and disabling any
                        // sensor never disables another.
                        if (sensor.getSensorEnabled() && !sensor.isThisStandardGPSSensor()) {
                            /* an enabled non-GPS sensor: disable the other sensors */
                            SensorList.getInstance(WorkoutPrefsActivity.this).disableSensorsOtherThan(sensor);
                        }
                        SensorList.save(WorkoutPrefsActivity.this);
                        // Rebuilds the category so the other switches show any sensors that were
                        // just disabled; the switch that fired is replaced by a new one.
                        refreshSensorList();
                        return true;
                    }
                });
                sensorListCategory.addPreference(sensorCheckbox);
                // The state is set after the listener is attached, but setChecked does not call
                // change listeners, so filling in the list saves nothing.
                sensorCheckbox.setChecked(sensor.getSensorEnabled());
            }
        }

        // Recreated on every rebuild and added after the sensor switches, so it always stays last
        // in the category.
        Preference manageSensors = new Preference(getPreferenceManager().getContext());
        manageSensors.setTitle(getString(R.string.manage_sensors));
        setIcon(manageSensors, R.drawable.settings_my_sensors);
        manageSensors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), MySensorsActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                // Started for a result so that returning from the sensors screen triggers
                // refreshSensorList in onActivityResult.
                startActivityForResult(intent, MY_SENSORS_ACTIVITY_REQUEST_CODE);
                return true;
            }
        });
        sensorListCategory.addPreference(manageSensors);
    }

    @Override
    protected int getPreferencesXMLResource() {
        return R.xml.workout_preferences;
    }
}
