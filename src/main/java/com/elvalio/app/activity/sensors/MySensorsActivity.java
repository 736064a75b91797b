/*
 * Shows the paired sensors from SensorList as rows built in code, each with an enable switch, and
 * links to the pairing, health partner, upgrade and web help screens. onCreate binds the fixed
 * views once. onResume tries to turn Bluetooth on and then rebuilds the rows, so changes made on
 * other screens show when the user returns. Tapping a row opens SensorDetailActivity, a long press
 * deletes the sensor after a confirmation, and a switch change updates the sensor, saves the list
 * and rebuilds every row. Rows find their sensor by list position, which stays valid because every
 * change made here rebuilds the rows straight away.
 */
package com.elvalio.app.activity.sensors;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.Sensor;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.List;

public class MySensorsActivity extends BaseActivity {


	// tag for logging
	private static final String TAG = "MySensorsActivity";

	// sensors list
	SensorList sensorList;

	// list controls
	LinearLayout addHeartRateMonitorButton;
	ImageView supportedSensorsButton;
	LinearLayout addActivityMonitorButton;
	/**
	 * Container for the sensor rows; refreshSensorList empties and refills it.
	 */
	LinearLayout pairedSensorsLayout;

	/** 
	 * On activity creation, build our basic layout, nav and click listeners, and member variables.
	 * 
	 * @param savedInstanceState The saved instance state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_sensors_activity);
		AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

		getSupportActionBar().setTitle(R.string.my_sensors);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// local member variables
		sensorList = SensorList.getInstance(getApplicationContext());

		// initialize views
		addHeartRateMonitorButton = (LinearLayout)findViewById(R.id.my_sensors_activity_add_heart_rate_monitor);
		supportedSensorsButton = (ImageView)findViewById(R.id.my_sensors_activity_info_button);
		addActivityMonitorButton = (LinearLayout)findViewById(R.id.my_sensors_activity_add_activity_monitor);
		pairedSensorsLayout = (LinearLayout)findViewById(R.id.my_sensors_activity_paired_sensors_layout);

		// set listeners
		addHeartRateMonitorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// the pairing menu: the wizard, Classic or LE pairing
				startActivity(new Intent(MySensorsActivity.this, HrmPairingMenuActivity.class));
			}
		});
		// Both the fade listener and the click listener below are attached to the same info icon.
		supportedSensorsButton.setOnTouchListener(darkenOnTouchListener);
		supportedSensorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSupportedSensorsInfo();
			}
		});
		addActivityMonitorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// launch health partners
				Intent intent = new Intent(MySensorsActivity.this, HealthPartnersActivity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppAnalyticsManager.getInstance().trackPageView("/mySensors");
		
		// Runs before the rows are rebuilt; on a device with no adapter it only shows a toast and
		// the list still loads.
		checkBluetooth();

		// Rebuilt on every resume so that sensors added, edited or deleted on other screens appear
		// when the user comes back.
		refreshSensorList();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
	}

	/**
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are matched in onOptionsItemSelected; without the sensors privilege
		// only the purchase item is added, otherwise only the troubleshooting item.
		if (!ElvalioAppPrivileges.isSensorsEnabled(this)) {
			menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.purchase_sensors)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else {
			menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.troubleshooting)).setIcon(R.drawable.my_sensors_icon_troubleshooting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return false;
			}
			// Ids set in onCreateOptionsMenu; both cases start their screen and then go on to the
			// super call.
			case 0: {
				onPurchaseSensors();
				break;
			}
			case 1: {
				onTroubleshooting();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Private methods.
	 */
	private void checkBluetooth() {

		// check if BT is available in this device
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// getDefaultAdapter returns null when the device has no Bluetooth hardware, so there is
		// nothing to enable.
		if (btAdapter == null) {
			Toast.makeText(this, R.string.bluetooth_is_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		if (!btAdapter.isEnabled()) {
			DebugLog.i(TAG, "Enabling Bluetooth");
			// enable() only requests the change and returns before the radio is on; the rows are
			// built without waiting for it.
			btAdapter.enable();
		}

	}

	private void onPurchaseSensors() {
		DebugLog.i(TAG, "onPurchaseSensors()");
		Intent intent = new Intent(this, MyUpgradesActivity.class);
		startActivity(intent);
	}
	private void onSupportedSensorsInfo() {
		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("web_view_title", getString(R.string.supported_hrm_sensors));
		extras.putString("web_view_url", "http://www.sensorapp.example/phone/compatibility.html?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewandroidsensorcompatibility");
		intent.putExtras(extras);
		startActivity(intent);
	}
	private void onTroubleshooting() {
		Intent intent = new Intent(this, WebViewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("web_view_title", getString(R.string.sensor_troubleshooting));
		extras.putString("web_view_url", "http://www.sensorapp.example/using-sensorapp.html?utm_source=androidapp");
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void onDelete(final Sensor sensor) {
		DebugLog.i(TAG, "onDeleteClicked()");

		// The standard GPS sensor cannot be deleted; the user only sees a toast.
		if (sensor.isThisStandardGPSSensor()) {
			Toast.makeText(MySensorsActivity.this, R.string.cannot_delete_gps_sensor, Toast.LENGTH_LONG).show();
		}
		else {
			AlertUtil.showWithCancel(this, getString(R.string.delete_sensor_), getString(R.string.are_you_sure), getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();

					// Deletes by id rather than by position, then rebuilds the rows so that the
					// positions match the shortened list again.
					sensorList.deleteSensorById(sensor.getId());
					refreshSensorList();
				}
			}, null);
		}
	}

	/**
	 * UI Methods
	 */
	private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Fades the view to 40% opacity while the finger is down or moving and restores full
			// opacity on up, cancel or any other action. Returning false leaves the event
			// unconsumed, so click handling still runs.
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_MOVE) {
				v.setAlpha(0.4f);
			}
			else {
				v.setAlpha(1.0f);
			}
			return false;
		}
	};

	private void refreshSensorList() {
		// Old rows are cleared first so that repeated calls, from onResume, a delete or a switch
		// change, never stack duplicate rows.
		pairedSensorsLayout.removeAllViews();
		final List<Sensor> sensors = sensorList.getSensors();

		for(int i = 0; i<sensors.size(); i++)  {
			// A final copy of the index for the listeners. They look the sensor up again by this
			// position when tapped; for example, position 2 is the third sensor in the current
			// list.
			final int position = i;
			final Sensor sensor = sensors.get(position);
			View inflatedSensorLayout = inflateSensorLayoutForSensor(sensor, position);

			// set the item click listener
			inflatedSensorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugLog.i(TAG, "onItemClick(): position = " + position);
					SensorDetailActivity.launch(MySensorsActivity.this, sensorList.getSensor(position).getId());
				}
			});
			// set the long item click listener
			inflatedSensorLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					DebugLog.i(TAG, "onItemLongClick(): position = "+position);
					onDelete(sensorList.getSensor(position));
					// Returning true consumes the long press, so it is not also handled as a
					// click.
					return true;
				}
			});

			pairedSensorsLayout.addView(inflatedSensorLayout);
		}
	}

	private View inflateSensorLayoutForSensor(Sensor sensor, final int position) {

		// parent layout
		LinearLayout sensorLayout = new LinearLayout(this);
		LinearLayout.LayoutParams sensorLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
				);
		// 10 dp gap below each row, converted to pixels for this screen's density.
		sensorLayoutParams.bottomMargin = DensityTool.adjustToDensity(this, 10.0f);
		sensorLayout.setLayoutParams(sensorLayoutParams);
		// Clickable, so the click and long-click listeners set in refreshSensorList fire anywhere
		// on the row.
		sensorLayout.setClickable(true);
		sensorLayout.setFocusable(true);

		// sensor/workout activity layout
		View inflatedSensorLayout = View.inflate(this, R.layout.my_sensors_activity_paired_sensor_list_item, sensorLayout);
		// Given a root, View.inflate attaches the item layout to sensorLayout and returns that
		// root, so these lookups search the new row.
		TextView sensorPrimaryTextView = (TextView)inflatedSensorLayout.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_primary_text);
		TextView sensorSecondaryTextView = (TextView)inflatedSensorLayout.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_secondary_text);

		// The GPS sensor shows its name over its description; other sensors show their description
		// over their sensor id string.
		if(sensor.isThisStandardGPSSensor()) {
			sensorPrimaryTextView.setText(sensor.getName());
			sensorSecondaryTextView.setText(sensor.getDescription());
		}
		else {
			sensorPrimaryTextView.setText(sensor.getDescription());
			sensorSecondaryTextView.setText(sensor.getSensorId());
		}
		ImageView sensorImageView = (ImageView)inflatedSensorLayout.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_image);
		sensorImageView.setImageResource(SensorTypes.getSensorIconId(sensor.getType()));

		// set up switch
		CompoundButton sensorSwitch = (CompoundButton)inflatedSensorLayout.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_switch);
		// The position is stored as an Integer tag; mCheckedChangeListener casts it back to pick
		// the sensor.
		sensorSwitch.setTag(position);	// position is tag, used in onCheckedChanged

		// set to listener to null until we have done setChecked
		sensorSwitch.setOnCheckedChangeListener(null);
		// The listener was detached just before, so this initial setChecked does not fire it,
		// which would otherwise save the list and call refreshSensorList while the rows are still
		// being built.
		sensorSwitch.setChecked(sensor.getSensorEnabled());
		sensorSwitch.setOnCheckedChangeListener(mCheckedChangeListener);

		// Returns the outer row, which now holds the inflated item.
		return sensorLayout;
	}

	/**
	 * CheckChangedListener for sensor switches
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
			DebugLog.i(TAG, "onCheckedChanged(): " + isChecked);

			// get the row, which is set as the tag
			int row = (Integer) switchView.getTag();
			// Row index from the tag; for example, tag 1 selects the second sensor in sensorList.
			final Sensor sensor = sensorList.getSensor(row);

			// update sensor object
			sensor.setSensorEnabled(isChecked);

			// and other sensors for this connection type
			if (isChecked && !sensor.isThisStandardGPSSensor()) {
				// Runs only when a non-GPS sensor is switched on; switching off or toggling GPS
				// leaves the other sensors alone here. The list is then saved, and every row is
				// rebuilt so the other switches show their new states.
				sensorList.disableSensorsOtherThan(sensor);
			}

			// and save
			SensorList.save(getApplicationContext());

			// refresh list
			refreshSensorList();
		}
	};

}
