/*
 * Lists Bluetooth devices for the user to pick as a sensor, in classic or LE mode chosen by an int
 * extra that the four static launchers set. onCreate builds a BluetoothScanner for that mode or
 * finishes, and onResume either asks the system to enable Bluetooth or has the scanner retrieve
 * paired devices; tapping the scan control starts discovery. The scanner answers through the
 * BluetoothScannerListener callbacks, which add devices to deviceArray on the UI thread for
 * DevicesListAdapter to render. A tapped paired device is registered in SensorList at once, while
 * an unpaired one is bonded first and registered when onDeviceBonded fires; both paths finish with
 * result 255.
 */
package com.elvalio.app.activity.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.elvalio.kit.bluetooth.BluetoothScanner.BluetoothScannerListener;
import com.elvalio.kit.bluetooth.BluetoothScanner.ScannerId;
import com.elvalio.kit.bluetooth.SupportedDevice;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.sensors.SensorTypes;
import com.elvalio.kit.util.AlertUtil;

import java.util.ArrayList;

public class BluetoothPairingActivity extends BaseActivity implements BluetoothScannerListener
{
    private static final String TAG = "BluetoothPairingActivity";

    // Arguments / Bundles
    private static final String BLUETOOTH_PAIRING_MODE_BUNDLE_KEY = "bluetooth_pairing_mode_bundle_key";
    /**
     * Zero means no mode; set from the intent extra in onCreate and read by isScanningLeDevices
     * and isScanningClassicDevices to filter scanner callbacks.
     */
    private int mode = 0;

    /**
     * Values stored under the mode extra; any other non-zero value leaves scanner null, so
     * onCreate finishes.
     */
    private static final int PAIRING_MODE_CLASSIC = 1;
    private static final int PAIRING_MODE_LE = 2;
    /**
     * Request code for the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Created once in onCreate; cancelled and destroyed in onDestroy.
     */
    private BluetoothScanner scanner;
    /**
     * Backing list for DevicesListAdapter; addDevice mutates it only inside a Runnable posted to
     * the UI thread.
     */
    ArrayList<SupportedDevice> deviceArray;

    // Views
    ProgressBar scanningView;
    ImageView scanningCompleteView;
    TextView scanningText;
    LinearLayout upgradeHint;
    TextView chooseAvailableSensorTextView;
    ListView deviceListView;
    DevicesListAdapter deviceListAdapter;

    /**
     * Launches the BluetoothPairingActivity in "Classic Pairing" mode.
     *
     * @param p_activity The AppCompatActivity to launch from.
     */
    public static void launchClassicPairing(final AppCompatActivity p_activity)
    {
        // The intent targets this class through the application context, and the mode int is its
        // only extra.
        final Intent intent = new Intent(p_activity.getApplicationContext(), BluetoothPairingActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY, PAIRING_MODE_CLASSIC);
        intent.putExtras(bundle);

        p_activity.startActivity(intent);
    }

    /**
     * Launches the BluetoothPairingActivity in "LE Pairing" mode.
     *
     * @param p_activity The AppCompatActivity to launch from.
     */
    public static void launchLePairing(final AppCompatActivity p_activity)
    {
        final Intent intent = new Intent(p_activity.getApplicationContext(), BluetoothPairingActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY, PAIRING_MODE_LE);
        intent.putExtras(bundle);

        p_activity.startActivity(intent);
    }

    /**
     * Launches the BluetoothPairingActivity in "Classic Pairing" mode.
     *
     * @param p_activity      The AppCompatActivity to launch from.
     * @param p_requestNumber Used for onActivityResult().
     */
    public static void launchClassicPairingForResult(final AppCompatActivity p_activity, final int p_requestNumber)
    {
        final Intent intent = new Intent(p_activity.getApplicationContext(), BluetoothPairingActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY, PAIRING_MODE_CLASSIC);
        intent.putExtras(bundle);

        // Unlike launchClassicPairing, the caller receives 255 after a device is chosen, or
        // RESULT_CANCELED on back or up, under p_requestNumber.
        p_activity.startActivityForResult(intent, p_requestNumber);
    }

    /**
     * Launches the BluetoothPairingActivity in "LE Pairing" mode.
     *
     * @param p_activity      The AppCompatActivity to launch from.
     * @param p_requestNumber Used for onActivityResult().
     */
    public static void launchLePairingForResult(final AppCompatActivity p_activity, final int p_requestNumber)
    {
        final Intent intent = new Intent(p_activity.getApplicationContext(), BluetoothPairingActivity.class);

        final Bundle bundle = new Bundle();
        bundle.putInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY, PAIRING_MODE_LE);
        intent.putExtras(bundle);

