package com.elvalio.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.ActiveWorkout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The sensor acquisition dialog with progress view
 */

public class SensorAcquisitionDialog extends Dialog {

	/** Logging Tag */
	private static final String TAG = "SensorAcquisitionDialog";

	/** The active workout */
	private ActiveWorkout workout;
	private boolean isAcquisitionFinished;
	private TimerTask timerTask;

	/** Root and child layouts */
	private LinearLayout rootLayout;
	private ArrayList<LinearLayout> childLayouts = new ArrayList<>();

	/** Sensors to launch in layouts */
	private ArrayList<ActiveSensor> sensorsForLayout;

	/** Layout inflater */
	private LayoutInflater inflater;

	/** Steward thread for progress bars */
	private Timer sensorSearchTimer = new Timer();
	/**
	 * The Handler is bound to the thread that built the dialog, so posted work runs there and not
	 * on the Timer thread.
	 */
	private Handler mHandler = new Handler();

	/** Shows the sensor search instructions/done state on the dialog */
	private TextView info;

	/** Sensor search start time */
	private Date sensorSearchStart;

	private ImageView weatherIcon;
	private TextView temperature;
	private WorkoutPrepare.Weather weather;

	/**
	 * Because the dialog is not cancelable, super does not cancel it. forceStop stops the timer
	 * and dismisses.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		forceStop();
	}

	public SensorAcquisitionDialog(Context context, int theme) {

		super(context, theme);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The dialog closes only through forceStop.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/** initializes the dialog view */

	private void initDialog() {
		// The window feature must be requested before setContentView or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sensor_acquisition_dialog);

		rootLayout = (LinearLayout)findViewById(R.id.sensor_acquisition_root_layout);
		temperature = (TextView)findViewById(R.id.sensor_acquisition_temperature);
		weatherIcon = (ImageView)findViewById(R.id.sensor_acquisition_weather_icon);

		this.sensorsForLayout = new ArrayList<>();
		// This is a copy, so removing entries leaves the workout's own sensor list unchanged.
		this.sensorsForLayout.addAll(workout.getActiveSensors());

		// drop the sensor of type 7 for indoor workouts
		for (int i = 0; i < this.sensorsForLayout.size(); i++) {
			ActiveSensor s = this.sensorsForLayout.get(i);
			if ((s.getType() == 7) && workout.getWorkout().isLocationIndoors()) {
				this.sensorsForLayout.remove(s);
			}
		}

		// create progress bars and info views for sensor search

		for (ActiveSensor s: this.sensorsForLayout) {

			// Inflated with no parent, so the item's root layout params are not applied.
			LinearLayout child = (LinearLayout)inflater.inflate(R.layout.sensor_acquisition_dialog_item, null);

			// childLayouts index i must stay paired with sensorsForLayout index i.
			// updateSensorStatus reads them by the same index.
			childLayouts.add(child);

			TextView text = (TextView)child.findViewById(R.id.sensor_text);
			text.setText(s.getDescription());

			rootLayout.addView(child);
		}

		this.info = new TextView(getContext());
		this.info.setText(R.string.sensor_acquisition_usually_takes_less_than_60_seconds);
		this.info.setGravity(Gravity.CENTER);
		this.info.setPadding(0, DensityTool.adjustToDensity(getContext(), 50f), 0, 0);
		this.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rootLayout.addView(this.info);

		// set up timer for sensor updates

		sensorSearchStart = new Date();

		// The task first runs at once and then every 1000 ms. Each tick posts to mHandler so that
		// views are touched only on the dialog's thread.
		sensorSearchTimer.schedule(timerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Once acquisition finishes, ticks do nothing, but the timer keeps running
						// until forceStop.
						if (!isAcquisitionFinished) {
							updateSensorStatus();
							checkWeather();
						}
					}
				});
			}
		}, 0, 1000);
	}

	private void checkWeather() {

		if (!workout.hasWeather()) {
			return;
		}

		int temp = workout.getTemperature();
		int icon = workout.getWeatherIcon();

		weatherIcon.setImageResource(icon);
		temperature.setText(String.format(Locale.getDefault(), "%d°", temp));
	}

	public void forceStop() {

		// Fields are nulled so a second forceStop does nothing. A cancelled Timer cannot schedule
		// again.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (sensorSearchTimer != null) {
			sensorSearchTimer.purge();
			sensorSearchTimer.cancel();
			sensorSearchTimer = null;
		}

		if (isShowing()) {
			dismiss();
		}
	}

	public void setWorkout(ActiveWorkout workout) {
		this.workout = workout;
		// This builds the whole view and starts the search timer, so it must run before show().
		initDialog();
	}

	/**
	 * Updates the progress/icon views of each sensor from its connection state.
	 * After 40 seconds of searching the sensors are troubleshot instead; once
	 * all sensors are connected the acquisition is marked finished.
	 */

	private void updateSensorStatus() {

		// Truncated to whole seconds, so 39,999 ms counts as 39.
		long time = System.currentTimeMillis() - this.sensorSearchStart.getTime();
		time /= 1000;

		DebugLog.i(TAG, "updateSensorStatus: time of search = " + time + " second(s)");

		// From 40 s on, every tick troubleshoots and returns early. Views stop updating, and this
		// path never marks acquisition finished.
		if (time >= 40) {
			SensorTroubleshooter troubleshooter = new SensorTroubleshooter();

			for (ActiveSensor s: sensorsForLayout) {
				troubleshooter.troubleshoot(s);
			}

			if (workout != null) {
				workout.troubleshootSensors(troubleshooter);
			}

			return;
		}

		boolean allSensorsConnected = true;

		// go through the sensors and look for changes in their state, update views accordingly
		for (int i = 0; i < sensorsForLayout.size(); i++) {

			ActiveSensor s = sensorsForLayout.get(i);
			LinearLayout v = childLayouts.get(i);

			ProgressBar progress = (ProgressBar)v.findViewById(R.id.sensor_progress);
			ImageView image = (ImageView)v.findViewById(R.id.sensor_image);

			// A sensor counts as connected only if it has a connection state and it has not
			// dropped.
			if (!s.hasConnectionState() || s.hasConnectionDropped()) {
				// show sensor progress only
				allSensorsConnected = false;
				progress.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
			}
			else {
				progress.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				image.setImageResource(SensorTypes.getSensorIconId(s.getType()));
			}
		}

		// mark acquisition finished, show done message and complete configuration shortly after
		if (allSensorsConnected) {

			// Set before posting, so later ticks skip and sensorConfigurationComplete is posted
			// only once.
			isAcquisitionFinished = true;
			this.info.setText(R.string.done);
			info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

			// The 2.5 s delay leaves the done message visible before configuration completes.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (workout != null) {
						DebugLog.i(TAG, "Calling sensor config complete from acquisition view");
						workout.sensorConfigurationComplete();
					}
				}
			}, 2500);
		}
	}
}
