/*
 * Shows which paid upgrades the account holds and lets the user buy more through a billing manager
 * that reports back through the DigifitBillingListener callbacks. onResume creates and sets up the
 * billing manager once. Each onSetupBillingComplete call shapes the in-app or subscription views
 * and then asks for the inventory, which onQueryInventoryComplete turns into price labels. A
 * purchase click either calls the billing manager or, in testing mode, goes straight to
 * onPurchaseComplete. That starts a SyncTask for registered accounts, which refreshes the views
 * and, on a successful sync, opens re-authentication.
 */
package com.elvalio.app.activity.upgrades;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.widgets.GoProAnimation;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.billing.v3.SkuDetails;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProduct;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class MyUpgradesActivity extends BaseActivity implements DigifitBillingListener {

	private static final String TAG = "MyUpgradesActivity";
	
	/**
	 * Animated view found in onCreate; onWindowFocusChanged starts it, so it must exist before
	 * focus changes.
	 */
	private GoProAnimation goPro;
	
	/**
	 * Null until the first onResume creates it; onActivityResult and the purchase handlers
	 * dereference it, so they rely on onResume having run first.
	 */
	private DigifitBillingManager mBilling;
	
	/**
	 * Created fresh for each completed purchase on a registered account, then read by SyncTask on
	 * its background thread.
	 */
	private SyncManager syncManager;
	
	private static final int MONTHS_IN_YEAR = 12;
	
	/**
	 * Store prices come in millionths of the currency unit, so dividing by this gives whole units,
	 * for example 9990000 becomes 9.99.
	 */
	private static final float MICRO_UNITS = 1000000.0f;
	
	/**
	 * Set by each purchase click handler before the product id is looked up from it.
	 */
	private int currentPrivilegeId;
	
	/*=======================================================================================================
	 * Lifecycle Methods
	 * ======================================================================================================*/
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.my_upgrades_activity);
		AppAnalyticsManager.getInstance(this.getApplication()).startTrackingActivity(this.getClass().getSimpleName());
		this.getSupportActionBar().setTitle(R.string.my_upgrades);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The animation is prepared here once; it only starts running when the window focus
		// changes.
		this.goPro = (GoProAnimation) this.findViewById(R.id.my_upgrades_go_pro_plus_anim);
		this.goPro.instantiate();
	}
	
	@Override 
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The null check keeps later resumes from building and setting up a second billing
		// manager. The listener and activity must be attached before setup, since setup reports
		// back through onSetupBillingComplete.
		if(this.mBilling == null){
			this.mBilling = BillingFactory.getBillingManager(this);
			this.mBilling.setBillingActivity(this);
	    	this.mBilling.setBillingListener(this);
	    	this.mBilling.setup();
		}
		
		AppAnalyticsManager.getInstance().trackPageView("/myUpgradesActivity");
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		/*
		 * Shutdown the billing manager
		 */
		if(this.mBilling != null){
			// Shuts down the manager built in onResume; BillingFactory.release below runs even if
			// no manager was created.
			this.mBilling.shutdown();
		}
		BillingFactory.release();
		
		AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, whether focus is gained or lost.
		this.goPro.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar home item is handled here; it finishes the activity and returns
		// false. Every other item goes to the superclass.
		switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
        	this.finish();
            return false;
        default:
            return super.onOptionsItemSelected(item);
		}
    }
	
	/*=======================================================================================================
	 * Utility Methods
	 * ======================================================================================================*/
	/**
	 * onActivityResult()
	 * 
	 * Allow the billingmanager to handle its own result callbacks
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Purchase flows return through here, so the billing manager must see the result before
	    // the superclass does.
	    DebugLog.d(TAG, String.format("onActivityResult(%d, %d, %s", requestCode, resultCode, data));

	    // Pass on the activity result to the helper for handling
	    if (!this.mBilling.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to
	        // in-app billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	        DebugLog.d(TAG, "onActivityResult handled by DigifitBilling.");
	    }
	}
	
	/**
	 * Shows an alert naming which purchase type lacks support. onSetupBillingComplete passes only
	 * the literals "inapp" or "subs"; any other value shows nothing.
	 */
	private void showBillingNotSupportedDialog(String purchaseType){
		if(purchaseType == "inapp"){
			AlertUtil.show(this,
					this.getString(R.string.billing_support_), 
					this.getString(R.string.in_app_upgrades_not_supported_on_this_device_etc), 
					null);
		}
		else if(purchaseType == "subs"){
			AlertUtil.show(this,
					this.getString(R.string.billing_support_), 
					this.getString(R.string.subscriptions_not_supported_on_this_device_etc), 
					null);
		}
	}
	
	/**
	 * Sets the one-time-purchase views. Pro is checked before Plus, so a Pro account never reaches
	 * the Plus branch. Only the final branch, with no privilege, shows the Plus inactive view.
	 */
	private void setupEnabledPrivilegeViews(){
		if(ElvalioAppPrivileges.isProEnabled(this)){
			
			/*
			 * Show the pro legacy view
			 */
			this.findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.VISIBLE);
			
			// Looks up the stored product for privilege 10004 to get its purchase date for the
			// legacy Pro view.
			StoreProduct proLegacy = StoreProducts.getInstance(this).getProductForPrivilegeId(10004L);
			
			String dateString = null;
			// With a stored purchase date, only its four-digit year is shown. Without a product or
			// a date, the Pro legacy layout is swapped for the chocolate legacy layout.
			if(proLegacy != null && proLegacy.getPurchaseDate() != null){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
				dateString = sdf.format(proLegacy.getPurchaseDate());
				((TextView)this.findViewById(R.id.my_upgrades_pro_legacy_purchase_date)).setText(dateString);
			}else{
				/*
				 * The user is a Pro grandfather!
				 */
				this.findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_chocolate_legacy_layout).setVisibility(View.VISIBLE);
			}
			
			
			// Both Pro branches hide the Plus layout, so a Pro account is not offered Plus.
			this.findViewById(R.id.my_upgrades_plus_layout).setVisibility(View.GONE);
		}
		else if(ElvalioAppPrivileges.isPlusEnabled(this)){
			
			this.findViewById(R.id.my_upgrades_plus_active).setVisibility(View.VISIBLE);
			this.findViewById(R.id.my_upgrades_plus_inactive).setVisibility(View.GONE);
			// An active Plus row is made unclickable, so goPlusClicked cannot fire again for it.
			this.findViewById(R.id.my_upgrades_plus_layout).setClickable(false);
			this.findViewById(R.id.my_upgrades_activity_plus_hr_description_layout).setVisibility(View.GONE);
		}
		else{
			this.findViewById(R.id.my_upgrades_plus_inactive).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the Pro Plus and Star subscription rows. When subscriptions are supported, each
	 * privilege is checked on its own, and either one being active hides the Plus, Pro legacy and
	 * intro layouts. When unsupported, both subscription rows are hidden.
	 */
	private void setupSubscriptionViews(boolean isSupported){
		if(isSupported){
			if(ElvalioAppPrivileges.isProPlusEnabled(this)){
				this.findViewById(R.id.my_upgrades_pro_plus_active).setVisibility(View.VISIBLE);
				this.findViewById(R.id.my_upgrades_pro_plus_inactive).setVisibility(View.GONE);
				// The active row is unclickable, so its purchase handler cannot start a second
				// subscription.
				this.findViewById(R.id.my_upgrades_pro_plus_layout).setClickable(false);
				this.findViewById(R.id.my_upgrades_activity_pro_plus_description_layout).setVisibility(View.GONE);
				
				this.findViewById(R.id.my_upgrades_plus_layout).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_intro).setVisibility(View.GONE);
			}
			else{
				this.findViewById(R.id.my_upgrades_pro_plus_inactive).setVisibility(View.VISIBLE);
			}
			
			if(ElvalioAppPrivileges.isStarEnabled(this)){
				this.findViewById(R.id.my_upgrades_star_active).setVisibility(View.VISIBLE);
				this.findViewById(R.id.my_upgrades_star_inactive).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_go_star_layout).setClickable(false);
				this.findViewById(R.id.my_upgrades_activity_star_description_layout).setVisibility(View.GONE);
				
				this.findViewById(R.id.my_upgrades_plus_layout).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_pro_legacy_layout).setVisibility(View.GONE);
				this.findViewById(R.id.my_upgrades_intro).setVisibility(View.GONE);
			}
			else{
				this.findViewById(R.id.my_upgrades_star_inactive).setVisibility(View.VISIBLE);
			}
		}
		else{
			// Without subscription support, neither subscription row is shown at all.
			this.findViewById(R.id.my_upgrades_pro_plus_layout).setVisibility(View.GONE);
			this.findViewById(R.id.my_upgrades_go_star_layout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces the whole screen with a centered message saying in-app upgrades are unsupported. It
	 * is used when in-app billing setup fails.
	 */
	private void setupViewForNoSupport(){
		LinearLayout wrapper = new LinearLayout(this);
		wrapper.setGravity(Gravity.CENTER);
		this.addContentView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		TextView messageTv = new TextView(this);
		messageTv.setText(this.getString(R.string.in_app_upgrades_not_supported_on_this_device_etc));
		wrapper.addView(messageTv);
		
		this.setContentView(wrapper);
	}
	
	/*=======================================================================================================
	 * TouchEventHandlers 
	 * ======================================================================================================*/
	public void goPlusClicked(View v){
		DebugLog.i(TAG, "goPlusClicked()");
		
		// Privilege id 10008 is also what onQueryInventoryComplete and
		// handlePurchaseCompleteAnalyticsTag use to find the Plus product.
		this.currentPrivilegeId = 10008;
		String productId = StoreProducts.getPrivilegeProductId(this.currentPrivilegeId);
		
    	String pagePath = String.format("/Upgrade_%s_Plus_Hr_Start.html", AppBuild.getAppName());
		AppAnalyticsManager.getInstance().trackPageView(pagePath);
		
		// In testing mode, the privilege is saved locally with a fixed token string and
		// onPurchaseComplete is called directly, so no store request is made. Otherwise it is
		// bought as a one-time "inapp" purchase.
		if(DeviceConfig.getInstance(this.getApplicationContext()).isTestingMode()){
    		StoreProducts.saveProductForPrivilege(this.getApplicationContext(), this.currentPrivilegeId, "plushr-fakegoogleplaytoken");
        	this.onPurchaseComplete(productId, "plushr-fakegoogleplaytoken");
    	}
		else{
			this.mBilling.makePurchase(productId, "inapp", "0");
		}
		
	}
	
	public void goProPlusClicked(View v){
		DebugLog.i(TAG, "goProPlusClicked()");
		
		// Privilege id 10009 is the Pro Plus product id whose price onQueryInventoryComplete
		// shows.
		this.currentPrivilegeId = 10009;
		String productId = StoreProducts.getPrivilegeProductId(this.currentPrivilegeId);
		
    	String pagePath = String.format("/Upgrade_%s_Pro_Plus_Start.html", AppBuild.getAppName());
		AppAnalyticsManager.getInstance().trackPageView(pagePath);
		
		if(DeviceConfig.getInstance(this.getApplicationContext()).isTestingMode()){
    		StoreProducts.saveProductForPrivilege(this.getApplicationContext(), this.currentPrivilegeId, "goproplus-fakegoogleplaytoken");
        	this.onPurchaseComplete(productId, "plushr-fakegoogleplaytoken");
    	}
		else{
			// Pro Plus is bought as a "subs" purchase, matching the subscription type checked in
			// onSetupBillingComplete.
			this.mBilling.makePurchase(productId, "subs", "0");
		}
	}
	
	public void goStarClicked(View v){
		DebugLog.i(TAG, "goStarClicked()");
		
		// Privilege id 10010 is the Star product id whose price onQueryInventoryComplete shows.
		this.currentPrivilegeId = 10010;
		String productId = StoreProducts.getPrivilegeProductId(this.currentPrivilegeId);

    	String pagePath = String.format("/Upgrade_%s_Star_Upgrade_Start.html", AppBuild.getAppName());
		AppAnalyticsManager.getInstance().trackPageView(pagePath);
		
		// Same testing-mode shortcut as the other purchase handlers: the privilege is saved with a
		// fixed token and completion is called without the store.
		if(DeviceConfig.getInstance(this.getApplicationContext()).isTestingMode()){
    		StoreProducts.saveProductForPrivilege(this.getApplicationContext(), this.currentPrivilegeId, "gostar-fakegoogleplaytoken");
        	this.onPurchaseComplete(productId, "plushr-fakegoogleplaytoken");
    	}
		else{
			this.mBilling.makePurchase(productId, "subs", "0");
		}
	}
	
	public void mvpDescriptionClicked(View v){
		DebugLog.i(TAG, "mvpDescriptionClicked()");
		
		// Builds the info page address with campaign, source and content query parameters taken
		// from the app and device names.
		String url = String.format("https://www.upgrades-info.example/phone/upgrades.html?utm_campaign=%s&utm_source=%sapp&utm_content=mvp-description", 
			AppBuild.getAppName(), 
			AppBuild.getDeviceName());
		// The App parameter is lowercased with Locale.US, so the value does not vary with the
		// device locale.
		url += ("&" + "App=" + AppBuild.getAppName().toLowerCase(Locale.US));
		
		// WebViewActivity receives the page title and address as extras under "web_view_title" and
		// "web_view_url".
		Intent webView = new Intent(this, WebViewActivity.class);
		Bundle args = new Bundle();
		args.putString("web_view_title", this.getString(R.string.more_info));
		args.putString("web_view_url", url);
		webView.putExtras(args);
		this.startActivity(webView);
	}
	
	/*=======================================================================================================
	 * Interface Implementors 
	 * ======================================================================================================*/
	@Override
	public void onPurchaseComplete(String productId, String purchaseToken) {
		DebugLog.i(TAG, "onPurchaseComplete()");
		
		// Logs the finish page view for the product first; this happens whether or not a sync
		// follows.
		this.handlePurchaseCompleteAnalyticsTag(productId);
		
		/*
		 * Request a sync 
		 */
		if(ElvalioAccount.getInstance(this).hasRegistered()){
			this.syncManager = new SyncManager(this.getApplicationContext());
			// Configures the new SyncManager with the value 2 before SyncTask calls beginSyncing
			// on it.
			this.syncManager.configure(2);
			new SyncTask().execute();
		}
		else{
			AlertUtil.show(this, 
					this.getString(R.string.purchase_complete), 
					this.getString(R.string.thank_you_for_your_purchase), 
					null);
		}
	}
	
	/**
	 * Maps the purchased product id back to its privilege by comparing it with the ids for 10008,
	 * 10009 and 10010, and logs the matching finish page. An unmatched id logs nothing.
	 * purchasedProductId must not be null, since equals is called on it.
	 */
	private void handlePurchaseCompleteAnalyticsTag(String purchasedProductId){
		
		String plusProductId = StoreProducts.getPrivilegeProductId(10008);
		String proPlusProductId = StoreProducts.getPrivilegeProductId(10009);
		String starProductId = StoreProducts.getPrivilegeProductId(10010);
		
		if(purchasedProductId.equals(plusProductId)){
			String pagePath = String.format("/Upgrade_%s_Plus_Hr_Finish.html", AppBuild.getAppName());
			AppAnalyticsManager.getInstance().trackPageView(pagePath);
		}
		else if(purchasedProductId.equals(proPlusProductId)){
			String pagePath = String.format("/Upgrade_%s_Pro_Plus_Finish.html", AppBuild.getAppName());
			AppAnalyticsManager.getInstance().trackPageView(pagePath);
		}
		else if(purchasedProductId.equals(starProductId)){
			String pagePath = String.format("/Upgrade_%s_Star_Upgrade_Finish.html", AppBuild.getAppName());
			AppAnalyticsManager.getInstance().trackPageView(pagePath);
		}
	}

	@Override
	public void onPurchaseFailed(String errorMessage) {
		DebugLog.i(TAG, "onPurchaseFailed(): " + errorMessage);
		AlertUtil.show(this, 
			this.getString(R.string.purchase_failed), 
			String.format(this.getString(R.string.purchase_failed_reason), errorMessage), 
			null);
	}

	@Override
	public void onPurchaseCancelled(String purchaseMessage) {
		DebugLog.i(TAG, "onPurchaseCancelled()");
		// Uses the application context, so the toast does not depend on this activity staying
		// alive.
		Toast.makeText(this.getApplicationContext(), R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onQueryInventoryComplete(Inventory inventory){
		DebugLog.i(TAG, "onQueryInventoryComplete");
		if(inventory != null){
			SkuDetails proPlusDetails = inventory.getSkuDetails(StoreProducts.getPrivilegeProductId(10009));
			if(proPlusDetails != null){
				String price = proPlusDetails.getPrice();
				((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_year)).setText(price);
				
				float microPrice = (float) proPlusDetails.getPriceAmountMicros();
				microPrice = microPrice/MICRO_UNITS;
				microPrice = microPrice/((float)MONTHS_IN_YEAR);
				// Only the first character of the store's price string is reused as the currency
				// symbol in front of the computed two-decimal monthly amount.
				price = String.format(Locale.getDefault(), "%s%1.02f", price.charAt(0), microPrice);
				((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_month)).setText(price);
			}
			else{
				((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_year)).setText("$9.99");
				((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_month)).setText("$0.84");
			}
			
			SkuDetails starDetails = inventory.getSkuDetails(StoreProducts.getPrivilegeProductId(10010));
			if(starDetails != null){
				String price = starDetails.getPrice();
				((TextView)this.findViewById(R.id.my_upgrades_star_price_per_year)).setText(price);
				
				float microPrice = (float) starDetails.getPriceAmountMicros();
				microPrice = microPrice/MICRO_UNITS;
				microPrice = microPrice/((float)MONTHS_IN_YEAR);
				price = String.format(Locale.getDefault(), "%s%1.02f", price.charAt(0), microPrice);
				((TextView)this.findViewById(R.id.my_upgrades_star_price_per_month)).setText(price);
			}
			else{
				((TextView)this.findViewById(R.id.my_upgrades_star_price_per_year)).setText("$39.99");
				((TextView)this.findViewById(R.id.my_upgrades_star_price_per_month)).setText("$3.34");
			}
			
			// Plus is a one-time purchase, so only its store price is shown, with no monthly
			// split.
			SkuDetails plusDetails = inventory.getSkuDetails(StoreProducts.getPrivilegeProductId(10008));
			if(plusDetails != null){
				((TextView)this.findViewById(R.id.my_upgrades_plus_price)).setText(plusDetails.getPrice());
			}
			else{
				((TextView)this.findViewById(R.id.my_upgrades_plus_price)).setText("$6.99");
			}
		}
		else{
			((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_year)).setText("$9.99");
			((TextView)this.findViewById(R.id.my_upgrades_pro_plus_price_per_month)).setText("$0.84");
			((TextView)this.findViewById(R.id.my_upgrades_star_price_per_year)).setText("$39.99");
			((TextView)this.findViewById(R.id.my_upgrades_star_price_per_month)).setText("$3.34");
			((TextView)this.findViewById(R.id.my_upgrades_plus_price)).setText("$6.99");
		}
	}
	
	@Override
	public void onSetupBillingComplete(boolean isSetupSuccesful, String purchaseType) {
		DebugLog.i(TAG, "onSetupBillingComplete(): PurchaseType: " + purchaseType + " is supported: " + isSetupSuccesful);
		
		if(purchaseType.equals("inapp")){
			if(isSetupSuccesful){
				this.setupEnabledPrivilegeViews();
			}
			else{
				this.showBillingNotSupportedDialog("inapp");
				this.setupViewForNoSupport();
			}
		}
		else if(purchaseType.equals("subs")){
			if(!isSetupSuccesful){
				this.showBillingNotSupportedDialog("subs");
			}
			this.setupSubscriptionViews(isSetupSuccesful);
		}

		/*
		 * Query for the products
		 */
		this.mBilling.queryPurchasableItems();
		
	}
	
	/*=======================================================================================================
	 * Private Classes
	 * ======================================================================================================*/
	private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener{

		/**
		 * Shown in onPreExecute on the UI thread and dismissed in syncCompleted.
		 */
		ProgressDialog alert;
		
		@Override
		protected void onPreExecute(){
			this.alert = ProgressDialog.show(MyUpgradesActivity.this, "Syncing Purchases", "Thank you! Your purchases are being synced with our servers.");
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			// Passes this task as the step listener, so syncCompleted receives the outcome.
			syncManager.beginSyncing(this);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void...values){
			DebugLog.i(TAG, "onProgressUpdate()");
		}
		
		@Override
		protected void onCancelled() {
			DebugLog.i(TAG, "Cancelled");
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Refreshes the views after the background call returns. Subscription views are
			// redrawn as supported, so their active and inactive rows reflect any new privileges.
			MyUpgradesActivity.this.setupEnabledPrivilegeViews();
			MyUpgradesActivity.this.setupSubscriptionViews(true);
		}
		
		@Override
		public void syncStepComplete(SyncManager.SyncStep _step, JSONObject response) {}
		
		@Override
		public void syncStepFailed(SyncManager.SyncStep step, String failReason) {}

		@Override
		public void syncCompleted(boolean success) {
			this.alert.dismiss();
			if(success){
				
				MyUpgradesActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						/*
						 * Require re-authentication
						 */
						MyUpgradesActivity.this.startActivity(new Intent(MyUpgradesActivity.this, UserReauthenticationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});
			}
		}

		@Override
		public void onSyncStatus(SyncStatusObject statusObject) {}
	}
}
