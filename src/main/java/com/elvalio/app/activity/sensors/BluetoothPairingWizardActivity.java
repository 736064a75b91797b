/*
 * Runs a scan-then-pair flow for heart rate sensors. startWizard scans with the LE scanner first
 * when one exists, then with the Classic scanner; the BluetoothScannerListener callbacks drive
 * each step by checking currentScanningProcess. Devices reported during the matching phase are
 * kept once per address in verifiedDevices, which the list adapter displays and the click listener
 * indexes. When Classic discovery finishes, analyzeDevices offers a retry for none, selects a
 * single device by itself, or prompts the user to tap one of several. A selected device is either
 * added to SensorList at once if paired, or bonded first, with onDeviceBonded then adding it and
 * finishing with a result the calling menu checks.
 */
package com.elvalio.app.activity.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.bluetooth.BluetoothClassicHelper;
import com.elvalio.kit.bluetooth.BluetoothClassicScanner;
import com.elvalio.kit.bluetooth.BluetoothScanner;
import com.elvalio.kit.bluetooth.SupportedDevice;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.AlertUtil;

import java.util.ArrayList;

/**
 * BluetoothPairingWizardActivity
 * 
 * Performs the following:
 * 1) scans for supported HRM sensors (LE and Classic)
 * 2) bonds with the device the user selects
 * 3) adds the sensor to the sensor list
 *
 */
public class BluetoothPairingWizardActivity extends BaseActivity implements BluetoothScanner.BluetoothScannerListener {

    private static final String TAG = "BluetoothPairingWizardActivity"; 
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult acts only on this
     * code.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Phase values held in currentScanningProcess; -1 means idle, which is the only state in which
     * onResume or a retry tap starts a scan.
     */
    private static final int SCAN_PROCESS_LE = 0;
    private static final int SCAN_PROCESS_CLASSIC = 1;
    
    /*
     * When an LE scanner is available, LE devices are scanned first; once that discovery
     * finishes, Classic devices are scanned. When Classic discovery finishes, the devices
     * found are analyzed.
     */
    private boolean isLeSupported = false;
    
    /* the scanners to scan for devices (BT LE and BT Classic) */
    private BluetoothScanner leScanner;
    /**
     * Classic scanner, always created in onCreate, so unlike leScanner it is used without null
     * checks.
     */
    private BluetoothScanner scanner;
    
    /* device scanning process state variable */
    private int currentScanningProcess = -1;
    
    /**
     * Status views switched between scanning and complete states by the updateViewsFor helpers.
     */
    ProgressBar scanningView;
    ImageView scanningCompleteView;
    TextView scanningText;
    LinearLayout upgradeHint;
    TextView chooseAvailableSensorTextView;

    /**
     * The adapter reads verifiedDevices directly, so a list position equals an index into that
     * list, which the click listener relies on.
     */
    DevicesListAdapter deviceListAdapter;
    ListView deviceListView;
    /**
     * Filled only by addDevice and never cleared in this class, so on a rescan earlier devices
     * stay listed and count toward the next analyzeDevices result.
     */
    ArrayList<SupportedDevice> verifiedDevices;
		
    /**
     * Launches this activity
     * @param activity the activity starting this activity
     */
    public static void launch(AppCompatActivity activity) {
    	Intent i = new Intent(activity.getApplicationContext(), BluetoothPairingWizardActivity.class);
    	activity.startActivity(i);
    }    
    
