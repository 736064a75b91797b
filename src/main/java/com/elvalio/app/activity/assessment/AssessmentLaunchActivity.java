/*
 * Shows the information page for the routine currently selected in the RoutineDefinitions
 * singleton and starts that routine as an assessment workout. The page loads from the routine's
 * URL when a network is available and from a bundled asset file otherwise. The launch button first
 * shows a medical disclaimer, unless the user chose not to see it again. A sensor check then
 * either starts WorkoutActivity or shows a dialog that leads to the sensor screen. The activity
 * returns result code 254 when a workout was started and 0 otherwise, which AssessmentListActivity
 * uses to decide whether to close too.
 */
package com.elvalio.app.activity.assessment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class AssessmentLaunchActivity extends BaseActivity {

	private static final String TAG = "AssessmentLaunchActivity";
	/**
	 * Preference key under which the "don't show again" choice for the disclaimer is stored.
	 */
	public static final String ASSESSMENT_EXERCISE_DISCLAIMER = "assessmentExerciseDisclaimer";

	private ProgressBar progress;
	private TextView progressText;
	private WebView webView;
	private Button launchButton;

	private WorkoutTypeDef workoutType;
	private RoutineDef currentRoutine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assessment_launch);
		
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		
		getSupportActionBar().setTitle(R.string.assessment_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.assessment_launch_imageview).setBackgroundResource(ElvalioAppBuild.getLogoResource());

		webView = (WebView) findViewById(R.id.assessment_launch_webview);
		progress = (ProgressBar) findViewById(R.id.assessment_launch_progress);
		progressText = (TextView) findViewById(R.id.assessment_launch_progress_text);
		launchButton = (Button) findViewById(R.id.assessment_launch_button);

		// The launching intent must carry extras with a ViewType int, as AssessmentListActivity
		// provides; with no extras at all, getExtras() returns null and this line fails.
		workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("ViewType"), 0);
		currentRoutine = RoutineDefinitions.getInstance().getSelectedRoutine();
		// A routine must be selected before this activity starts; AssessmentListActivity does that
		// on item click. Failing fast here also keeps onResume from reading a null routine.
		if (currentRoutine == null) {
			DebugLog.e(TAG, "Routine is null");
			throw new RuntimeException("Routine is null in Assessment launch..");
		}

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		if (HttpConnectionManager.isNetworkAvailable(this)) {
			DebugLog.i(TAG, "Loading URL: " + currentRoutine.getRoutineInfoURL());
			webView.loadUrl(currentRoutine.getRoutineInfoURL());
		} else {
			DebugLog.i(TAG, "Loading URL from raw resources: " + currentRoutine.getRoutineInfoResource());
			// Offline, the page comes from the app assets under assessmentinfo/, named by the
			// routine's info resource.
			webView.loadUrl("file:///android_asset/assessmentinfo/" + currentRoutine.getRoutineInfoResource());
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		});
		// Both disclaimer buttons and the direct path end in launchAssessment, so the sensor check
		// always runs before a workout starts.
		launchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isExerciseDisclaimerDisabled()) {
					showExerciseDisclaimer();
				} else {
					launchAssessment();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/assessmentLaunchActivity_" + currentRoutine.getName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResultAndFinish(false);
				return false;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves with result 0, so the list activity stays open.
		setResultAndFinish(false);
	}

	void setResultAndFinish(boolean startedWorkout) {
		// 254 is the code AssessmentListActivity checks for its request 253; 0 equals
		// Activity.RESULT_CANCELED.
		setResult(startedWorkout ? 254 : 0);
		finish();
	}

	/**
	 * Does nothing when the sensor check fails, because that check has already shown its own
	 * dialog. On success, it sets up an outdoor assessment in the WorkoutManager, starts the
	 * workout screen and finishes with result 254.
	 */
	void launchAssessment() {
		// make sure we have GPS, Maybe also HR, if we need
		if (sensorsAvailableAndPaired()) {
			WorkoutManager.getInstance(getApplicationContext()).setupAssessment(workoutType, false, WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS);
			// NEW_TASK with CLEAR_TOP brings up the workout screen and removes any activities
			// above an existing instance of it.
			startActivity(new Intent(this, WorkoutActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			setResultAndFinish(true);
		}
	}

	/**
	 * Works out whether each required sensor is enabled in SensorList, chooses one message for the
	 * missing sensors, and shows a dialog with that message when it cannot proceed. For example, a
	 * routine that needs only heart data with the heart sensor disabled gets the heart-sensor
	 * message and returns false. It returns true when no required sensor is missing.
	 */
	boolean sensorsAvailableAndPaired() {
		boolean requiresHR = currentRoutine.getRequiresHrData();
		boolean requiresGPS = currentRoutine.getRequiresSpeedData();
		boolean hrSensorMissing = requiresHR && !SensorList.getInstance(this).isHeartSensorEnabled();
		boolean gpsSensorMissing = currentRoutine.getRequiresSpeedData() && !SensorList.getInstance(this).isGPSSensorEnabled();

		boolean proceed = false;
		String message = null;
		if (hrSensorMissing || gpsSensorMissing) {
			// The Rockport routine is checked first, so it gets its own GPS message even if a
			// heart sensor is also missing.
			if ("Rockport Walking Test".equals(currentRoutine.getName()) && gpsSensorMissing) {
				message = getString(R.string.rockport_walking_test_requires_a_gps_sensor);
			} else if (hrSensorMissing && gpsSensorMissing) {
				message = getString(R.string.this_workout_routine_requires_a_heart_or_gps_sensor);
			} else if (hrSensorMissing && !requiresGPS) {
				message = getString(R.string.this_workout_routine_requires_a_heart_sensor);
			} else if (gpsSensorMissing && !requiresHR) {
				message = getString(R.string.this_workout_routine_requires_a_gps_sensor);
			} else {
				proceed = true;
			}
		} else {
			proceed = true;
		}

		if (!proceed) {
			// The cancel listener is null, so cancelling just closes the dialog; the proceed
			// button opens the sensor screen.
			AlertUtil.showWithCancel(
					this,
					getString(R.string.sensor_required),
					message,
					getString(R.string.proceed_to_sensors),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
							AssessmentLaunchActivity.this.startActivity(new Intent(AssessmentLaunchActivity.this, MySensorsActivity.class));
						}
					},
					null);
		}

		return proceed;

	}

	void showExerciseDisclaimer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exercise_disclaimer);
		// The disclaimer text is HTML read from a raw resource.
		builder.setMessage(StringUtil.loadHtmlText(getApplicationContext(), R.raw.assessment_medical_disclaimer));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				launchAssessment();
			}
		});
		// "Don't show again" stores the choice and still launches this time.
		builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setExerciseDisclaimerDisabled(true);
				launchAssessment();
			}
		});
		builder.show();
	}

	void setExerciseDisclaimerDisabled(boolean disable) {
		PrefUtil.putBoolean(getApplicationContext(), ASSESSMENT_EXERCISE_DISCLAIMER, disable);
	}

	boolean isExerciseDisclaimerDisabled() {
		return PrefUtil.getBoolean(getApplicationContext(), ASSESSMENT_EXERCISE_DISCLAIMER);
	}

}
