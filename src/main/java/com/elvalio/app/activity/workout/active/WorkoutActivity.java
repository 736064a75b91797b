/*
 * Runs the screen side of one workout, taking the shared active workout from WorkoutManager and
 * moving it from setup through recording, pause, recovery and saving. A new workout passes through
 * dialog buttons and callbacks in a set order: checkSimulationMode, then validateSensors, then
 * startActivity. The status that startActivity gets back picks one of three paths: sensor
 * acquisition, the GPS and sensor error path, or the auto-start countdown. While recording, a
 * slide or a double tap opens a pause dialog that offers resume, recovery or end. endActivity
 * stops the service, closes the last lap, adds the workout to history and runs a save task whose
 * callbacks open the summary. Flags such as isCancelling, isCountDownCanceled and
 * activityForegroundShowWorkoutAlerts are shared by these paths and decide whether later steps
 * still run.
 */
package com.elvalio.app.activity.workout.active;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.NewAchievementMetActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.AppConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppAnalytics;
import com.elvalio.app.fragment.workout.live.WorkoutLiveRecoveryView;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.livetracking.LiveActivityFactory;
import com.elvalio.app.model.livetracking.LiveActivityTracker;
import com.elvalio.app.service.WorkoutService;
import com.elvalio.app.util.LockOrientation;
import com.elvalio.app.view.SensorAcquisitionDialog;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.widgets.ThemedSnackbar;
import com.elvalio.app.widgets.WorkoutAlert;
import com.elvalio.app.widgets.WorkoutControls;
import com.elvalio.app.widgets.WorkoutCountdownAlert;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.asynctasks.SaveWorkoutTask;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;

import org.json.JSONObject;

/** Activity to manage any active workouts that are in progress, including
 * live/active feed from foreground service, and any UI requests from foreground service.
 */
public class WorkoutActivity extends BaseActivity implements ActiveWorkout.ActiveWorkoutListener, LiveActivityTracker.LiveActivityTrackerListener, SaveWorkoutTask.SaveWorkoutTaskInterface {


    private static final String TAG = "WorkoutActivity";
    public static final int CHECK_IF_WORKOUT_LAUNCHED = 253;
    public static final int WORKOUT_LAUNCHED = 254;

    /**
     * Request code for the in-workout settings screen; onActivityResult treats a result code of 1
     * for it as a lap request.
     */
    private static final int IN_WORKOUT_SETTINGS_REQUEST_CODE = 1;

    /**
     * Request code for the sensors screen; whatever result comes back, onActivityResult carries on
     * with startActivity.
     */
    private static final int MY_SENSORS_REQUEST_CODE = 0;

    /**
     * Request code passed to startResolutionForResult in enableGPS, so the user's answer to the
     * location prompt comes back through onActivityResult.
     */
    private static final int REQUEST_ENABLE_GPS = 2;


    /**
     * Assigned once in onCreate from WorkoutManager and never reassigned; every method below
     * assumes it is non-null, and endActivity still reads it after the manager's reference is
     * cleared.
     */
    private ActiveWorkout activeWorkout = null;
    private WorkoutView workoutView;
    private WorkoutControls workoutControls;

    private WorkoutLiveRecoveryView workoutRecoveryView;

    /**
     * Non-null only while a lost-connection dialog is showing;
     * reestablishedConnectionDuringWorkout dismisses it and sets it back to null.
     */
    private ProgressDialog lostConnectionAlert;

    /**
     * True from onCreate or onResume until onPause; lap alerts are only created while it is set,
     * and a settings result sets it again.
     */
    private boolean activityForegroundShowWorkoutAlerts;

    /**
     * Most recent lap alert; it is kept only so onPause can dismiss it.
     */
    private WorkoutAlert workoutAlert;

    private WorkoutTypeDef workoutType;
    private AppConfig appConfig;
    private ActivityConfig activityConfig;

    /**
     * The running save task; its progress and results come back through the
     * SaveWorkoutTaskInterface methods at the end of this class.
     */
    private SaveWorkoutTask saveWorkoutTask;

    /**
     * Created afresh by each startSensorAcquisition call and never reset to null, so
     * closeSensorDialog checks for null only to cover the case where acquisition never ran.
     */
    private SensorAcquisitionDialog sensorAcquisitionDialog;

    /**
     * Set once the user confirms pausing an assessment, so later pauses of the same workout skip
     * the warning.
     */
    private boolean assessmentInvalidated;

    /**
     * Non-null only while a countdown dialog exists; startCountdownAlert does not build a second
     * one while it is set, and dismissCountdownAlert clears it.
     */
    private WorkoutCountdownAlert countDownAlert;
    /**
     * When true, countDownToStart returns at once, which stops the tick chain; the pause tap
     * toggles it, and dismissCountdownAlert sets it to true.
     */
    private boolean isCountDownCanceled;
    /**
     * All countdown ticks go through this one handler, so pausing can drop every queued tick with
     * a single removeCallbacksAndMessages call.
     */
    private final Handler countdownHandler = new Handler();
    /**
     * Set by cancelActivity; startCountdownAlert and dismissCountdownAlertAndStart check it so
     * that a countdown or a start cannot follow a cancel.
     */
    private boolean isCancelling;

    /**
     * Live-tracking session with this activity as its listener; startRecording, stopRecording and
     * each snapshot send it start, end and data calls.
     */
    private LiveActivityTracker liveActivitySession;

