/*
 * Runs a data sync for the signed-in account on a background AsyncTask and shows its progress,
 * plus an ad web view whose link clicks start in-app purchases or open a browser. onCreate checks
 * the network and starts fullSync, which builds a SyncManager and hands it a SyncTask as its step
 * listener. The task's callbacks wrap every view change in runOnUiThread, and the end of the sync
 * goes through onSyncCompleted, which sets syncCompleted and swaps the Stop button for Done. The
 * billing manager is created on first resume and shut down in onDestroy. A completed purchase
 * starts a second sync with configure(2), and back only returns
 * SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS once syncCompleted is set.
 */
package com.elvalio.app.activity.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.view.AdView;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WorkoutHistory;

import org.json.JSONObject;

/**
 * Implements DigifitBillingListener so that mBilling, which is registered in onResume, reports
 * purchase success and failure back to this activity.
 */
public class MyDataSync extends BaseActivity implements DigifitBillingListener {

	/**
	 * Request code for callers that start this activity for a result; this class itself only ever
	 * sets the result code below.
	 */
	static final public int SYNC_ELVALIO_ACCOUNT_REQUEST_CODE = 254;
	/**
	 * Set as the result by onDone, and by onBackPressed once syncCompleted is true.
	 */
	static final public int SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS = 255;

	private static final String TAG = "MyDataSync";
	private TextView syncText;
	private ProgressBar progressBar;
	private AdView adView;

	private Button stopAndContinueLaterButton;
	private Button doneButton;

	private String analyticsAppend = "";
    /**
     * Set by each matching upgrade keyword in onStartPurchaseForType; when no keyword matches, the
     * previous value (0 at first) is used for the purchase.
     */
    private int currentPrivilegeId;
	
	/**
	 * Replaced by a new instance each time a sync starts; onConfirmedStopAndContinueLater cancels
	 * whichever instance is current.
	 */
	private SyncManager syncManager;
	private SyncTask syncTask;
	
    private DigifitBillingManager mBilling;