    /**
     * Launches this activity
     * @param activity the activity starting this activity
     * @param requestCode the code
     */
    public static void launchForResult(AppCompatActivity activity, int requestCode) {
    	// The result comes back to the caller's onActivityResult under requestCode;
    	// setResultAndFinish decides which result code it carries.
    	Intent i = new Intent(activity.getApplicationContext(), BluetoothPairingWizardActivity.class);
    	activity.startActivityForResult(i, requestCode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up content view layout and title bar.
        setContentView(R.layout.my_sensors_bluetooth_pairing_wizard_activity);

        // track page information
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        
        getSupportActionBar().setTitle(R.string.sensor_wizard); 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* scanner instantiation */
        leScanner = BluetoothScanner.getLeScanner(this, this);
        // A null LE scanner means LE scanning is unavailable; isLeSupported then stays false and
        // startWizard goes straight to the Classic phase.
        if (leScanner != null)  {
        	isLeSupported = true;
        }
        scanner = new BluetoothClassicScanner(this, this);    
        
        /* views -- scanner */
        scanningView = (ProgressBar) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scanning);		
        scanningCompleteView = (ImageView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_complete);
        scanningText = (TextView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_text);
        upgradeHint = (LinearLayout) findViewById(R.id.my_sensors_bluetooth_pairing_activity_upgrade_hint);
        chooseAvailableSensorTextView = (TextView) findViewById(R.id.my_sensors_bluetooth_pairing_wizard_activity_choose_sensor_text);
        
        deviceListView = (ListView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_device_listview);
        verifiedDevices = new ArrayList<SupportedDevice>();
        deviceListAdapter = new DevicesListAdapter();
        deviceListView.setAdapter(deviceListAdapter);		
        // Position maps straight to verifiedDevices because the adapter serves rows from the same
        // list in the same order.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		DebugLog.i(TAG, "onItemClick(): user selected device");
        		SupportedDevice selectedDevice = verifiedDevices.get(position);
        		handleSelectedDevice(selectedDevice);
        		return;
             }
         });        
        
        // With sensors enabled the upgrade hint is hidden; otherwise it stays visible and
        // onUpgradeHintClicked opens the upgrades screen.
        if (ElvalioAppPrivileges.isSensorsEnabled(getApplicationContext())) {
        	upgradeHint.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/bluetoothPairingWizardActivity");
		// When Bluetooth is off, the system prompt is shown and scanning starts from
		// onActivityResult instead of from here.
		if (!scanner.isAdapterEnabled())  {
			// Bluetooth is not enabled, ask the user to enable it.
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else {
			/* 
			 * if we're "not currently doing anything"
			 * then it's okay to scan
			 * 
			 * remember this method is invoked every time the user sees this screen
			 */
	        if (currentScanningProcess == -1) {
	        	// start scanning after a short delay
	        	new Handler().postDelayed(new Runnable() {
	        		@Override
	        		public void run() {		        			
	        			// Runs 1000 ms after onResume on the main thread; the idle check was made
	        			// when posting, so a scan begun in that second is not seen by it.
	        			startWizard();
	        		}
	        	}, 1000);        	
	        }
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() { 
    	super.onDestroy();
    	
        // analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
        
        /* cancel any bonding and scanning */
    	cancelBondingClassic();
    	scanner.cancelScan();
    	scanner.destroy();
    	if (leScanner != null) {
        	cancelBondingLe();
        	leScanner.cancelScan();
        	leScanner.destroy();
    	}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // RESULT_OK starts scanning directly; any other result finishes the wizard, as it cannot
	    // scan with Bluetooth off.
	    if (requestCode == REQUEST_ENABLE_BT) {
	        if (resultCode == RESULT_OK) {
	        	showToast(getString(R.string.bluetooth_now_enabled));
	        	startWizard();
	        } else {
	        	showToast(getString(R.string.bluetooth_not_enabled));		
	        	finish();
	        }
	    }
	}
	    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
        	case android.R.id.home: {
        		// Up is handled like back, finishing with a cancelled result.
        		setResultAndFinish(false);
        		return false;
        	}
        	default: {
        		return super.onOptionsItemSelected(item);
        	}
        }
	}
    
    @Override
    public void onBackPressed() {
    	setResultAndFinish(false);
    	return;
    }
    
    /**
     * true sets RESULT_SENSOR_HAS_BEEN_ADDED, which makes HrmPairingMenuActivity finish as well;
     * false sets RESULT_CANCELED, leaving the menu open.
     */
    void setResultAndFinish(boolean sensorAdded) {
        setResult((sensorAdded) ? HrmPairingMenuActivity.RESULT_SENSOR_HAS_BEEN_ADDED : RESULT_CANCELED);
        finish();
    }    
    
    /**
     * Spinner shown and completion icon hidden; the phase helpers below only change the text.
     */
    private void updateViewsForScanning() {
		this.scanningView.setVisibility(View.VISIBLE);
		this.scanningCompleteView.setVisibility(View.INVISIBLE);
		this.scanningText.setText(getString(R.string.scanning_devices));
    }
    
    private void updateViewsForScanningLe() {
		this.scanningText.setText(R.string.scanning_low_energy_devices);
    }
    
    private void updateViewsForScanningClassic() {
		this.scanningText.setText(R.string.scanning_bluetooth_classic_devices);
    }
    
    /**
     * The retry text invites a tap, which onScanDevicesClicked accepts only while the phase is -1.
     */
    private void updateViewsForScanningComplete() {
		this.scanningView.setVisibility(View.INVISIBLE);
		this.scanningCompleteView.setVisibility(View.VISIBLE);
		this.scanningText.setText(getString(R.string.scan_complete_tap_to_retry));
    }
    
    /**
     * The phase checked by onDeviceFound and onDiscoveryFinished to decide whether a callback
     * belongs to the active scan.
     */
    private void setScanProcess(int scanProcess) {    	
    	this.currentScanningProcess = scanProcess;
    }
    
    private boolean isScanningLeDevices() {
    	return (currentScanningProcess == SCAN_PROCESS_LE);
    }
    
    private boolean isScanningClassicDevices() {    	
    	return currentScanningProcess == SCAN_PROCESS_CLASSIC;
    }
    
    /*
     * Button onClick Listeners
     */
    
    public void onUpgradeHintClicked(View view) {
        Intent intent = new Intent(this, MyUpgradesActivity.class);
        startActivity(intent);    	
    }
    
    /**
     * Taps during an active phase are ignored; -1 is restored only by analyzeDevices, so a rescan
     * is possible before the first scan or after a full LE and Classic pass.
     */
    public void onScanDevicesClicked(View view) {
    	// rescan if the currentScanningProcess is -1 (invalid)
    	// as we can only be in an invalid scanning process (when user hasn't scanned yet)
    	// or have finished scanning (all types)
    	if (currentScanningProcess == -1) {
    		startWizard();
    	}
    }
    
    /*
     * Bluetooth Scanning Workflow
     */
    
    private void startWizard() {
    	// Only the first phase is started here; the LE phase hands over to Classic from
    	// onDiscoveryFinished.
    	updateViewsForScanning();
		if (isLeSupported == true) {
			retrieveAllBluetoothLeDevices();
		} else {
			retrieveAllBluetoothClassicDevices();
		}		
    }
    
    private void retrieveAllBluetoothLeDevices() {	    	
    	DebugLog.i(TAG, "retrieveAllBluetoothLeDevices()");
    	// The phase is set before the scanner is started, so callbacks from this scanner are
    	// accepted from the first one.
    	setScanProcess(SCAN_PROCESS_LE);
    	updateViewsForScanningLe();
    	leScanner.retrievePairedDevices();
    	leScanner.startScanningDevices();
    }
    
    private void retrieveAllBluetoothClassicDevices() {
    	DebugLog.i(TAG, "retrieveAllBluetoothClassicDevices()");
    	setScanProcess(SCAN_PROCESS_CLASSIC);
    	updateViewsForScanningClassic();        
        // Same order as the LE phase: phase set, text updated, then paired devices retrieved and
        // discovery started.
        scanner.retrievePairedDevices();
        scanner.startScanningDevices();
    }
    
    /**
     * Called only when Classic discovery ends. With 0 devices a retry dialog opens, with 1 it is
     * selected by itself, with 2 or more the user is prompted to tap one; the phase is then reset
     * to -1 so retries and resumes can scan again.
     */
    private void analyzeDevices() {
    	DebugLog.i(TAG, "analyzeDevices()");
    	updateViewsForScanningComplete();
    	
    	int numDevices = verifiedDevices.size();
    	DebugLog.i(TAG, "NumDevicesFound: " + numDevices);
    	
    	if (numDevices <= 0) {
    		onNoDevicesFound();
    	} else if (numDevices > 1) {
    		onMultipleDevicesFound();
    	}
    	else {
    		/* only 1 device was found so just do something with it */
    		onOneDeviceFound();
    	}
    	
    	// reset scanning status
    	setScanProcess(-1);
    }
    
    private void onNoDevicesFound() {    	
    	DebugLog.i(TAG, "No Devices Found!");
    	String tryAgain = getString(R.string.try_again);
		// The retry button rescans from scratch; the cancel button finishes without calling
		// setResult, so the caller sees the default cancelled result.
		AlertUtil.showWithCancel(this, getString(R.string.sensor_wizard), getString(R.string.no_devices_found), tryAgain, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startWizard();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                finish();
            }
        }); 
    }
    
    private void onOneDeviceFound() {
    	DebugLog.i(TAG, "One Device Found");
    	// Exactly one device: skips the list tap and goes straight to adding or bonding it.
    	SupportedDevice dev = verifiedDevices.get(0);
    	handleSelectedDevice(dev);
    }
    
    private void onMultipleDevicesFound() {    	
        DebugLog.i(TAG, "More than one device found!");
    	// The list was already filled by addDevice during scanning; this only shows the prompt to
    	// pick one.
    	chooseAvailableSensorTextView.setVisibility(View.VISIBLE);
    	chooseAvailableSensorTextView.setText(getString(R.string.choose_available_sensor));
        showToast(getString(R.string.if_the_device_you_are_looking_for_is_not_listed_please_try_again_or_manually_search));
    }
    
    /*
     * Bonding Workflow
     */

    private void handleSelectedDevice(SupportedDevice device) {
    	// Paired devices are added straight away; unpaired ones are bonded through the scanner
    	// matching their type, and the bond result returns via onDeviceBonded or onBondingFailed.
    	if (device.isLeDevice()) {
    		if (device.isPaired()) {
        		onPairedDeviceSelected(device);
    		} else {
    			startBondingLe(device.getDevice());
    		}
    	} else {    	
    		if (device.isPaired()) {
        		onPairedDeviceSelected(device);
    		} else {
    			startBondingClassic(device.getDevice());
    		}
    	}		
    }
    
    private void startBondingLe(BluetoothDevice device) {
    	String message = getString(R.string.pairing_with_bluetooth_smart_device);
        // The dialog's cancel button stops the LE bond and closes this dialog through
        // cancelBondingLe.
        AlertUtil.showProgressWithCancel(this, getString(R.string.bluetooth_low_energy_), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	cancelBondingLe();
            }
        });

    	// LE scanning is stopped before the bond is requested; both steps are skipped if no LE
    	// scanner exists.
    	if (leScanner != null) {
    		leScanner.cancelScan();
    	}
    	if (leScanner != null) {
    		leScanner.createBond(device);
    	}
    }
    
    private void startBondingClassic(BluetoothDevice device) {
        // The pairing message is built from the device by the helper, unlike the fixed LE message.
        String message = BluetoothClassicHelper.getPairingMessageForDevice(device);
        AlertUtil.showProgressWithCancel(this, getString(R.string.bluetooth_pairing_), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	cancelBondingClassic();
            }
        });

        // Classic discovery is stopped before the bond is requested, mirroring the LE path.
        scanner.cancelScan();
        scanner.createBond(device);
    }
    
    /**
     * Shared by the dialog's cancel button and onDestroy; it always dismisses the progress dialog,
     * even when no LE scanner exists.
     */
    private void cancelBondingLe() {
    	AlertUtil.dismissProgress();
    	if (leScanner != null) {
    		leScanner.cancelBonding();
    	}
    }
    
    private void cancelBondingClassic() {
    	AlertUtil.dismissProgress();
    	scanner.cancelBonding();
    }
     
    /**
     * Called when a paired device is selected; adds the device to the sensor list
     * and finishes this activity once the user dismisses the confirmation
     * @param device the device
     */
    private void onPairedDeviceSelected(SupportedDevice device) {
    	// The LE flag picks the SensorList entry type; the sensor is added before the dialog,
    	// which only controls when the wizard finishes with the added result.
    	if (device.isLeDevice()) {
    		SensorList.getInstance(getApplicationContext()).createAndAddBluetoothLeDevice(device.getDevice());
    	} else {
    		SensorList.getInstance(getApplicationContext()).createAndAddBluetoothClassicDevice(device.getDevice());
    	}
    	
    	AlertUtil.show(this, getString(R.string.sensor_wizard_complete), getString(R.string.successfully_added_device_) + device.getName(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); 
            	setResultAndFinish(true);
            }
        });    		
    }
    
    /**
     * BluetoothScannerListener
     */
    
	@Override
	public void onDeviceFound(BluetoothScanner.ScannerId scannerId, BluetoothDevice device) {
		DebugLog.i(TAG, "onDeviceFound(): " + scannerId + " Found Device: " + device);
		// A device is recorded only when the reporting scanner matches the current phase, so late
		// reports from the LE scanner during the Classic phase, or any report while idle, are
		// dropped.
		if (isScanningLeDevices()) {			
			if (scannerId == BluetoothScanner.ScannerId.BLUETOOTH_SCANNER_LE) {
				addDevice(SupportedDevice.createSupportedDevice(device, true, 1));
			}
		} else if (isScanningClassicDevices()) {
			if (scannerId == BluetoothScanner.ScannerId.BLUETOOTH_SCANNER_CLASSIC) {
				addDevice(SupportedDevice.createSupportedDevice(device, false, 1));
			}
		} else {
			DebugLog.e(TAG, "NOT ACTIVELY SCANNING");
		}
	}    
    
	@Override
	public void onDiscoveryFinished(BluetoothScanner.ScannerId scannerId) {
		DebugLog.i(TAG, "onDiscoveryFinished(): " + scannerId);
		// End of LE discovery stops the LE scanner and starts the Classic phase; end of Classic
		// discovery analyzes the results; an end reported by the other scanner is ignored.
		if (isScanningLeDevices()) {
			if (scannerId == BluetoothScanner.ScannerId.BLUETOOTH_SCANNER_LE) {
		    	if (leScanner != null) {
		    		leScanner.cancelScan();
		    	}
				retrieveAllBluetoothClassicDevices();
			}
		} else if (isScanningClassicDevices()) {
			if (scannerId == BluetoothScanner.ScannerId.BLUETOOTH_SCANNER_CLASSIC) {
				analyzeDevices();
			}
		} else {
			DebugLog.e(TAG, "NOT ACTIVELY SCANNING");
		}
	}
    
	@Override
	public void onDeviceBonded(BluetoothScanner.ScannerId scannerId, BluetoothDevice device) {
		DebugLog.i(TAG, "onDeviceBonded(): " + device);
		// the bond is made: the pairing progress closes, as on the pairing screen
		AlertUtil.dismissProgress();
		// The bond callback carries only a BluetoothDevice, so a SupportedDevice is rebuilt with
		// its LE flag taken from the reporting scanner before it is added to the sensor list.
		SupportedDevice dev = (scannerId == BluetoothScanner.ScannerId.BLUETOOTH_SCANNER_LE) ? SupportedDevice.createSupportedDevice(device, true, 1) : SupportedDevice.createSupportedDevice(device, false, 1);
		onPairedDeviceSelected(dev);
	}    

	@Override
	public void onBondingFailed(BluetoothScanner.ScannerId scannerId, String message) {
		DebugLog.i(TAG, "onBondingFailed(): " + message);
		// the bond failed: the pairing progress closes and the user is told
		AlertUtil.dismissProgress();
		// The scanner's failure text is shown and the dialog only dismisses; the wizard stays open
		// with its list, so the user can tap the device again.
		AlertUtil.show(this, getString(R.string.sensor_wizard), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
	}	
	
	/*
	 * Custom View Helpers
	 */
	
    private void addDevice(final SupportedDevice newDevice) {
    	// Runs on the UI thread, so the list change and notifyDataSetChanged happen where the
    	// adapter reads the list, whatever thread the scanner callback used.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			synchronized (verifiedDevices) {
    				boolean exists = false;
    				// Duplicates are found by address; a device seen in both the LE and Classic
    				// phases is kept once, as the entry from the LE phase.
    				for (int i = 0; i < verifiedDevices.size(); i++) {
    					SupportedDevice dvc = verifiedDevices.get(i);
    					if (newDevice.getAddress().equals(dvc.getAddress())) {
    						// device is already known
    						DebugLog.i(TAG, "addDeviceToList(): device already known!");
    						exists = true;
    					}
    				}	    				
    				if (!exists) {
    					verifiedDevices.add(newDevice);
   				}
    			}
    				
    			/* update the user interface */
    			deviceListAdapter.notifyDataSetChanged();
    		}
    	});
    }
    
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
	
    /**
     * ViewHolder class for views in the listview
     */
    private class ViewHolder {
    	
    	/**
    	 * Row view whose child views are looked up on first access and then cached, so recycled
    	 * rows skip repeated findViewById calls.
    	 */
    	private View row;
    	
    	private ImageView sensorImage = null;
    	private TextView primaryText =  null;
    	private TextView secondaryText =  null;
    	private TextView detailText = null;
        private CompoundButton switchButton = null;

    	public ViewHolder(View row) {
    		this.row = row;
    	}

        /**
         * Gets the image view for the sensor icon
         * @return the image view for the sensor icon
         */
        ImageView getImage() {
            if (sensorImage == null) {
            	sensorImage = (ImageView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_image);
            }
            return sensorImage;
        }

        /**
         * Gets the text view for the primary text
         * @return the text view for the primary text
         */
        TextView getPrimaryText() {
            if (primaryText == null) {
            	primaryText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_primary_text);
            }
            return primaryText;
        }

        /**
         * Gets the text view for the secondary text
         * @return the text view for the secondary text
         */
        TextView getSecondaryText() {
            if (secondaryText == null) {
            	secondaryText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_secondary_text);
            }
            return secondaryText;
        }

        /**
         * Gets the text view for the detail text
         * @return the text view for the detail text
         */
        TextView getDetailText() {
            if (detailText == null) {
            	detailText = (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_detail_text);
            }
            return detailText;
        }
        
        /**
         * Gets the switch button
         * @return the switch button
         */
        CompoundButton getSwitchButton() {
            if (switchButton == null) {
            	switchButton = (CompoundButton) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_switch);
            }
            return switchButton;
        }
        
    }
    
    /**
     * Adapter to power the devices list view
     */
    private class DevicesListAdapter extends BaseAdapter {

    	/**
    	 * Obtained once from the activity's system service and used to inflate new rows.
    	 */
    	private LayoutInflater inflater;

    	public DevicesListAdapter() {
    		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public int getCount() {
    		// The count comes straight from verifiedDevices, so it changes as soon as addDevice
    		// adds an entry, before notifyDataSetChanged runs.
    		return verifiedDevices.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return verifiedDevices.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// The position doubles as the id, since entries are only added and never reordered.
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View row = convertView;
    		ViewHolder holder = null;
    		
    		// A new row gets a fresh holder stored in its tag; a recycled row reuses the holder
    		// from its tag.
    		if (row == null) {
    			row = inflater.inflate(R.layout.my_sensors_activity_paired_sensor_list_item, null);
    			holder = new ViewHolder(row);
    			row.setTag(holder);
    		} else {
    			holder = (ViewHolder)row.getTag();
    		}
    		
    		SupportedDevice sensor = verifiedDevices.get(position);		
    		holder.getPrimaryText().setText(sensor.getName());
    		holder.getSecondaryText().setText(sensor.getAddress());
    		// The detail text is blanked and the switch hidden, so each row, new or recycled,
    		// shows only name, address and type icon.
    		holder.getDetailText().setText("");
            holder.getImage().setImageResource(SensorTypes.getSensorIconId(sensor.getSensorType()));
            holder.getSwitchButton().setVisibility(View.GONE);
    		
    		return row;
    	}
    }
    
}