    /**
     * Builds the views, then branches on the state of the shared workout: an active workout is
     * reattached and its paused or recovery state restored, a workout whose recovery is complete
     * goes straight to saving, and anything else begins the new-workout chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DeviceConfig config = DeviceConfig.getInstance(this);
        // The theme is chosen here, before setContentView, so that the layout inflates with the
        // dark or light style.
        int theme = config.isDarkTheme() ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_NoActionBar;
        setTheme(theme);

        setContentView(R.layout.workout_activity);

        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DeviceConfig.getInstance(getApplicationContext());

        // The workout is read from WorkoutManager and not from the intent, and getWorkout is
        // called on it at once, so an active workout must already be set before this activity
        // launches.
        activeWorkout = WorkoutManager.getInstance(this).getActiveWorkout();
        workoutType = activeWorkout.getWorkout().getWorkoutTypeDef();

        appConfig = Config.appConfig();
        // Per-workout-type settings; onResume reads its orientation lock.
        activityConfig = Config.activityConfig(workoutType.getWorkoutType());

        liveActivitySession = LiveActivityFactory.getActiveSession(this, this);


        activityForegroundShowWorkoutAlerts = true;

        // The recovery fragment is part of the layout but starts hidden; only onBeginRecovery
        // shows it.
        workoutRecoveryView = (WorkoutLiveRecoveryView) getFragmentManager().findFragmentById(R.id.workout_activity_recovery_fragment);
        getFragmentManager().beginTransaction().hide(workoutRecoveryView).commit();

        workoutView = (WorkoutView) this.findViewById(R.id.workout_view);
        // The view reads its data from the workout, and lap requests come back through
        // workoutViewListener.
        workoutView.setWorkoutPresenter(activeWorkout.getWorkout());
        workoutView.setListener(workoutViewListener);
        workoutControls = (WorkoutControls) this.findViewById(R.id.workout_activity_workout_controls);

        // The slider stays hidden until setWorkoutControlsActive shows it once recording begins.
        slideToPause = workoutControls.getSlideToPause();
        slideToPause.setVisibility(View.INVISIBLE);

        setWorkoutControlClickHandlers();

        // Double tap is a second way to pause besides the full slide; setWorkoutControlsActive
        // feeds slider touches to this detector.
        gestureDetectorForDoubleTap = new GestureDetector(this, new HandleDoubleTapGesture());

        if (activeWorkout.isActive()) {
            // we already have an active workout, must be restoring.
            // before we can render any views, we must re-associate activeWorkout back to ourself
            // and set our views back up.
            DebugLog.i(TAG, "workout already active!!!");

            // The views are set up before the listener is registered, so callbacks that arrive
            // right after registration find the views ready.
            setupWorkoutViews();
            // Registering again sends workout callbacks to this instance and not to one that was
            // destroyed and recreated.
            activeWorkout.setListener(this);
            // Restored workouts show the slider at once instead of the start and cancel buttons.
            setWorkoutControlsActive();

            if (activeWorkout.isWorkoutPaused()) {
                //paused
                setWorkoutControlsPaused();
            }

            if (activeWorkout.isInRecovery()) {
                // pauseDialog exists here only if the paused branch above created it.
                if (pauseDialog.isShowing())
                    pauseDialog.dismiss();

                // in recovery, bring up the recovery fragment while keeping workout views paused
                onBeginRecovery();
            }

        } else {
            // recovery already completed, so the workout only needs to be saved
            if (activeWorkout.isRecoveryComplete()) {
                // A workout that is no longer active but has finished recovery is saved and
                // summarised straight away, with no new controls shown.
                Toast.makeText(this, "Saving Workout", Toast.LENGTH_LONG).show();
                endActivity();
            } else {

                // new workout: check and see if simulation mode needs to be warned about
                checkSimulationMode();
            }
        }
    }

    /**
     * The voice-profile flag is cleared before the workout is told to reload its voice triggers,
     * so each change to the profile is applied once.
     */
    @Override
    public void onResume() {
        WorkoutProfile workoutProfile = WorkoutProfile.getInstance(getApplicationContext(), workoutType.getWorkoutType());
        if (workoutProfile.isVoiceProfileChanged()) {
            workoutProfile.setVoiceProfileChanged(false);
            activeWorkout.voiceTriggerSettingsChanged();
        }

        super.onResume();
        activityForegroundShowWorkoutAlerts = true;

        // Applied on every resume, because onDestroy releases the orientation lock.
        LockOrientation.setRequestedOrientation(activityConfig.lockOrientation(), this);
    }

    /**
     * Once the screen is in the background, lap alerts stop being created, and any alert already
     * showing is dismissed so it does not remain.
     */
    @Override
    public void onPause() {
        super.onPause();
        activityForegroundShowWorkoutAlerts = false;
        if (workoutAlert != null)
            workoutAlert.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only logs the trim level; no resources are released at any level.
     */
    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);

        DebugLog.d(TAG, "onTrimMemory(): " + level);

