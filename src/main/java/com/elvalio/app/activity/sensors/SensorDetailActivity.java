/*
 * Shows one sensor's stored details, lets the user enable or delete it, and can run a live
 * connection test that prints incoming readings. launch passes the sensor id as an extra. onCreate
 * looks the sensor up in SensorList and closes the screen when the id is missing or unknown, so
 * later methods can rely on sensor being set. The test path builds a SensorService for this one
 * sensor and registers this activity as its listener; the DeviceItems it delivers are shown by
 * handleData on the UI thread. onDestroy stops the service through stopReadingData, and
 * isReadingData keeps a second test from starting while one is running.
 */
package com.elvalio.app.activity.sensors;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;
import java.util.List;

public class SensorDetailActivity extends BaseActivity implements
		SensorService.SensorServiceListener {

	// tag for logging
	private static final String TAG = "SensorDetailActivity";
	/**
	 * Extra key shared by launch and onCreate; the id only arrives if both use it.
	 */
	private static final String SENSOR_ID_BUNDLE_KEY = "sensor_id_bundle_key";

	// local members
	Sensor sensor;
	/**
	 * Set true only after the service starts with code 0, and cleared by stopReadingData;
	 * onTestClicked checks it.
	 */
	boolean isReadingData = false;

	// polar quirk
	CompoundButton polarWearlinkReflectionAPISwitch; 

	// UI elements
	ImageView sensorTypeImageView;
	TextView sensorTypeTextView;
	CompoundButton sensorSwitch;
	TextView sensorNameTextView;
	TextView sensorDescriptionTextView;
	TextView sensorConnectionTypeTextView;
	TextView sensorIdTextView;
	TextView sensorBatteryLevelTextView;

	// test layout elements
	TextView currentReadingsTextView;
	/**
	 * Null until the first test starts and created anew on each start attempt; stopReadingData
	 * checks it for null.
	 */
	SensorService sensorService;

	public static void launch(AppCompatActivity activity, String sensorId) {
		// Only the sensor id travels in the intent; onCreate reloads the Sensor itself from
		// SensorList.
		Intent intent = new Intent(activity.getApplicationContext(), SensorDetailActivity.class);
		Bundle extra = new Bundle();
		extra.putString(SENSOR_ID_BUNDLE_KEY, sensorId);
		intent.putExtras(extra);
		activity.startActivity(intent);
	}

	/** 
	 * On activity creation, build our basic layout, nav and click listeners, and member variables.
	 * 
	 * @param bundle The saved instance state.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.my_sensors_detail_activity);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		// A missing extras bundle or a missing id both close the screen before any view is bound.
		if(getIntent().getExtras() == null || getIntent().getExtras().getString(SENSOR_ID_BUNDLE_KEY) == null) {
			DebugLog.e(TAG, "SensorDetailActivity requires sensor id to instantiate!");
			finish();
			return;
		}

		String sensorId = getIntent().getExtras().getString(SENSOR_ID_BUNDLE_KEY);
		DebugLog.i(TAG, "Sensor ID: "+sensorId);
		sensor = SensorList.getInstance(this).getSensor(sensorId);
		// An id that is no longer in the list also closes the screen.
		if(sensor == null) {
			DebugLog.e(TAG, "SensorDetailActivity given id loaded null sensor!");
			finish();
			return;
		}

		getSupportActionBar().setTitle(R.string.sensor_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// local view objects
		sensorTypeImageView = (ImageView)findViewById(R.id.sensor_detail_activity_sensor_type_image);
		sensorTypeTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_type_text);
		sensorSwitch = (CompoundButton)findViewById(R.id.sensor_detail_activity_sensor_switch);
		sensorNameTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_name_text);
		sensorDescriptionTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_description_text);
		sensorConnectionTypeTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_connection_type_text);
		sensorIdTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_id_text);
		sensorBatteryLevelTextView = (TextView)findViewById(R.id.sensor_detail_activity_sensor_battery_level_text);

		// local test view objects
		currentReadingsTextView = (TextView)findViewById(R.id.sensor_detail_activity_current_readings_text);

		// set listeners
		sensorSwitch.setOnCheckedChangeListener(mSensorSwitchCheckedChangeListener);

		// for wearlink+ sensors, set up polar api selector
		if (sensor.getDescription() != null && sensor.getDescription().contains("Wearlink+")) {
			// polar wearlink sensor
			DebugLog.i(TAG, "wearlink sensor, enabling api selection");
			// Only sensors whose description contains "Wearlink+" get the extra switch. The match
			// is case-sensitive, and a null description skips it.
			findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text).setVisibility(View.VISIBLE);
			findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_view).setVisibility(View.VISIBLE);
			polarWearlinkReflectionAPISwitch = (CompoundButton)findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_switch);
			polarWearlinkReflectionAPISwitch.setOnCheckedChangeListener(mPolarWearlinkCheckedChangeListener);

			// The stored choice comes from DeviceConfig. setChecked runs after the listener is
			// attached, so if the switch state changes, the listener writes the same value back;
			// the explicit call below sets the text when the listener does not fire.
			boolean isUsingWearlinkPlusApi = DeviceConfig.getInstance(getApplicationContext()).usePolarWearlinkReflectionConnectCall();
			polarWearlinkReflectionAPISwitch.setChecked(isUsingWearlinkPlusApi);
			updateWearlinkStatusText(isUsingWearlinkPlusApi);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AppAnalyticsManager.getInstance().trackPageView("/sensorDetail");
		setUpSensorInformation();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
		// Runs even when no test was started or onCreate finished early, because stopReadingData
		// handles a null service.
		stopReadingData();
	}

	/**
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return false;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}


	/**
	 * CheckChangedListener for sensor switches
	 */
	private CompoundButton.OnCheckedChangeListener mSensorSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
			DebugLog.i(TAG, "mSensorSwitchCheckedChangeListener: onCheckedChanged(): " + isChecked);

			// update sensor object
			sensor.setSensorEnabled(isChecked);

			// and other sensors for this connection type
			if (isChecked && !sensor.isThisStandardGPSSensor()) {
				// Runs only when a non-GPS sensor is switched on; the list is saved either way, so
				// MySensorsActivity shows the change on resume.
				SensorList.getInstance(getApplicationContext()).disableSensorsOtherThan(sensor);
			}

			// and save
			SensorList.save(getApplicationContext());
		}
	};


	/**
	 * CheckChangedListener for the wearlink+ API
	 */
	private CompoundButton.OnCheckedChangeListener mPolarWearlinkCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
			DebugLog.i(TAG, "mPolarWearlinkCheckedChangeListener: onCheckedChanged(): " + isChecked);
			// The choice is stored in DeviceConfig rather than on this Sensor, and then the hint
			// text is updated.
			DeviceConfig.getInstance(getApplicationContext()).setUsePolarWearlinkReflectionConnectCall(isChecked);
			updateWearlinkStatusText(isChecked);
		}
	};	


	/**
	 * UI
	 */

	private void updateWearlinkStatusText(boolean isUsingPolarWearlinkReflectionApi) {
		// Chooses between two hint strings depending on whether the reflection connect call is in
		// use.
		if (isUsingPolarWearlinkReflectionApi) {
			((TextView)findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text)).setText(R.string.if_issues_persist_please_check_troubleshooting);
		}
		else {
			((TextView)findViewById(R.id.my_sensors_detail_activity_polar_wearlink_optional_text)).setText(R.string.issues_try_enabling_alternate_connection_procedure);
		}
	}

	/**
	 * Starts a test only when none is running; a failed start leaves isReadingData false, so the
	 * user can try again.
	 */
	public void onTestClicked(View view) {
		DebugLog.i(TAG, "onTestClicked()");
		if (!isReadingData) {
			startReadingData();
		}
	}

	public void onDeleteClicked(View view) {
		AlertUtil.showWithCancel(this, getString(R.string.delete_sensor_), getString(R.string.are_you_sure), getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				// Deletes by id and closes the screen; MySensorsActivity rebuilds its rows when it
				// resumes.
				SensorList.getInstance(SensorDetailActivity.this).deleteSensorById(sensor.getId());
				finish();
			}
		}, null);
	}

	public void onTroubleshootingClicked(View view) {
		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("web_view_title", getString(R.string.sensor_troubleshooting));
		extras.putString("web_view_url", "http://blog.sensorapp.example/tag/android-sensors/?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewsensortroubleshooting");
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void setUpSensorInformation() {
		sensorTypeImageView.setImageResource(SensorTypes.getSensorIconId(sensor.getType()));
		sensorTypeTextView.setText(SensorTypes.getSensorTypeString(sensor.getType()));
		// The switch listener is already attached from onCreate, so if this call changes the state
		// it runs the listener, which saves the list again.
		sensorSwitch.setChecked(sensor.getSensorEnabled());
		sensorNameTextView.setText(sensor.getName());
		sensorDescriptionTextView.setText(sensor.getDescription());
		sensorConnectionTypeTextView.setText(SensorTypes.getSensorConnectionTypeString(sensor.getConnectionType()));
		sensorIdTextView.setText(sensor.getSensorId());

		// depending on type, hide informative elements
		if (sensor.isThisStandardGPSSensor()) {
			// The GPS sensor also hides its id row and its delete button, so it cannot be deleted
			// from this screen either.
			hideTableRow(sensorIdTextView);
			hideTableRow(sensorBatteryLevelTextView);
			((Button)findViewById(R.id.sensor_detail_activity_delete_button)).setVisibility(View.GONE);
		}
		else {
			updateBatteryLevel();
		}

		// battery level is not supported
		hideTableRow(sensorBatteryLevelTextView);
	}

	private void hideTableRow(View childOfRowToHide) {
		// Precondition: the view's direct parent must be a TableRow, otherwise this cast throws
		// ClassCastException.
		TableRow rowToHide = (TableRow)childOfRowToHide.getParent();
		rowToHide.setVisibility(View.GONE);

	}

	/**
	 * SensorService Implementation.
	 */

	private void startReadingData() {

		// build test list of active sensors
		ActiveSensor activeSensor = SensorList.getActivatedSensor(sensor);
		// A one-item list, so the service works only with the sensor shown on this screen.
		ArrayList<ActiveSensor> sensorList = new ArrayList<>();
		sensorList.add(activeSensor);	

		// create and start the sensor service
		sensorService = new SensorService(getApplicationContext());
		// The listener is added before start, so callbacks from the start itself reach this
		// activity.
		sensorService.addListener(SensorDetailActivity.this);

		int code = sensorService.start(sensorList);

		// Handled codes are 0 (started), -1 (device not ready) and -2 (no sensors enabled); any
		// other value changes nothing here and leaves isReadingData false.
		if(code == 0) {
			DebugLog.i(TAG, "SensorService: successfully started.");
			isReadingData = true;
			setCurrentReading("Connecting...", Color.WHITE);
		}
		else if(code == -1) {
			DebugLog.e(TAG, "SensorService: device not ready.");
			stopReadingData();

			// show the error of each active sensor
			List<ActiveSensor> activeSensors = sensorService.getActiveSensors();
			for(ActiveSensor aSensor : activeSensors) {

				// get the error
				String error = aSensor.getSensorErrorInfo();
				showError(error);
			}

		}
		else if(code == -2) {
			// Stops the test without a toast.
			DebugLog.e(TAG, "SensorService: no sensors enabled.");
			stopReadingData();
		}
	}
	private void showError(String error) {
		Toast.makeText(this, getString(R.string.error_) + error, Toast.LENGTH_LONG).show();
	}
	private void stopReadingData() {
		// Cleared first, so a new test can start even when no service exists.
		isReadingData = false;

		if(sensorService != null) {
			// Stops the service, then unregisters this activity as its listener.
			sensorService.stop();	
			sensorService.removeListener(SensorDetailActivity.this);
		}
	}

	private void updateBatteryLevel() {
		sensorBatteryLevelTextView.setText(sensor.getBatteryLevelDescription());
	}

	private void setCurrentReading(String message, int color) {
		currentReadingsTextView.setText(message);
		currentReadingsTextView.setTextColor(color);
	}

	/**
	 * Handle a unit of data received from the sensor.
	 * @param item The device item containing sensor data.
	 */
	private void handleData(DeviceItem item) {
		DebugLog.i(TAG, "handleData()");
		if(item == null) return;

		if(item instanceof LocationItem) {

			Location location = ((LocationItem) item).getCurrentCoordinate();
			// Readings with latitude -91 or longitude -181, outside the valid ranges of ±90 and
			// ±180, count as having no fix and leave the text unchanged. Speed is rounded to whole
			// mph, so 10.4 shows as 10.
			if((location != null) && (location.getLatitude() != -91 && location.getLongitude() != -181)) {
				String newLocation = String.format("Lat: %f\nLong: %f\nSpeed (mph): %1.0f", location.getLatitude(), location.getLongitude(), UnitsUtil.metersPerSecondToMPH(location.getSpeed()));
				setCurrentReading(newLocation, Color.GREEN);
			}
		} 
		else if(item instanceof BPMItem) {

			// Zero or negative values leave the previous text. A value of 72.6, for example, is
			// shown as "BPM: 73" in red, and the battery text is refreshed.
			if (item.getDataValue() > 0) {
				setCurrentReading(String.format("BPM: %1.0f", item.getDataValue()), Color.RED);
				updateBatteryLevel();
			}
		}
	}

	/**
	 * Sensor Service Listener methods.
	 */
	@Override
	public void onBeginDataReceived() {
		// Only logged; the test display changes only through onDataReceived.
		DebugLog.i(TAG, "onBeginDataReceived()");
	}
	@Override
	public void onDataReceived(final DeviceItem item) {
		DebugLog.i(TAG, "onDataReceived()");
		// handleData changes views, so it is posted to the UI thread; runOnUiThread runs it at
		// once when the call is already on that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleData(item);
			}
		});
	}
	@Override
	public void onEndDataReceived() {
		DebugLog.i(TAG, "onEndDataReceived()");
	}

}