    /**
     * Set by onSyncCompleted; decides whether back asks to stop or returns success.
     */
    boolean syncCompleted;
    /**
     * Set once the user confirms stopping, so the task's later syncCompleted callback skips the
     * success path and keeps the "canceled" text.
     */
    boolean isCancelling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_data_sync);

		AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(getClass().getSimpleName());

		// Sync only runs when a network connection is available.
		if (HttpConnectionManager.isNetworkAvailable(getApplicationContext())) {

			// Starts the task before the view fields below are assigned; the task only touches
			// those fields inside Runnables passed to runOnUiThread.
			fullSync();
			
			 syncText = (TextView)findViewById(R.id.sync_text);
			
			 progressBar = (ProgressBar)findViewById(R.id.progress_bar);
			
			stopAndContinueLaterButton = (Button) findViewById(R.id.my_data_sync_stop_and_continue_later);
			// Shown while syncing; onSyncCompleted hides it and shows doneButton in its place.
			stopAndContinueLaterButton.setVisibility(View.VISIBLE);

			doneButton = (Button) findViewById(R.id.my_data_sync_done);

			adView = (AdView)findViewById(R.id.my_data_sync_ad);
			adView.initialize();
            adView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    DebugLog.i(TAG, "shouldOverrideUrlLoading: "+url);
                    onStartPurchaseForType(url);
                    view.stopLoading();
                    return url.startsWith("local://") || url.startsWith("safari://");
                }
            });
            adView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consumes only drag moves so the ad cannot be scrolled, while taps still
                    // reach the page and its links.
                    return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

			// Same landscape rule as onConfigurationChanged, applied to the starting orientation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adView.setVisibility(View.GONE);
			}

			getSupportActionBar().setTitle(R.string.sync);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		} // network available

		else {
			Toast.makeText(getApplicationContext(),
					R.string.sync_requires_network_access_please_check_your_connection_and_try_again,
					Toast.LENGTH_LONG).show();
			// Finishing here skips onResume, so mBilling stays null and onDestroy only calls
			// BillingFactory.release.
			finish();
		}		

	}

	
    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onResume() {
		super.onResume();

        // Created on the first resume and reused on later ones, so the listener and activity are
        // registered once; onActivityResult dereferences it without a null check.
        if (mBilling == null)
        {
            mBilling = BillingFactory.getBillingManager(this);
            mBilling.setBillingActivity(this);
            mBilling.setBillingListener(this);
            mBilling.setup();
        }

        AppAnalyticsManager.getInstance().trackPageView("/myDataSync");
	}
	
    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	protected void onDestroy() {
        if (mBilling != null)
        {
            mBilling.shutdown();
        }
        // Runs even when mBilling was never created.
        BillingFactory.release();

        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());

		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.d(TAG, String.format("onActivityResult(%d, %d, %s", requestCode, resultCode, data));

        // Pass on the activity result to the helper for handling
        if (!mBilling.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            DebugLog.d(TAG, "onActivityResult handled by DigifitBilling.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow follows the same path as back, including the stop confirmation.
                onBackPressed();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While the sync is running, back opens the stop dialog instead of leaving; after
        // completion, it leaves with the success result.
        if (!syncCompleted)
        {
            onStopAndContinueLater(null);
        }
        else
        {
            setResult(SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS);
            super.onBackPressed();
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DebugLog.i(TAG, "configuration changed to landscape");
			adView.setVisibility(View.GONE);
		} else {
			DebugLog.i(TAG, "configuration changed to portrait");
			adView.setVisibility(View.VISIBLE);
			
			ViewGroup.LayoutParams params = adView.getLayoutParams();
			// Sizes the ad to the full screen width and half the height. For example, 641dp is
			// multiplied by 0.5 to give 320.5, which the cast truncates to 320dp before it is
			// converted to pixels.
			params.width = DensityTool.dipToPixels(this, newConfig.screenWidthDp);
			params.height = DensityTool.dipToPixels(this, (int)(newConfig.screenHeightDp * 0.5f));
				adView.setScale();
		}

	}

	private void updateTextView(String string) {
		syncText.setText(string);
	}
	
	// ****************** SYNC ****************** //

	public void fullSync() {
		// configure(0) is used for a full sync, and the task is kept in syncTask; upgradesSync and
		// onPurchaseComplete use configure(2) instead.
		syncManager = new SyncManager(getApplicationContext());
		syncManager.configure(0);
		syncTask = (SyncTask) new SyncTask().execute();
	}

	public void upgradesSync() {
		syncManager = new SyncManager(getApplicationContext());
		syncManager.configure(2);
		new SyncTask().execute();
	}

	// Sync steps: 1 get account info, 16 send account info, 2 get subscriptions,
	// 3 send subscriptions, 4 get ad settings, 5 send ad settings, 18 get zones,
	// 19 send zones, 11 get workout data, 12 send workout data.
	private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs the whole sync on the AsyncTask worker thread with this task as the listener;
			// all results come back through the callbacks below, not through the return value.
			syncManager.beginSyncing(this);
			return null;
		}
				
		@Override
		public void syncStepComplete(final SyncManager.SyncStep syncStep, JSONObject responseJSON) {
			// Normal sync complete updates on this thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// Every case only breaks, so a finished step changes nothing on screen;
					// progress is driven by onSyncStatus.
					switch (syncStep.getSyncStep()) {
					case 1:
					case 16:
						break;
					case 4:
					case 5:
						break;
					case 2:
					case 3:
						break;
					case 11:
					case 12:
						break;
					case 18:
					case 19:
						break;
					}
				}
			});
		}

		@Override
		public void syncStepFailed(final SyncManager.SyncStep syncStep, String errorMessage) {
			// Failing the sync is not complete, so we don't call mark as complete here
			// Instead it is handled in syncCompleted.
			runOnUiThread(new Runnable() {
				public void run() {
					// Each failing step shows its own toast; step numbers not listed show nothing,
					// and the sync's end still arrives through syncCompleted.
					switch (syncStep.getSyncStep()) {
					case 1:
						Toast.makeText(getApplicationContext(), R.string.error_on_get_account_info, Toast.LENGTH_LONG).show();
						break;
					case 16:
						Toast.makeText(getApplicationContext(), R.string.error_on_send_account_info, Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(getApplicationContext(), R.string.error_on_get_ad_settings, Toast.LENGTH_LONG).show();
						break;
					case 5:
						Toast.makeText(getApplicationContext(), R.string.error_on_send_ad_settings, Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), R.string.error_on_get_subscription_list, Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), R.string.error_on_send_subscription_list, Toast.LENGTH_LONG).show();
						break;
					case 11:
						Toast.makeText(getApplicationContext(), R.string.error_on_get_workout_data, Toast.LENGTH_LONG).show();
						break;
					case 12:
						Toast.makeText(getApplicationContext(), R.string.error_on_send_workout_data, Toast.LENGTH_LONG).show();
						break;
					case 18:
						Toast.makeText(getApplicationContext(), R.string.error_on_get_zones, Toast.LENGTH_LONG).show();
						break;
					case 19:
						Toast.makeText(getApplicationContext(), R.string.error_on_send_zones, Toast.LENGTH_LONG).show();
						break;
					}
				}
			});
		}

		@Override
		public void syncCompleted(boolean wasTerminated) {
			// This is where we actually "mark the sync as complete"

			runOnUiThread(new Runnable() {
				public void run() {
					// Update progress to 100%
					if (!isCancelling) {
						progressBar.setProgress(progressBar.getMax());
						// Make sure the Workout History List views are notified of the change
						WorkoutHistory.getInstance(getApplicationContext()).setChanged(true);
						onSyncCompleted(true);
					}
				
					// The session expired, so the user has to sign in again
					if (wasTerminated) {
						startActivity(new Intent(MyDataSync.this, UserReauthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			});
		}

		@Override
		public void onSyncStatus(final SyncStatusObject syncStatusObject) {
			DebugLog.i(TAG, syncStatusObject.getSyncActivityDesc());
			// Send progress update to the UI
			runOnUiThread(new Runnable() {
				public void run() {
					// Progress advances in steps of max/9 in the order 1, 16, 2, 3, 4, 5, 18, 19,
					// 11, and step 12 jumps to max. With a max of 100, 100/9 is 11 in integer
					// arithmetic, so the bar reads 0, 11, 22, and so on up to 88, then 100. The
					// text changes only on steps that call updateTextView.
					switch (syncStatusObject.getSyncStep()) {
					case 1:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress(0);
						break;
					case 16:
						progressBar.setProgress(progressBar.getMax() / 9);
						break;
					case 2:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress((progressBar.getMax() / 9) * 2);
						break;
					case 3:
						progressBar.setProgress((progressBar.getMax() / 9) * 3);
						break;
					case 4:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress((progressBar.getMax() / 9) * 4);
						break;
					case 5:
						progressBar.setProgress((progressBar.getMax() / 9) * 5);
						break;
					case 18:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress((progressBar.getMax() / 9) * 6);
						break;
					case 19:
						progressBar.setProgress((progressBar.getMax() / 9) * 7);
						break;
					case 11:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress((progressBar.getMax() / 9) * 8);
						break;
					case 12:
						updateTextView(syncStatusObject.getSyncActivityDesc());
						progressBar.setProgress(progressBar.getMax());
						break;
					}
				}
			});
		}
		
	}
	
    private void onStartPurchaseForType(String productID)
    {
        DebugLog.i(TAG, "onStartPurchaseForType: " + productID);

        // Defaults are an empty analytics path and a one-time product; only WEB_PREMIUM switches
        // to "subs".
        String filename = "";
        String productType = "inapp";

        if (productID.startsWith("local://"))
        {
            // Local URLs are of the proprietary format:
            // local://UPGRADE{_PRODUCTKEYWORD}?code=US
            // or
            // local://UPGRADE_PRO?code=US
            // The product keywords can be:
            // PRO, ASSESSMENTS, SENSORS, WEB_PREMIUM

            // The url string.split should give us two parameters in return
            // index 0 is the productKeywordEndPoint including the protocol name.
            // index 1 is the use code and is optional.
            String[] urlParams = productID.split("\\?");

            analyticsAppend = urlParams.length >= 2 ? urlParams[1] : "";

            if (productID.startsWith("local://UPGRADE_ASSESSMENTS"))
            {
                // Prepare analytics path
                filename = String.format("Ad_%s_Upgrade_%s_Fitness_Assessments_Start.html", analyticsAppend, AppBuild.getAppName());
                currentPrivilegeId = 10001;

            } else if (productID.startsWith("local://UPGRADE_SENSORS"))
            {
                // Prepare analytics path
                filename = String.format("Ad_%s_Upgrade_%s_Sensor_Support_Start.html", analyticsAppend, AppBuild.getAppName());
                currentPrivilegeId = 10002;

            } else if (productID.startsWith("local://UPGRADE_PRO"))
            {
                // Prepare analytics path
                filename = String.format("Ad_%s_Upgrade_%s_Pro_Start.html", analyticsAppend, AppBuild.getAppName());
                currentPrivilegeId = 10004;

            } else if (productID.startsWith("local://UPGRADE_WEB_PREMIUM"))
            {
                // Prepare analytics path
                filename = String.format("Ad_%s_Upgrade_%s_Web_Premium_Start.html", analyticsAppend, AppBuild.getAppName());
                currentPrivilegeId = 10006;
                productType = "subs";
            }

            // Start the purchase; in testing mode the privilege is saved with a fake token instead
            String privilegeProductId = StoreProducts.getPrivilegeProductId(currentPrivilegeId);
            DeviceConfig deviceConfig = DeviceConfig.getInstance(getApplicationContext());
            // In testing mode, the privilege is stored directly under a token made from the prefix
            // plus the whole URL, and makePurchase is not called.
            if (deviceConfig.isTestingMode())
            {
                StoreProducts.saveProductForPrivilege(getApplicationContext(), currentPrivilegeId, "fakegoogleplaytoken" + productID);
            }
            else
            {
                // A successful purchase comes back through onPurchaseComplete, which starts the
                // upgrade sync.
                mBilling.makePurchase(privilegeProductId, productType, "0");
            }

            // The page view is tracked in both modes; if no keyword matched, filename is still "".
            AppAnalyticsManager.getInstance().trackPageView(filename);

        }
        else if (productID.startsWith("safari://"))
        {
            productID = productID.replace("safari://", "http://");

            if (productID.equals("http://www.sample-vendor.example/compatibility.html"))
            {
                productID = "https://www.sample-vendor.example/compatibility.html";
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(productID));
            startActivity(i);
        }
    }

    /**
     * A cancelled sync also counts as completed. After it, back and Done both return
     * SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS.
     */
    void onSyncCompleted(boolean success) {
        // Set first, so that from here on back returns success instead of asking to stop.
        syncCompleted = true;
        stopAndContinueLaterButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.sync_text)).setText(getString(R.string.sync_complete));

        // A cancelled sync overwrites the "complete" text set just above.
        if (!success) {
            ((TextView)findViewById(R.id.sync_text)).setText(R.string.sync_canceled);
        }
    }

	public void onStopAndContinueLater(View view) {
        // Once a stop has been confirmed, further presses show no dialog; view is unused, and
        // onBackPressed passes null.
        if (!isCancelling) {
            AlertUtil.showWithCancel(this,
                    getString(R.string.stop_synchronization),
                    getString(R.string.are_youu_sure_you_would_like_to_stop_and_continue_syncing_later),
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            onConfirmedStopAndContinueLater();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    void onConfirmedStopAndContinueLater() {
        if (syncManager != null) {
            // Set before cancelSync, so the syncCompleted callback that a cancel may still deliver
            // finds it true.
            isCancelling = true;
            syncManager.cancelSync();
        }

        // Marks the screen as finished right away, without waiting for the manager to stop, and
        // even when no manager exists.
        onSyncCompleted(false);
    }

    public void onDone(View view) {
        // Returns success no matter whether the sync finished or was cancelled.
        setResult(SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS);
        finish();
    }

    @Override public void onSetupBillingComplete(boolean success, String message) {}

    @Override public void onQueryInventoryComplete(Inventory inventory) {}

    @Override
    public void onPurchaseComplete(String product, String token) {

   		// A purchase starts a fresh sync with configure(2), replacing syncManager and syncTask;
   		// its progress callbacks drive the same bar and text.
   		syncManager = new SyncManager(getApplicationContext());
		syncManager.configure(2);
		syncTask = (SyncTask) new SyncTask().execute();
    }

    @Override public void onPurchaseCancelled(String product) {}

    @Override
    public void onPurchaseFailed(String reason) {
        // Shows the billing manager's reason inside the localized failure message, and no sync is
        // started.
        AlertUtil.show(this, getString(R.string.purchase_failed), String.format(getString(R.string.purchase_failed_reason), reason), null);
    }
}
