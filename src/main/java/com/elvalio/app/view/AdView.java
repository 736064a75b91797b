/*
 * Loads an ad page in a WebView and keeps double taps from reaching it. Each constructor builds a
 * GestureDetector whose callbacks only raise isDoubleTapEvent, and onTouchEvent reads that flag
 * right after feeding the detector the event. initialize must run once the view has layout params.
 * It loads AdSettings, which createWebViewUrl needs, and sets the scale. It then loads a URL built
 * from privileges, ad settings, the last workout, build and device data, and sizes the view.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.workout.WorkoutHistory;

public class AdView extends WebView {
	private static final String TAG = "AdView";
	public static final String ADS_DISPATCH = "/ads/dispatch";
	public static final String ADS_DISPATCH_BC = "/ads/dispatch/bc";
	
	/**
	 * Null until initialize runs; createWebViewUrl reads it, so the URL can only be built after
	 * initialize assigns it.
	 */
	private AdSettings adSettings;
	private GestureDetector doubleTapDetector;
	private boolean isDoubleTapEvent = false;

	public AdView(Context context) {
		super(context);
		disallowDoubleTap();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		disallowDoubleTap();
	}

	private void disallowDoubleTap() {
		this.doubleTapDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTapEvent(MotionEvent event) {
						isDoubleTapEvent = true;
						return false;
					}

					public boolean onDoubleTap(MotionEvent event) {
						isDoubleTapEvent = true;
						return false;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector must see the event before the flag is read, because its callbacks set the
		// flag during this call; events of the second tap of a double tap are then withheld from
		// the WebView by returning false.
		this.doubleTapDetector.onTouchEvent(event);
		if (isDoubleTapEvent) {
			isDoubleTapEvent = false;
			return false;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Initialize the ad view
	 */
	public void initialize(){
		adSettings = AdSettings.getInstance(getContext());
		setScale();
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(true);
		setFocusableInTouchMode(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		String s = createWebViewUrl();
		loadUrl(s);
		
		WindowManager  wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int displayWidth = wm.getDefaultDisplay().getWidth();
		ViewGroup.LayoutParams p = getLayoutParams();
		// Height follows a fixed 1.317 width-to-height ratio: a 1080-pixel display gives 1080 /
		// 1.317 = 820.04, truncated to 820.
		p.height = (int) (displayWidth / 1.317);
		p.width = displayWidth;
	}
	
	public void setScale(){
		setInitialScale(getWebviewScale());
	}
	
	/**
	 * Percent scale that fits a 723-pixel-wide page to the display; the cast truncates and the +1
	 * rounds up. A 720-pixel display gives 720 / 723 = 0.9959, times 100 is 99.59, truncated to
	 * 99, plus 1 is 100.
	 */
	private int getWebviewScale(){
		WindowManager  wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    	Double displayWidth =  Double.valueOf(wm.getDefaultDisplay().getWidth());
    	Double webviewWidth = 723.0;
    	Double ratio = displayWidth / webviewWidth;
    	int scale = (int) (ratio * 100.0) + 1;
    	return scale;
	}
	
	private String createWebViewUrl(){
		String workoutType = null;
		if (WorkoutHistory.getInstance(this.getContext()).getTheLastWorkout() != null){
			workoutType = WorkoutHistory.getInstance(this.getContext()).getTheLastWorkout().getWorkoutTypeDef().getAnalyticsPageName(); //Maps the workout to an analytics friendly name for ads consideration
		}
		
		boolean beColoradoBuild = AppBuild.isBeColoradoBuild();
		// BeColorado builds with no account id skip the dispatch query and load a fixed static
		// image address instead.
		if (beColoradoBuild && ElvalioAccount.getInstance(getContext()).getAccountId() == null) {
			DebugLog.i(TAG, "BeColorado view, no account id specified. hardcoding the url!");
			return "http://my.appmaker.example/static/img/ads/fullUpgraded/bcInspiration6.jpg";
		}
		
		// The "/rpc/" segment of the API base is swapped for the dispatch path, which has no
		// trailing slash, so the query string added next follows it directly.
		String theUrl = DeviceConfig.getInstance(getContext()).getBaseAPIUrl().replace("/rpc/", beColoradoBuild ? ADS_DISPATCH_BC : ADS_DISPATCH);
		// Only this first parameter starts with "?"; every later one starts with "&", and %b
		// writes true or false.
		theUrl += String.format("?sensors=%b", ElvalioAppPrivileges.isSensorsEnabled(getContext())); //sensors from privilege
		theUrl += String.format("&structuredWorkouts=%b", ElvalioAppPrivileges.isCustomStructuredWorkoutCreationEnabled(getContext())); //structuredWorkouts from privilege
		theUrl += String.format("&assessments=%b", ElvalioAppPrivileges.isCardioAssessmentsEnabled(getContext())); //assessments from privilege
		theUrl += String.format("&pro=%b", ElvalioAppPrivileges.isAccountFullyUpgraded(getContext())); //pro from privilege
		theUrl += String.format("&adCampaign=%s",adSettings.getAdCampaign()); //adCampaign from ad settings
		theUrl += String.format("&count=%d",adSettings.getAdDisplayCount()); //ad display count from ad settings
		// Parameters with no value, like workoutType here and accountID below, are left out rather
		// than sent empty.
		theUrl += (workoutType != null) ? String.format("&workoutType=%s",Uri.encode(workoutType)): ""; //workoutType from the last workout's analytics page name
		theUrl += String.format("&appName=%s", AppBuild.getAppName());
		theUrl += String.format("&appVersion=%s", AppBuild.getAppVersion());
		theUrl += String.format("&build=%s", ElvalioAppBuild.getAppVersionCode(getContext()));
		theUrl += (ElvalioAccount.getInstance(getContext()).getAccountId() != null) ? String.format("&accountID=%s", ElvalioAccount.getInstance(getContext()).getAccountId()) : "";
		theUrl += String.format("&firstLogin=%b", (ElvalioAccount.getInstance(getContext()).getLastSyncDateForWorkout() == null)); //firstLogin = getLastSyncDateForWorkout == null
		theUrl += String.format("&gender=%s", Uri.encode(String.valueOf(Profile.getInstance(this.getContext()).getGender())));
		theUrl += String.format("&device=%s", Uri.encode(String.valueOf(AppBuild.getDeviceName())));

		DebugLog.i(TAG, "AdUrl: " + theUrl);
		return theUrl;
	}
}
