/*
 * Menu screen for adding a heart rate sensor, offering the wizard, manual Classic pairing and
 * manual LE pairing, plus two help pages opened in a web view. All three pairing options start
 * their activity for a result under REQUEST_SENSOR_ADDED, and when one returns
 * RESULT_SENSOR_HAS_BEEN_ADDED this menu finishes too, so the user returns past it. The LE option
 * is hidden when the standard LE support check fails.
 */
package com.elvalio.app.activity.sensors;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.bluetooth.BluetoothLeService;
import com.elvalio.kit.development.DebugLog;

/**
 * HrmPairingMenuActivity
 * 
 * provide the user with the 3 options of pairing a new Bluetooth Classic device, Bluetooth Le Device, or Use Sensor Wizard
 *
 */
public class HrmPairingMenuActivity extends BaseActivity {

    private static final String TAG = "HrmPairingMenuActivity"; 
    
    /* Request code for this activity */
    public static final int REQUEST_SENSOR_ADDED = 254;
    
    /* Result when sensor has been added */
    public static final int RESULT_SENSOR_HAS_BEEN_ADDED = 255;	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up content view layout and title bar.
        setContentView(R.layout.my_sensors_hrm_pairing_menu_activity);

        // track page information
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
        
        getSupportActionBar().setTitle(R.string.pair_heart_rate_monitor); 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Without standard LE support the whole LE pairing section is hidden, leaving the wizard
        // and Classic options.
        if (!BluetoothLeService.checkStandardLeSupport(this)) {
        	LinearLayout leLayout = (LinearLayout) findViewById(R.id.my_sensors_hrm_pairing_menu_activity_le_layout);
        	leLayout.setVisibility(View.GONE);
        }
    }
        
    @Override
    protected void onResume() {
    	super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/hrmPairingMenuActivity");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onDestroy() { 
    	super.onDestroy();	    
        // analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
        	case android.R.id.home: {
        		// Up only finishes this menu; no result is set for its caller.
        		finish();
        		return false;
        	}
        	default: {
        		return super.onOptionsItemSelected(item);
        	}
        }
	}
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		// Only REQUEST_SENSOR_ADDED with the added result closes the menu; a cancelled child
		// leaves it open so another option can be tried.
		switch(requestCode) { 
		case REQUEST_SENSOR_ADDED:
			if (resultCode == RESULT_SENSOR_HAS_BEEN_ADDED) {    		
    			finish();
    		}
			break;
		}
	}

	public void onSensorWizardClicked(View view) {
        DebugLog.i(TAG, "onSensorWizardClicked()");
        // The wizard shares the request code with both manual options, so onActivityResult treats
        // all three alike.
        BluetoothPairingWizardActivity.launchForResult(this, REQUEST_SENSOR_ADDED);
    }
	
    public void onPairBluetoothClassicClicked(View view) {
        DebugLog.i(TAG, "onPairBluetoothClassicClicked()");
        BluetoothPairingActivity.launchClassicPairingForResult(this, REQUEST_SENSOR_ADDED);
    }
    
    public void onPairBluetoothLeClicked(View view) {
        DebugLog.i(TAG, "onPairBluetoothLeClicked()");
        BluetoothPairingActivity.launchLePairingForResult(this, REQUEST_SENSOR_ADDED);
    }
    
    public void onSeeSupportedSensorsClicked(View view) {
    	// The web view gets its title and address as extras under the keys "web_view_title" and
    	// "web_view_url".
    	Intent i = new Intent(this, WebViewActivity.class);        			
		Bundle bundle = new Bundle();        			
		bundle.putString("web_view_title", getString(R.string.supported_hrm_sensors));
		bundle.putString("web_view_url", "http://www.sensorvendor.example/phone/compatibility.html?utm_source=androidapp&utm_campaign=inapp-links&utm_content=viewandroidsensorcompatibility");        			
		i.putExtras(bundle);
		startActivity(i);
    }
    
    public void onTroubleshootingClicked(View view) {
    	// Same extras as the supported-sensors page, with the troubleshooting title and address.
    	Intent i = new Intent(this, WebViewActivity.class);        			
		Bundle bundle = new Bundle();        			
		bundle.putString("web_view_title", getString(R.string.sensor_troubleshooting));
		bundle.putString("web_view_url", "http://www.sensorvendor.example/using-app.html?utm_source=androidapp");        			
		i.putExtras(bundle);
		startActivity(i);
    }
}