        p_activity.startActivityForResult(intent, p_requestNumber);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_sensors_bluetooth_pairing_activity);

        // Paired with finishTrackingActivity in onDestroy under the same simple class name.
        AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.bluetooth_pairing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Check Arguments
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY) != 0)
        {
            // Reached only for a non-zero mode; getInt returns 0 for a missing key, so intents
            // without the extra take the else branch and close.
            mode = this.getIntent().getExtras().getInt(BLUETOOTH_PAIRING_MODE_BUNDLE_KEY);
            if (mode == PAIRING_MODE_CLASSIC)
            {
                scanner = new BluetoothClassicScanner(BluetoothPairingActivity.this, BluetoothPairingActivity.this);
            }
            else if (mode == PAIRING_MODE_LE)
            {
                // If this yields null, or the mode matches neither constant, scanner stays null
                // and the check below finishes the activity.
                scanner = BluetoothScanner.getLeScanner(BluetoothPairingActivity.this, BluetoothPairingActivity.this);
            }
        }

        else
        {
            DebugLog.e(TAG, "BluetoothPairingActivity requires mode to instantiate!");
            finish();
            return;
        }

        // Sanity Check
        if (scanner == null)
        {
            DebugLog.e(TAG, "Scanner is null!");
            finish();
            return;
        }

        // Views
        scanningView = (ProgressBar) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scanning);
        scanningCompleteView = (ImageView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_complete);
        scanningText = (TextView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_scan_text);
        upgradeHint = (LinearLayout) findViewById(R.id.my_sensors_bluetooth_pairing_activity_upgrade_hint);
        chooseAvailableSensorTextView = (TextView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_choose_sensor_text);

        // Setup Device List View
        deviceListView = (ListView) findViewById(R.id.my_sensors_bluetooth_pairing_activity_device_listview);
        // The list is created before the adapter, since getCount reads it as soon as the ListView
        // asks.
        deviceArray = new ArrayList<>();
        deviceListAdapter = new DevicesListAdapter();
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long arg3)
            {
                DebugLog.i(TAG, "onItemClick(): user selected device");

                // The click position indexes deviceArray directly, because the adapter maps
                // positions onto the same list.
                final SupportedDevice supportedDevice = deviceArray.get(index);
                if (supportedDevice.isPaired()) // If already paired, straight choose it. No need to go through bonding
                {
                    onPairedDeviceSelected(supportedDevice);
                }
                else
                {
                    // Discovery is cancelled before bonding starts; the scanning views are not
                    // switched back here.
                    scanner.cancelScan();
                    startBonding(supportedDevice.getDevice()); // Start the bonding process for this request
                }
            }
        });

        // If user has upgraded, hide the upgrade hint.
        if (ElvalioAppPrivileges.isSensorsEnabled(this.getApplicationContext()))
            upgradeHint.setVisibility(View.GONE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/bluetoothPairingActivity");

        // scan for our sensors
        if (scanner != null)
        {
            // Checked on every resume, so if Bluetooth was turned off while away the enable prompt
            // is shown again.
            if (!scanner.isAdapterEnabled())
            {
                // Prompt user to start Bluetooth now and retrieve list of paired sensors via onActivityResult
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else
            {
                // Only already-paired devices are requested here; discovery of new ones waits for
                // onScanDevicesClicked.
                scanner.retrievePairedDevices();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());

        // The guard covers an onCreate that finished early with no scanner, since onDestroy still
        // runs after finish().
        if (scanner != null)
        {
            scanner.cancelScan();
            scanner.destroy();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_ENABLE_BT)
        {
            // RESULT_OK from the system prompt means Bluetooth was switched on, so the
            // paired-device lookup skipped in onResume runs now.
            if (resultCode == RESULT_OK)
            {
                showToast(getString(R.string.bluetooth_now_enabled));

                if (scanner != null)
                {
                    scanner.retrievePairedDevices();
                }
            }
            else
            {
                // Declining the prompt leaves nothing to scan, so the screen closes.
                showToast(getString(R.string.bluetooth_not_enabled));
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation reports cancellation exactly as back does; returning false does
                // not mark the item as consumed.
                setResultAndFinish(false);
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        setResultAndFinish(false);
    }

    /**
     * true sets result code 255 and false sets RESULT_CANCELED; only callers that used the
     * ForResult launchers receive it.
     */
    void setResultAndFinish(final boolean result)
    {
        setResult(result ? 255 : RESULT_CANCELED);
        finish();
    }

    private void updateViewsForScanning()
    {
        scanningView.setVisibility(View.VISIBLE);
        scanningCompleteView.setVisibility(View.INVISIBLE);
        scanningText.setText(R.string.scanning_devices);
        chooseAvailableSensorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * chooseAvailableSensorTextView stays visible after a scan, because only
     * updateViewsForScanning touches it.
     */
    private void updateViewsForScanComplete()
    {
        scanningView.setVisibility(View.INVISIBLE);
        scanningCompleteView.setVisibility(View.VISIBLE);
        scanningText.setText(R.string.scan_complete_tap_to_retry);
    }

    private boolean isScanningLeDevices()
    {
        return mode == PAIRING_MODE_LE;
    }

    private boolean isScanningClassicDevices()
    {
        return mode == PAIRING_MODE_CLASSIC;
    }

    // Click Handlers

    public void onUpgradeHintClicked(final View v)
    {
        // start up the upgrade activity
        final Intent intent = new Intent(this, MyUpgradesActivity.class);
        startActivity(intent);
    }

    public void onScanDevicesClicked(final View v)
    {
        onScanDevices();
    }

    /**
     * The views switch to scanning before discovery starts; onDiscoveryFinished reverts them
     * through onScanComplete.
     */
    private void onScanDevices()
    {
        // Start spinny progress bar, etc.
        updateViewsForScanning();
        scanner.startScanningDevices();
    }

    private void onScanComplete()
    {
        // Finish spinny, etc.
        updateViewsForScanComplete();
        scanner.cancelScan();
    }

    private void startBonding(final BluetoothDevice device)
    {
        // The dialog message comes from BluetoothClassicHelper in both classic and LE mode.
        final String message = BluetoothClassicHelper.getPairingMessageForDevice(device);

        // The dialog's cancel button calls cancelBonding, which dismisses this progress dialog and
        // stops the bond attempt.
        AlertUtil.showProgressWithCancel(this, getString(R.string.bluetooth_pairing_), message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface p_arg0, final int p_arg1)
            {
                cancelBonding();
            }
        });

        // The outcome arrives later through onDeviceBonded or onBondingFailed, and both dismiss
        // the progress dialog through cancelBonding.
        scanner.createBond(device);
    }

    /**
     * Called on user cancel and again when bonding succeeds or fails, so both dialog dismissal and
     * the scanner call run on every outcome.
     */
    private void cancelBonding()
    {
        AlertUtil.dismissProgress();
        scanner.cancelBonding();
    }

    // BluetoothScanner Delegate Methods

    @Override
    public void onDeviceFound(final ScannerId p_scanner, final BluetoothDevice p_device)
    {
        DebugLog.i(TAG, "onDeviceFound(): " + p_scanner + " Found Device: " + p_device);
        // Callbacks from a scanner of the other kind are dropped, so each mode lists only its own
        // devices; the same creation arguments are used in onDeviceBonded.
        if (isScanningLeDevices())
        {
            if (p_scanner == ScannerId.BLUETOOTH_SCANNER_LE)
            {
                addDevice(SupportedDevice.createSupportedDevice(p_device, true, 1));
            }
        }

        else if (isScanningClassicDevices())
        {
            if (p_scanner == ScannerId.BLUETOOTH_SCANNER_CLASSIC)
            {
                addDevice(SupportedDevice.createSupportedDevice(p_device, false, 1));
            }
        }

        else
        {
            DebugLog.e(TAG, "How did we get here...?");
        }
    }

    @Override
    public void onDiscoveryFinished(final ScannerId p_scanner)
    {
        DebugLog.i(TAG, "onDiscoveryFinished()");
        this.onScanComplete();
    }

    @Override
    public void onDeviceBonded(final ScannerId p_scanner, final BluetoothDevice p_device)
    {
        DebugLog.i(TAG, "onDeviceBonded()");

        // Closes the progress dialog and also calls the scanner's cancelBonding after the bond has
        // completed.
        cancelBonding();

        // The LE flag follows which scanner reported the bond, not the activity's mode.
        final SupportedDevice device =
                (p_scanner == ScannerId.BLUETOOTH_SCANNER_LE) ? SupportedDevice.createSupportedDevice(p_device, true, 1) : SupportedDevice.createSupportedDevice(p_device, false, 1);

        onPairedDeviceSelected(device);
    }

    @Override
    public void onBondingFailed(final ScannerId p_scanner, final String p_operationInProcess)
    {
        DebugLog.e(TAG, "onBondingFailed: " + p_operationInProcess);
        cancelBonding();
    }

    // Results Handling

    private void onPairedDeviceSelected(final SupportedDevice p_device)
    {
        // Create the sensor from the device and add it to the sensor list
        if (p_device.isLeDevice())
        {
            // isLeDevice decides which SensorList method registers the device.
            SensorList.getInstance(getApplicationContext()).createAndAddBluetoothLeDevice(p_device.getDevice());
        }
        else // Bluetooth Classic Device
        {
            SensorList.getInstance(getApplicationContext()).createAndAddBluetoothClassicDevice(p_device.getDevice());
        }

        // The toast appends the device name directly to the device_selected string.
        showToast(this.getString(R.string.device_selected) + p_device.getName());
        // Finishing with true returns 255 to a caller that used a ForResult launcher.
        setResultAndFinish(true);
    }

    // Helpers

    private void addDevice(final SupportedDevice device)
    {
        // Scanner callbacks are posted to the UI thread, so list changes and notifyDataSetChanged
        // both happen there.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (deviceArray)
                {
                    // Duplicates are matched by address: if the same address is reported twice,
                    // only the first SupportedDevice is kept, and the loop still checks every
                    // entry after a match.
                    boolean alreadyknown = false;
                    for (int i = 0; i < deviceArray.size(); i++)
                    {
                        final SupportedDevice known = deviceArray.get(i);
                        if (device.getAddress().equals(known.getAddress()))
                        {
                            DebugLog.i(TAG, "addDeviceToList(): device already known!");
                            alreadyknown = true;
                        }
                    }
                    if (!alreadyknown)
                    {
                        deviceArray.add(device);
                    }
                }

                // Update UI
                deviceListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showToast(final String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private class DevicesListAdapter extends BaseAdapter
    {
        /**
         * Obtained from the enclosing activity's system service when the adapter is built in
         * onCreate.
         */
        private LayoutInflater inflater = (LayoutInflater) BluetoothPairingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DevicesListAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return deviceArray.size();
        }

        @Override
        public Object getItem(final int p_index)
        {
            return deviceArray.get(p_index);
        }

        @Override
        public long getItemId(final int p_index)
        {
            // The list position doubles as the item id.
            return p_index;
        }

        @Override
        public View getView(final int p_index, final View convertView, final ViewGroup parent)
        {
            View row;
            ViewHolder viewHolder;

            // A recycled row brings its ViewHolder in the tag; inflation happens only when the
            // ListView offers no row.
            if (convertView == null)
            {
                row = inflater.inflate(R.layout.my_sensors_activity_paired_sensor_list_item, null);
                viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            }
            else
            {
                row = convertView;
                viewHolder = (ViewHolder) row.getTag();
            }

            // set up view with data
            final SupportedDevice device = deviceArray.get(p_index);

            // Every field is set on each bind, so a recycled row keeps nothing from a device it
            // showed before.
            viewHolder.getPrimaryText().setText(device.getName());
            viewHolder.getSecondaryText().setText(device.getAddress());
            viewHolder.getDetailText().setText("");
            viewHolder.getImage().setImageResource(SensorTypes.getSensorIconId(device.getSensorType()));
            viewHolder.getSwitchButton().setVisibility(View.GONE);

            return row;
        }
    }

    /**
     * Holds one row and looks up each child view with findViewById on first access only, caching
     * it for later binds.
     */
    private class ViewHolder
    {
        private View row;

        private ImageView sensorImage = null;
        private TextView primaryText = null;
        private TextView secondaryText = null;
        private TextView detailText = null;
        private CompoundButton switchButton = null;

        public ViewHolder(final View p_row)
        {
            this.row = p_row;
        }

        ImageView getImage()
        {
            if (sensorImage == null)
            {
                sensorImage =
                        (ImageView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_image);
            }
            return sensorImage;
        }

        TextView getPrimaryText()
        {
            if (primaryText == null)
            {
                primaryText =
                        (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_primary_text);
            }
            return primaryText;
        }

        TextView getSecondaryText()
        {
            if (secondaryText == null)
            {
                secondaryText =
                        (TextView) row
                                .findViewById(R.id.my_sensors_activity_paired_sensor_list_item_secondary_text);
            }
            return secondaryText;
        }

        TextView getDetailText()
        {
            if (detailText == null)
            {
                detailText =
                        (TextView) row.findViewById(R.id.my_sensors_activity_paired_sensor_list_item_detail_text);
            }
            return detailText;
        }

        CompoundButton getSwitchButton()
        {
            if (switchButton == null)
            {
                switchButton =
                        (CompoundButton) row
                                .findViewById(R.id.my_sensors_activity_paired_sensor_list_item_switch);
            }
            return switchButton;
        }

    }
}