        switch (level) {

            case TRIM_MEMORY_COMPLETE:
                DebugLog.i(TAG, "SYSTEM WILL START CLEANING UP RESOURCES!");
                break;

            case TRIM_MEMORY_MODERATE:
                DebugLog.i(TAG, "WE ARE BEING CONSIDERED FOR CLEANUP!");
                break;

            case TRIM_MEMORY_BACKGROUND:
                DebugLog.i(TAG, "WE ARE UNLIKELY TO BE CLEANED UP!");
                break;

            case TRIM_MEMORY_UI_HIDDEN:
                DebugLog.i(TAG, "APP BACKGROUNDED. RELEASE ANY LOW VALUE RESOURCES TO KEEP OURSELVES ACTIVE!");
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                DebugLog.i(TAG, "SYSTEM MEMORY CRITICALLY LOW!");
                break;

            case TRIM_MEMORY_RUNNING_LOW:
                DebugLog.i(TAG, "SYSTEM MEMORY LOW!");
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                DebugLog.i(TAG, "SYSTEM MEMORY MODERATELY LOW!");
                break;
        }
    }

    /**
     * Releases the orientation lock and ends the analytics tracking begun in onCreate; neither the
     * workout nor the service is stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LockOrientation.removeRequestedOrientation(this);
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    /**
     * Back has three outcomes: while recording or paused outside recovery it shows a hint, during
     * recovery it is ignored, and in every other state it cancels the workout and closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        // prevent back from canceling an active workout
        if (isWorkoutInProgress() && !activeWorkout.isInRecovery()) {
            AlertUtil.show(this, getString(R.string.back_button), getString(R.string.to_end_the_workout_touch_the_heart_icon_etc), null);
        } else if (activeWorkout.isInRecovery()) {
            // block this - user needs to explicitly cancel recovery or tap the done button
        } else {
            cancelActivity();
        }
    }

    /**
     * Each request code resumes a different step of the start or recording flow; unknown codes
     * fall through and nothing happens.
     */
    @Override
    protected void onActivityResult(int request, int resultCode, Intent intent)
    {
        super.onActivityResult(request, resultCode, intent);
        DebugLog.i(TAG, "onActivityResult: request = "+request+" : resultCode = "+resultCode);
        switch(request) {
            case IN_WORKOUT_SETTINGS_REQUEST_CODE:
                // Settings results are applied only while recording; alerts are re-enabled here,
                // before onResume runs.
                if (activeWorkout.isRecording()) {
                    activityForegroundShowWorkoutAlerts = true;

                    // settings request could be either: 0 or 1 (1 being a Lap)
                    switch(resultCode) {
                        case 0:
                            break;
                        case 1:
                            DebugLog.i(TAG, "Lap Button Result Code Received");
                            // A result code of 1 from the settings screen starts a lap of type 3;
                            // a result code of 0 changes nothing.
                            activeWorkout.startNewLapWithLapType(3);
                            break;
                    }
                }
                break;

            // User has made decision on prompt to enable GPS services
            case REQUEST_ENABLE_GPS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // User agreed to make required location settings changes.
                        DebugLog.i(TAG, "User agreed to make required location settings changes.");
                        // checkGPSOrShowSensorErrorAlert already marked the GPS sensor active
                        // before prompting, so this second pass either reaches startActivity, when
                        // no other sensor is inactive, or lists the sensors that are still
                        // failing.
                        checkGPSOrShowSensorErrorAlert();
                        break;
                    case Activity.RESULT_CANCELED:
                        // User chose not to make required location settings changes.
                        DebugLog.i(TAG, "User chose not to make required location settings changes.");
                        // Turning down the location prompt cancels the whole workout.
                        cancelActivity();
                        break;
                }
                break;

            case MY_SENSORS_REQUEST_CODE:
                // The sensors screen returns here whatever the user did there, and the start goes
                // ahead without rechecking sensors.
                startActivity();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
        }

        // Both views get the new orientation so they can lay themselves out again.
        workoutView.setOrientation(newConfig.orientation);
        workoutRecoveryView.setOrientation(newConfig.orientation);

        // Marking recovery complete again lets the recovery view show its finished state after the
        // layout change.
        if (activeWorkout.isRecoveryComplete()) {
            workoutRecoveryView.onRecoveryComplete();
        }
    }

    ////////

    void validateSensors() {
        final SensorList sensors = SensorList.getInstance(getApplicationContext());

        if (!sensors.areAnySensorsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutActivity.this);
            // The dialog cannot be cancelled, so the flow only goes on through one of its two
            // buttons.
            builder.setCancelable(false);
            builder.setTitle(R.string.no_sensors_configured);

            builder.setMessage(R.string.there_are_no_sensors_or_location_services_available_continue_anyway)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity();
                    }
                })
                .setNegativeButton(R.string.my_sensors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // navigate to my sensors activity
                        dialog.dismiss();

                        Intent intent = new Intent(getApplicationContext(), MySensorsActivity.class);
                        startActivityForResult(intent, MY_SENSORS_REQUEST_CODE);
                    }
                });

            builder.create().show();
        } else if (sensors.isHeartSensorEnabled() && !ElvalioAppPrivileges.isSensorsEnabled(this)) {
            // user has enabled heart rate monitor, but has not yet subscribed.
            AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutActivity.this);
            // Also cannot be cancelled, so the user must choose between upgrading and trying the
            // sensor.
            builder.setCancelable(false);
            builder.setTitle(R.string.upgrade_required);

            builder.setMessage(R.string.we_offer_5_minutes_of_heart_rate_message)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.give_it_a_try, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity();
                    }
                });

            builder.create().show();
        } else {
            startActivity();
        }
    }

    /**
     * This no-argument overload shares its name with the framework's startActivity(Intent) but
     * starts the workout rather than another screen. The status from startWorkoutWithListener
     * picks the next step: 0 sets up the views and opens sensor acquisition, -1 cancels and goes
     * to the GPS and sensor error check (which can call back here), and -2 sets up the views and
     * goes straight to the countdown. Any other status does nothing.
     */
    void startActivity() {
        // Run before each start attempt, including the repeat attempts made after GPS or sensor
        // errors.
        activeWorkout.initWorkoutStart();
        DebugLog.d(TAG, "startActivity(): new workout, calling startWorkoutWithListener");

        int status = activeWorkout.startWorkoutWithListener(this);

        if (status == 0) {
            // need to setup the workout view.
            setupWorkoutViews();

            // Acquisition finishes later, through sensorConfigurationComplete,
            // sensorsNeverConnectedForWorkout or troubleshootSensors.
            startSensorAcquisition();
        } else if (status == -1) {
            // error getting the workout ready; check GPS or show the sensor errors
            activeWorkout.cancelWorkout();
            checkGPSOrShowSensorErrorAlert();
        } else if (status == -2) {
            setupWorkoutViews();

            startCountdownAlert();
        }
    }

    void setupWorkoutViews() {
        workoutView.setup(workoutType, 0);
        // Reads the current orientation so the views start out laid out correctly, not only after
        // a later configuration change.
        workoutView.setOrientation(this.getResources().getConfiguration().orientation);
    }

    /**
     * Builds the analytics page name, clears any countdown or sensor dialog, starts the foreground
     * service with the workout type, starts recording and switches the controls. For a page name P
     * with heart and GPS sensors and live tracking enabled, the name is
     * "/Start_P_SENSOR_TYPE_BPM_SENSOR_TYPE_GPS_livetracking".
     */
    void startWorkout() {
        String analyticsName = String.format("/Start_%s", workoutType.getAnalyticsPageName());
        if (SensorList.getInstance(getApplicationContext()).isHeartSensorEnabled()) {
            analyticsName += "_SENSOR_TYPE_BPM";
        }
        if (SensorList.getInstance(getApplicationContext()).isGPSSensorEnabled()) {
            analyticsName += "_SENSOR_TYPE_GPS";
        }
        if (appConfig.liveTrackingEnabled()) {
            analyticsName += "_livetracking";
        }

        AppAnalyticsManager.getInstance().trackPageView(analyticsName);

        // The dialogs are closed first because this method is also reached from the start button
        // and from start-now, while either dialog may still be open.
        dismissCountdownAlert();
        closeSensorDialog();

        Intent serviceIntent = new Intent(this, WorkoutService.class);
        serviceIntent.putExtra("ViewType", workoutType.getWorkoutType());
        // The service is told the workout type through the "ViewType" extra, and it is started
        // before recording begins.
        startService(serviceIntent);
        startRecording();

        setWorkoutControlsActive();
    }

    /**
     * Hides start and cancel and shows the slider with a new listener, whose tracked position
     * starts at 0. When the touch listener returns true for an event, the seek bar does not handle
     * that event.
     */
    void setWorkoutControlsActive() {
        workoutControls.getStartButton().setVisibility(View.INVISIBLE);
        workoutControls.getCancelButton().setVisibility(View.INVISIBLE);

        slideToPause.setVisibility(View.VISIBLE);
        slideToPause.setOnSeekBarChangeListener(new onSliderListener());
        slideToPause.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorForDoubleTap.onTouchEvent(event);
            }
        });
    }

    /**
     * Creates a new dialog on each call, replacing the field. It offers resume, end and, only when
     * a heart sensor is enabled, recovery. The dialog cannot be cancelled, so back or an outside
     * tap cannot close it without a choice.
     */
    void setWorkoutControlsPaused() {
        pauseDialog = new Dialog(this);
        pauseDialog.setTitle(R.string.workout_paused);
        pauseDialog.setContentView(R.layout.pause_dialog);
        pauseDialog.findViewById(R.id.pause_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResumeButton();
            }
        });
        if(SensorList.getInstance(this).isHeartSensorEnabled()) {
            pauseDialog.findViewById(R.id.pause_recovery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecoveryButton();
                }
            });
        } else {
            pauseDialog.findViewById(R.id.pause_recovery).setVisibility(View.GONE);
        }
        pauseDialog.findViewById(R.id.pause_end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndWorkoutButton();
            }
        });
        pauseDialog.setCancelable(false);
        // Shows the dialog built above.
        pauseDialog.show();;
    }

    /**
     * The workout is marked started and recording before live tracking gets its start payload, so
     * the payload reflects a running workout.
     */
    void startRecording() {
        activeWorkout.setWorkoutStarted();
        activeWorkout.startRecording();
        liveActivitySession.startActivity(activeWorkout.getLiveTrackingStartPayload());
    }

    /**
     * Mirror of startRecording; the live session is ended using the workout's id.
     */
    void stopRecording() {
        activeWorkout.stopWorkout();
        activeWorkout.stopRecording();
        liveActivitySession.endActivity(activeWorkout.getWorkout().getWorkoutId());
    }

    /**
     * Each call creates and shows a new dialog, replacing the field; the retry buttons in the
     * troubleshooting and help dialogs call this again.
     */
    void startSensorAcquisition() {
        int theme = FDTheme.isDarkTheme() ? R.style.ActivityDialog_Dark : R.style.ActivityDialog;
        sensorAcquisitionDialog = new SensorAcquisitionDialog(this, theme);
        // The dialog is given the workout so it can follow sensor acquisition for it.
        sensorAcquisitionDialog.setWorkout(activeWorkout);
        sensorAcquisitionDialog.show();
    }


    void callActiveWorkoutResume() {
        activeWorkout.resumeWorkout();
    }

    void callActiveWorkoutPause() {
        activeWorkout.pauseWorkout();
    }

    /**
     * Reached from the workout listener and from onCreate when a workout is restored in recovery.
     * It swaps the controls into recovery mode, hides the whole workout view and shows the
     * recovery fragment bound to the workout.
     */
    @Override
    public void onBeginRecovery() {
        // completely hides the tile hub/workout detail view, and shows recovery view

        setWorkoutControlsInRecoveryMode();
        // hide the entire workout view
        workoutView.setVisibility(View.GONE);
        // show the recovery fragment view
        workoutRecoveryView.setDataModel(activeWorkout.getWorkout());
        workoutRecoveryView.setSeriesType(2);
        workoutRecoveryView.onRecoveryStarted();
        // Showing the fragment is done last, after its data and state are in place.
        getFragmentManager().beginTransaction().show(workoutRecoveryView).commit();
    }

    /**
     * After this, the cancel button reads Done and goes straight to endActivity, with no
     * confirmation prompt.
     */
    @Override
    public void onEndRecovery() {
        // Cancel becomes Done
        workoutRecoveryView.onRecoveryComplete();
        workoutControls.getCancelButton().setText(getString(R.string.done));
        workoutControls.setCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endActivity();
            }
        });
    }

    /**
     * Abandons the workout: it is cancelled and dropped from WorkoutManager without saving and
     * without being added to history.
     */
    void cancelActivity() {
        DebugLog.i(TAG, "cancelActivity()");
        // Set first so that any countdown tick or start already queued sees the cancel and does
        // nothing.
        isCancelling = true;
        
        dismissCountdownAlert();
        closeSensorDialog();

        // The service is stopped before the workout is cancelled.
        stopService(new Intent(this, WorkoutService.class));
        activeWorkout.cancelWorkout();
        WorkoutManager.getInstance(this).clearActiveWorkout();

        // and close this activity
        finish();
    }

    /**
     * Ends and saves the workout in a fixed order: analytics, sound release, service stop, final
     * snapshot and closing lap (only outside recovery), stop recording, clear the manager
     * reference, add to history, then start the save task. onSaveFinished then opens the summary.
     */
    void endActivity() {
        DebugLog.i(TAG, "endActivity()");
        addEndActivityAnalytics();

        SoundUtil.releaseInstance();

        DebugLog.i(TAG, "Stopping Workout Service");
        stopService(new Intent(this, WorkoutService.class));

        if (!activeWorkout.isInRecovery()) {
            // If we are not in Recovery, record the last part of the workout
            activeWorkout.recordAndAddSnapshot();
            // Lap type 4 closes the last stretch of the workout before recording stops.
            activeWorkout.startNewLapWithLapType(4);
        }
        // close out active state of workout
        stopRecording();

        // and clear out active workout memory reference.  This does not delete the object.
        WorkoutManager.getInstance(this).clearActiveWorkout();

        WorkoutHistory.getInstance(getApplicationContext()).addWorkout(activeWorkout.getWorkout());

        // This screen is the task's callback target, so its progress and result reach
        // onSaveStarted, onSaveFinished or onSaveError.
        saveWorkoutTask = (SaveWorkoutTask) new SaveWorkoutTask(getApplicationContext(), this, activeWorkout.getWorkout()).execute();
    }

    /**
     * Runs after a successful save: closes the backup file, opens the workout viewer and, if the
     * workout set any all-time bests, starts the achievement screen after the viewer so it shows
     * above it, then finishes.
     */
    void showWorkoutComplete() {
        ActiveWorkoutBackup.closeWorkoutBackupFile(getApplicationContext(), activeWorkout);
        String workoutId = activeWorkout.getWorkout().getWorkoutId();

        WorkoutViewer.launch(this, workoutId);

        // Any non-empty list of all-time achievements for this workout id triggers the achievement
        // screen.
        if (ActivityBestsList.getInstance(this).evaluateAchievementsForWorkout(workoutId, ActivityBestsList.ActivityBestsType.ALL_TIME).size()>0) {
            // launch a view to share, along with the viewer in the background
            Intent intent = new Intent(this, NewAchievementMetActivity.class);
            intent.putExtra("workoutId", workoutId);
            intent.putExtra("workoutType", workoutType.getWorkoutType());
            startActivity(intent);
        }

        finish();
    }

    /**
     * Builds the end analytics name the same way as at start, but without the live-tracking
     * suffix; for example, a page name P with only a heart sensor gives
     * "/End_Workout_<P>_SENSOR_TYPE_BPM".
     */
    void addEndActivityAnalytics() {
        String analyticsName = String.format("/End_Workout_<%s>", workoutType.getAnalyticsPageName());
        if (SensorList.getInstance(this).isHeartSensorEnabled()) {
            analyticsName += "_SENSOR_TYPE_BPM";
        }
        if (SensorList.getInstance(this).isGPSSensorEnabled()) {
            analyticsName += "_SENSOR_TYPE_GPS";
        }

        AppAnalyticsManager.getInstance().trackPageView(analyticsName);
        ElvalioAppAnalytics.trackUserActivityStatus(getApplicationContext(), activeWorkout.getWorkout());
    }

    boolean isWorkoutActive() {
        return activeWorkout.isActive();
    }

    boolean isWorkoutRecording() {
        return activeWorkout.isRecording();
    }

    boolean isWorkoutPaused() {
        return activeWorkout.isWorkoutPaused();
    }

    /**
     * In progress means recording or paused; the workout is not in progress before it starts or
     * once it has ended.
     */
    boolean isWorkoutInProgress() {
        return isWorkoutRecording() || isWorkoutPaused();
    }

    /**
     * First step of a new workout. Both buttons lead to validateSensors; the disable button turns
     * simulation mode off in DeviceConfig first.
     */
    void checkSimulationMode() {
        DeviceConfig deviceConfig = DeviceConfig.getInstance(getApplicationContext());
        if (deviceConfig.isSimulationMode()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WorkoutActivity.this);
            // The dialog cannot be cancelled, so one of its two buttons must carry the flow on.
            builder.setCancelable(false);
            builder.setTitle(R.string.warning_);

            builder.setMessage(R.string.simulation_mode_is_enabled)
                    .setPositiveButton(R.string.continue2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            validateSensors();
                        }
                    })
                    .setNegativeButton(R.string.disable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            DeviceConfig deviceConfig = DeviceConfig.getInstance(getApplicationContext());
                            deviceConfig.setSimulationMode(false);
                            validateSensors();
                        }
                    })
                    .show();
        } else {
            validateSensors();
        }
    }

    /**
     * Wires the control buttons. Start calls startWorkout directly, skipping any countdown; cancel
     * logs analytics and abandons the workout; the gear button opens settings for a result; and
     * the live-tracking button is shown and wired only when the factory reports live tracking
     * enabled.
     */
    private void setWorkoutControlClickHandlers() {
        workoutControls.setStartOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWorkout();
            }
        });
        workoutControls.setCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/Cancel_<%s>", workoutType.getAnalyticsPageName()));
                // this will dismiss this activity.
                cancelActivity();
            }
        });

        workoutControls.setGearOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WorkoutActivity.this, InWorkoutSettingsActivity.class);
                Bundle inputBundle = new Bundle();
                // The settings screen gets the workout type under "ViewType", the same key the
                // service gets.
                inputBundle.putInt("ViewType", workoutType.getWorkoutType());
                intent.putExtras(inputBundle);
                startActivityForResult(intent, IN_WORKOUT_SETTINGS_REQUEST_CODE);
            }
        });

        if (LiveActivityFactory.isLiveTrackingEnabled()) {
            workoutControls.getLiveTrackingButton().setVisibility(View.VISIBLE);

            workoutControls.setLiveTrackingOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the session is not connected, a tap starts it again with the current
                    // payload; when it is connected, a snackbar offers to share the session link.
                    if (liveActivitySession == null || !liveActivitySession.isConnected()) {
                        Toast.makeText(WorkoutActivity.this, R.string.attempting_to_connect, Toast.LENGTH_LONG).show();
                        liveActivitySession.startActivity(activeWorkout.getLiveTrackingStartPayload());
                    } else {
                        ThemedSnackbar.showWithAction(workoutControls, "Live Tracking Session Active!", "Share Now?", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The session's share URL is sent as plain text through the system
                                // chooser.
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, liveActivitySession.getShareUrl());
                                sendIntent.setType("text/plain");

                                startActivity(Intent.createChooser(sendIntent, "Share Session using:"));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Hides the slider and start button and turns the cancel button into cancel-recovery, which
     * asks for confirmation. Yes goes on to onConfirmRecoveryCanceled; No only closes the prompt.
     */
    void setWorkoutControlsInRecoveryMode() {
        slideToPause.setVisibility(View.INVISIBLE);
        workoutControls.getStartButton().setVisibility(View.GONE);
        workoutControls.getCancelButton().setVisibility(View.VISIBLE);
        workoutControls.getCancelButton().setText(getString(R.string.cancel_recovery));
        workoutControls.setCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelRecovery_<%s>", workoutType.getAnalyticsPageName()));

                AlertUtil.showWithCancel(WorkoutActivity.this
                    , getString(R.string.cancel_recovery)
                    , getString(R.string.are_you_sure_you_want_to_end_recovery)
                    , "Yes"
                    ,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onConfirmRecoveryCanceled();
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Ends and saves the workout first, then tells the voice trigger that recovery is complete,
     * passing 0 and false.
     */
    private void onConfirmRecoveryCanceled() {
        AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelRecoveryConfirmed_<%s>", workoutType.getAnalyticsPageName()));

        // user has cancelled recovery.  Calling endActivity will finish up and show a summary for this workout.
        endActivity();

        // notify the voice trigger that recovery is complete
        activeWorkout.getVoiceTrigger().voiceAlertTriggerRecoveryComplete(0, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // WorkoutView listener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private WorkoutView.WorkoutViewListener workoutViewListener = new WorkoutView.WorkoutViewListener() {
        // Lap requests from the view go straight to the workout; the other three callbacks do
        // nothing on this screen.
        @Override
        public void startNewLapWithLapType(int lapType) {
            activeWorkout.startNewLapWithLapType(lapType);
        }

        @Override
        public void onRefreshViews() {
        }

        @Override
        public void onDeleteWorkout() {
        }

        @Override
        public void close() {
        }
    };


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Live Activity Listener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onLiveActivitySessionStarted(final String sessionId) {
        // The work is posted with runOnUiThread so that the session id is stored and the controls
        // are colored on the UI thread, whatever thread delivers the callback; green marks a live
        // session.
        DebugLog.i(TAG, "onLiveActivitySessionStarted()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.i(TAG, "onLiveActivitySessionStarted()");
                activeWorkout.setActiveWorkoutSessionId(sessionId);

                int bgColor = ContextCompat.getColor(WorkoutActivity.this, R.color.elvalio_green);
                workoutControls.setBackgroundColor(bgColor);
            }
        });
    }

    @Override
    public void onLiveActivitySessionEnded() {
        // Only logs; the controls keep their current background color.
        DebugLog.i(TAG, "onLiveActivitySessionEnded()");
    }

    @Override
    public void onLiveActivitySessionError(String error) {
        // The control bar turns red on the UI thread so the user can see the live session failed.
        DebugLog.e(TAG,"onLiveActivitySessionError(): " + error);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int bgColor = ContextCompat.getColor(WorkoutActivity.this,R.color.elvalio_red);
                workoutControls.setBackgroundColor(bgColor);
            }
        });
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ActiveWorkoutListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void reestablishedConnectionDuringWorkout() {
        // Setting the field back to null tells lostConnectionDuringWorkout that no dialog is
        // currently showing.
        if (lostConnectionAlert != null) {
            lostConnectionAlert.dismiss();
            lostConnectionAlert = null;
        }
    }

    /**
     * Acts only while recording. Any earlier dialog is replaced, and the title, message and button
     * are chosen by connection type. For types other than 2, 5 and 3, the dialog shows an empty
     * title and message with no button. It cannot be cancelled, so it stays until
     * reestablishedConnectionDuringWorkout dismisses it.
     */
    @Override
    public void lostConnectionDuringWorkout(ActiveSensor sensor) {
        DebugLog.i(TAG, "lostConnectionDuringWorkout()");

        if (activeWorkout.isRecording()) {
            if (lostConnectionAlert != null)
                lostConnectionAlert.dismiss();
            lostConnectionAlert = new ProgressDialog(this);
            lostConnectionAlert.setCancelable(false);

            String title = "";
            String msg = "";

            // Types 2 and 5 get a message that says the dialog closes on reconnection, plus a
            // dismiss button.
            if (sensor.getConnectionType() == 2) {
                title = getString(R.string.trying_to_re_establish_sensor_connection);
                msg = getString(R.string.polar_wearlink_is_having_some_trouble_etc) + getString(R.string.upon_successful_connection_this_will_dismiss);

                lostConnectionAlert.setButton( DialogInterface.BUTTON_POSITIVE, getString(R.string.continue2), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else if (sensor.getConnectionType() == 5) {
                title = getString(R.string.trying_to_re_establish_sensor_connection);
                msg = getString(R.string.zephyr_hxm_is_having_some_trouble_etc) + getString(R.string.upon_successful_connection_this_will_dismiss);

                lostConnectionAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_anyway), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else if (sensor.getConnectionType() == 3) {
                // Type 3 gets a sensor-error title, and its message does not mention closing on
                // reconnection.
                title = getString(R.string.sensor_error_);
                msg = getString(R.string.ble_heart_rate_monitor_is_having_some_trouble_etc);

                lostConnectionAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continue_anyway), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            lostConnectionAlert.setTitle(title);
            lostConnectionAlert.setMessage(msg);
            lostConnectionAlert.show();
        }
    }

    /**
     * Each snapshot goes to the pager only while recording and to the recovery view only during
     * recovery. It is also posted to the live session in every state, and the control bar is set
     * to green whenever the session reports it is connected.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot) {
        if (isWorkoutRecording()) {
            workoutView.getViewPagerAdapter().onActiveWorkoutSnapshot(snapshot);
        }

        if (activeWorkout.isInRecovery()) {
            workoutRecoveryView.onActiveWorkoutSnapshot(snapshot, true, true);  // hardcoded true
        }

        JSONObject jsonSnapshot = activeWorkout.getLiveTrackingCurrentSnapshot();
        LiveActivityTracker.LiveTrackingStatus status = activeWorkout.getLiveTrackingCurrentStatus();

        // Posted whether or not the session is connected; the tracker decides what to do with it.
        liveActivitySession.postActivityData(jsonSnapshot, status);

        if (liveActivitySession.isConnected()) {
            int bgColor = R.color.elvalio_green;
            if (!liveActivitySession.isConnected()) {
                bgColor = R.color.elvalio_red;
            }

            bgColor = ContextCompat.getColor(WorkoutActivity.this,bgColor);
            workoutControls.setBackgroundColor(bgColor);
        }
    }

    @Override
    public void onSpeedZero() {
        // UNUSED
    }

    @Override
    public void onSpeedResume() {
        // UNUSED
    }

    /**
     * Refreshes whichever of the two views is showing, chosen by the recovery state, and then the
     * daylight styling of the controls.
     */
    @Override
    public void onDataUpdate() {
        DebugLog.i(TAG, "onDataUpdate()");

        if (activeWorkout.isInRecovery())
            workoutRecoveryView.refresh();
        else
            workoutView.refreshAllViews();

        workoutControls.refreshDaylightModeIfChanged();
    }

    /**
     * Creates a new alert for each split, and only while the screen is in the foreground. showNow
     * attaches the fragment at once, so setUpSplitAlert runs on an attached fragment.
     */
    @Override
    public void showLapAlertForSplitNumber(int splitNumber, ActiveWorkout workout) {
        if (activityForegroundShowWorkoutAlerts) {
            workoutAlert = new WorkoutAlert();
            workoutAlert.showNow(getFragmentManager(),"workoutAlert");
            workoutAlert.setUpSplitAlert(splitNumber, workout.getWorkout());
        }
    }

    /**
     * Successful acquisition closes its dialog and tries the countdown. startCountdownAlert acts
     * only for quick-start workouts that are not yet recording; otherwise the start button is left
     * for the user.
     */
    @Override
    public void sensorConfigurationComplete() {
        DebugLog.i(TAG, "sensorConfigurationComplete()");

        closeSensorDialog();

        startCountdownAlert();
    }

    /**
     * Only closes the acquisition dialog; the start and cancel buttons stay for the user to
     * choose.
     */
    @Override
    public void sensorsNeverConnectedForWorkout() {
        DebugLog.i(TAG, "sensorsNeverConnectedForWorkout()");

        closeSensorDialog();
    }

    /**
     * Makes two passes over the workout's sensors. The first pass counts inactive sensors; at the
     * first inactive sensor of type 7, the GPS case, it prompts for location settings, marks that
     * sensor active and returns, and the answer comes back through onActivityResult. When nothing
     * is inactive, the start goes ahead. Otherwise the second pass builds the error text, removes
     * the failed sensors from the list and offers to continue or cancel.
     */
    private void checkGPSOrShowSensorErrorAlert() {
        ArrayList<ActiveSensor> sensors = activeWorkout.getActiveSensors();
        int errorCount = 0;
        for(int i=0; i<sensors.size(); i++) {
            ActiveSensor sensor = sensors.get(i);

            if (!sensor.getIsActive()) {
                errorCount++;

                if (sensor.getType() == 7) {
                    // GPS is not active: prompt the user to enable location settings
                    enableGPS();

                    // mark the sensor active again
                    sensor.setIsActive(true);

                    // Returns before any error dialog is built, even when an earlier sensor in the
                    // list was already counted as inactive.
                    return;
                }
            }
        }

        // no inactive sensors, so start the workout
        if (errorCount == 0) {
            startActivity();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sensor_error_);

        String msg = "";
        for(int i=0; i<sensors.size(); i++) {
            ActiveSensor sensor = sensors.get(i);
            if (!sensor.getIsActive()) {
                // Each failed sensor adds one line, made of its description, a space and its error
                // info.
                msg += String.format("%s %s\n", sensor.getDescription(), sensor.getSensorErrorInfo());

                // remove from this workout sensors array, disabling usage during the workout
                sensors.remove(sensor);
                // Stepping the index back makes the next loop pass check the element that moved
                // into the removed slot. For example, with [A inactive, B inactive, C], removing A
                // at 0 moves B to 0, i goes to -1 and then back to 0, and B is checked.
                i--;
            }
        }

        builder.setTitle(R.string.sensor_error_)
            .setMessage(getString(R.string.details) + msg)
            .setCancelable(false)
            .setPositiveButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Continuing goes back into startActivity, which now works with the shorter
                    // sensor list.
                    startActivity();
                }
            })
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancelActivity();
                }
            })
            .show();
    }

    ////
    // SensorTroublshootingDialog
    ///
    @Override
    public void troubleshootSensors(SensorTroubleshooter sensorErrorInfo) {
        // Closes the acquisition dialog and offers three choices. Retry reopens acquisition before
        // asking the workout to retry, so the new dialog is in place for the result. Help opens
        // the help dialog. Continue anyway only closes the prompt, leaving the start and cancel
        // buttons.
        DebugLog.i(TAG, "troubleshootSensors()");

        closeSensorDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sensorErrorInfo.getSensorErrorTitle())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(sensorErrorInfo.getSensorErrorMessage())
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startSensorAcquisition();
                        activeWorkout.retrySensors();
                    }
                })
                .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        helpClicked();
                    }
                })
                .setNeutralButton(R.string.continue_anyway, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Retry reopens sensor acquisition. More help opens the help screen and abandons this workout
     * through cancelActivity.
     */
    void helpClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(getString(R.string.heart_sensors_if_using_polar_wearlink_a_reset_of_the_bluetooth_etc)
            + getString(R.string.for_more_help_please_tap_more_help))
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startSensorAcquisition();
                }
            })
            .setNegativeButton(R.string.more_help, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(WorkoutActivity.this, GettingStartedInfoHelpActivity.class);
                    startActivity(intent);
                    cancelActivity();
                }
            });
        builder.show();
    }


    /**
     * forceStop is called on the last dialog created; the field is not cleared, so later calls
     * reach the same dialog again.
     */
    void closeSensorDialog() {
        if (sensorAcquisitionDialog != null)
            sensorAcquisitionDialog.forceStop();
    }


    /////

    private void enableGPS() {
        // A Google Play services client is built only for this one settings check and is
        // disconnected in the callback.
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();

        // Asks for high-accuracy location with zero intervals and zero displacement, which sets
        // the strictest location settings to check against.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setSmallestDisplacement(0.0f);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        // With always-show set, the system prompt appears even if the user turned it down before.
        builder.setAlwaysShow(true); // always display a prompt to change location settings.

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        // The callback runs once the settings check completes. Only RESOLUTION_REQUIRED goes on,
        // by opening the system prompt with REQUEST_ENABLE_GPS; SUCCESS,
        // SETTINGS_CHANGE_UNAVAILABLE and a failure to send the resolution intent only log.
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                mGoogleApiClient.disconnect();
                final Status status = result.getStatus();

                int resultCode = status.getStatusCode();
                switch (resultCode) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        DebugLog.i(TAG, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        DebugLog.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(WorkoutActivity.this, REQUEST_ENABLE_GPS);
                        } catch (IntentSender.SendIntentException e) {
                            DebugLog.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        DebugLog.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Reached from the slider and from a double tap. For an assessment routine, the first pause
     * asks for confirmation because it invalidates the results; other workouts pause at once.
     */
    public void onPauseWorkout() {
        RoutineDef routineDef = activeWorkout.getWorkout().getRoutineDef();
        if (routineDef != null && routineDef.isAssessment()) {
            // if this workout is an assessment, we need to warn the user that pausing will invalidate the assessment
            if (assessmentInvalidated) {
                // The assessment has already been invalidated.. don't need to bother user
                // just pause and continue
                onPauseConfirmed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The positive button, labelled cancel, only closes the warning; the negative
                // button, labelled pause, marks the assessment invalidated and pauses.
                builder.setTitle(R.string.are_you_sure)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.pausing_an_assessment_will_invalidate_the_results)
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.pause, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            assessmentInvalidated = true;

                            onPauseConfirmed();
                        }
                    });
                builder.show();
            }
        } else {
            onPauseConfirmed();
        }
    }

    /**
     * The workout is paused before the pause dialog is shown.
     */
    void onPauseConfirmed() {
        callActiveWorkoutPause();
        setWorkoutControlsPaused();
    }

    /**
     * Created by setWorkoutControlsPaused; each of the three button handlers below dismisses it
     * first.
     */
    private Dialog pauseDialog;
    /**
     * A double tap cleared the slider listener, so a new one is installed and the slider is reset
     * to 0 before the workout resumes.
     */
    void onResumeButton() {
        pauseDialog.dismiss();
        slideToPause.setOnSeekBarChangeListener(new onSliderListener());
        slideToPause.setProgress(0);
        callActiveWorkoutResume();
    }

    /**
     * Only tells the workout to begin recovery; the recovery screen appears in onBeginRecovery.
     */
    void onRecoveryButton() {
        pauseDialog.dismiss();
        activeWorkout.beginRecovery();
    }

    /**
     * Ending from the pause dialog runs the full endActivity, including the final snapshot and the
     * closing lap, unless the workout is already in recovery.
     */
    void onEndWorkoutButton() {
        pauseDialog.dismiss();
        endActivity();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // custom slider
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private SeekBar slideToPause;

    /**
     * Built in onCreate and fed every slider touch by the touch listener set in
     * setWorkoutControlsActive.
     */
    private GestureDetector gestureDetectorForDoubleTap;

    /**
     * A double tap detaches the slider listener before pausing, so that drags during the pause
     * cannot also trigger a pause.
     */
    private class HandleDoubleTapGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            DebugLog.i(TAG, "Slide to pause: Event double tapped");
            slideToPause.setOnSeekBarChangeListener(null);
            onPauseWorkout();
            return super.onDoubleTap(e);
        }

    }

    /**
     * Turns the seek bar into a slide-to-pause control. Only a steady drag that ends near the far
     * end counts, and jumps are undone.
     */
    private class onSliderListener implements SeekBar.OnSeekBarChangeListener  {
        /**
         * Last position the listener accepted; each new listener starts at 0, which matches the
         * reset in onResumeButton.
         */
        int originalProgress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A user move of more than 45 from the last accepted position is treated as a jump
                // and undone. For example, from 10, a tap at 80 snaps back to 10, while a drag to
                // 50 is accepted. The reset call reaches this method with fromUser false, so it
                // does not repeat.
                if ((progress > originalProgress + 45) || (progress < originalProgress - 45))  {
                    // user took their hand off the slider and re-tapped elsewhere.
                    seekBar.setProgress(originalProgress);
                } else {
                    originalProgress = progress;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, a position below 87 snaps back to 0. For example, a release at 90 resets
            // the slider and pauses the workout.
            if (seekBar.getProgress() < 87) {
                seekBar.setProgress(0);
                originalProgress = 0;
            } else {
                DebugLog.i(TAG, "onStopTrackingTouch -> onSlideToPause");
                seekBar.setProgress(0);
                originalProgress = 0;
                onPauseWorkout();
            }
        }
    };

    /////
    ///// Auto Start countdown
    /////

    void startCountdownAlert() {
        DebugLog.i(TAG, "startCountdownAlert()");

        if (isCancelling) return;

        if (activeWorkout.isQuickStart() && !activeWorkout.isRecording()) {
            if (countDownAlert == null) {
                int theme = FDTheme.isDarkTheme() ? R.style.ActivityDialog_Dark : R.style.ActivityDialog;
                countDownAlert = new WorkoutCountdownAlert(this, theme, activeWorkout);
                countDownAlert.setCancelable(false);
                countDownAlert.setCanceledOnTouchOutside(false);
                countDownAlert.setTapInstructionsText("Pause");
                countDownAlert.setDelegate(new CountdownAlertDelegate());

                WorkoutProfile workoutProfile = WorkoutProfile.getInstance(this, workoutType.getWorkoutType());
                // The countdown length comes from the workout type's profile, in seconds.
                int countdownCount = workoutProfile.getCountdownTimerSeconds();
                countDownAlert.setCountdownCount(countdownCount);
                countDownAlert.show();

                // Pending voice feedback is cancelled so it cannot talk over the spoken countdown.
                VoiceFeedback.getInstance(this).cancelAll();

                countDownToStart();
            }
        }
    }

    /**
     * Runs one tick per call and schedules the next. For example, starting from 3, it shows 3, 2
     * and 1 one second apart, then START, and starts the workout 750 ms later. The stored count
     * ends at -1. A stored count of 0 shows START right away.
     */
    void countDownToStart() {
        DebugLog.i(TAG, String.format("countDownToStart isCountDownCanceled:%b", isCountDownCanceled));
        // A paused or dismissed countdown stops here, which ends the chain of ticks.
        if (isCountDownCanceled) return;

        String countdownText;
        int countDownCount = countDownAlert.getCountdownCount();
        if (countDownCount > 0) {
            DebugLog.i(TAG, "countDownCount: " + countDownCount);
            countdownText = formatCountdownSeconds(countDownCount);
            // Let the voice trigger count you down
            activeWorkout.getVoiceTrigger().sayCountdown(countDownCount);
            Handler handler = countdownHandler;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownToStart();
                }
            }, 1000);
        } else {
            DebugLog.i(TAG, "countDownCount down to 0 in switch");
            countDownAlert.setTapInstructionsText("");
            countdownText = getString(R.string.start_uppercase);
            Handler handler = countdownHandler;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissCountdownAlertAndStart();
                }
            }, 750);
        }

        countDownAlert.setCountdownDisplay(countdownText);
        // The count is decremented after the display is set, so the next tick shows the next lower
        // number.
        countDownAlert.setCountdownCount(countDownCount - 1);

    }

    /**
     * Counts under 60 are shown as plain numbers, for example 45 becomes "45"; 60 and above are
     * formatted by StringUtil.formatSeconds.
     */
    private String formatCountdownSeconds(int countDownCount) {
        String countdownText;
        if (countDownCount < 60) {
            countdownText = ""+ countDownCount;
        } else {
            countdownText = StringUtil.formatSeconds(countDownCount, false, false);
        }
        return countdownText;
    }

    /**
     * Sets the stop flag and silences the spoken countdown, then force-stops the dialog and drops
     * it. Queued handler tasks are not removed, but ticks return on the flag and starts are
     * checked in dismissCountdownAlertAndStart.
     */
    private void dismissCountdownAlert() {
        DebugLog.i(TAG, String.format("dismissAutostartCountdownAlert activeWorkout isRecording:%b", activeWorkout.isRecording()));

        isCountDownCanceled = true;
        activeWorkout.getVoiceTrigger().stopVoiceCountDown();

        if (countDownAlert != null) {
            countDownAlert.forceStop();
            countDownAlert = null;
        }
    }

    /**
     * The checks keep a queued or repeated call from starting the workout after a cancel, or a
     * second time once recording is already under way.
     */
    void dismissCountdownAlertAndStart() {
        dismissCountdownAlert();

        if (!isCancelling && !activeWorkout.isRecording()) {
            startWorkout();
        }
    }

    /**
     * Receives the three taps from the countdown dialog: pause or resume, start now, and dismiss.
     */
    private class CountdownAlertDelegate implements WorkoutCountdownAlert.WorkoutCountdownAlertDelegate {

        @Override
        public void onPauseResumeTapped() {
            DebugLog.i(TAG, "Countdown: Event single tapped");

            if (countDownAlert != null) {
                // Tapping toggles between paused and running. Pausing sets the flag and removes
                // the queued tick. Resuming calls countDownToStart directly and
                // continues from the stored count.
                isCountDownCanceled = !isCountDownCanceled;

                if (!isCountDownCanceled) {
                    countDownAlert.setTapInstructionsText("Pause");
                    // Resuming shows the stored count at once, without waiting a second. For
                    // example, pausing after 3 was shown leaves 2 stored, and resuming shows 2
                    // right away.
                    countDownToStart();
                } else {
                    // The handler carries only countdown ticks, so clearing every message on it
                    // stops exactly the queued tick.
                    countdownHandler.removeCallbacksAndMessages(null);
                    countDownAlert.setTapInstructionsText("Resume");
                    // Stop any voice countdown currently in progress
                    activeWorkout.getVoiceTrigger().stopVoiceCountDown();
                }
            }
        }

        @Override
        public void onStartNowTapped() {
            DebugLog.i(TAG, "Countdown: Event double tapped");
            // Skips whatever count remains and starts now through the same checked path as the
            // final tick.
            dismissCountdownAlertAndStart();
        }

        @Override
        public void onDismissAlertTapped() {
            // Dismissing the countdown abandons the workout entirely, not just the countdown.
            AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelCountdown_<%s>", workoutType.getAnalyticsPageName()));
            cancelActivity();
        }
    }


    /////
    //// Save the Workout and Show When Complete
    /////

    @Override
    public void onSaveStarted() {
        // The progress dialog stays up until onSaveFinished or onSaveError dismisses it.
        AlertUtil.showProgress(WorkoutActivity.this, null, getString(R.string.storing_workout_));
    }

    /**
     * Both steps are posted to the UI thread, and the progress dialog is dismissed before the
     * summary opens.
     */
    @Override
    public void onSaveFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtil.dismissProgress();
                showWorkoutComplete();
            }
        });
    }

    @Override
    public void onSaveCancelled() {

    }

    /**
     * On a failed save, the error message is shown and the screen closes without a summary;
     * endActivity has already cleared the workout from WorkoutManager and added it to history.
     */
    @Override
    public void onSaveError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertUtil.dismissProgress();
                Toast.makeText(WorkoutActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
