/*
 * Shows a scrolling ticker of the past week's workout stats above a web-based ad panel. Links
 * tapped in the ad either start an in-app purchase or open an external viewer. onCreate may start
 * a background sync when today matches the ad settings' check-back date. onCreateView builds the
 * ticker text from workout history and the profile, and routes every ad navigation to
 * onStartPurchaseForType. Purchases need the billing manager, which onResume creates lazily and
 * onDestroy shuts down. Analytics page views are tracked when a purchase link is followed and when
 * the page is selected.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvalio.app.R;
import com.elvalio.app.view.AdView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.TickerTextView;
import com.elvalio.billing.v3.Inventory;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.commerce.DigifitBillingListener;
import com.elvalio.kit.commerce.DigifitBillingManager;
import com.elvalio.kit.commerce.StoreProducts;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.network.HttpConnectionManager;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class HistoricalAdView extends Fragment implements WorkoutFragment, DigifitBillingListener
{
    private final static String TAG = "WorkoutAdView";
    
    
    /**
     * Holds the running sync task. syncType is -1 while no sync is pending, is set to 3 before a
     * check-back sync, and is reset to -1 by syncCompleted.
     */
    private SyncTask task = null;
    private int syncType = -1;
    /**
     * Holds the query part of the last purchase link and is embedded in the analytics page name.
     */
    private String analyticsAppend = "";
    
    /**
     * Set by whichever upgrade branch matches; a purchase link that matches none of them reuses
     * the previous value.
     */
    private int currentPrivilegeId;
    private DigifitBillingManager mBilling;
    private SyncManager syncManager;
    
    private TickerTextView tickerTextView;
    private AdView adView;
    
    private int seriesType;
    private WorkoutView.WorkoutViewListener listener;
    
    private WorkoutPresenter workout;
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.checkAdSettingsExpirationDate();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.workout_historical_ad, container, false);
        
        String tickerText = this.generateTickerText();
        
        this.tickerTextView = (TickerTextView)view.findViewById(R.id.historical_tickertextview);
        this.tickerTextView.setText(tickerText);
        this.tickerTextView.startScroll();
        
        this.adView = (AdView)view.findViewById(R.id.historical_adview);
        this.adView.initialize();
        // Every navigation inside the ad passes through this client, so ad links never navigate
        // the panel directly.
        this.adView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                HistoricalAdView.this.onStartPurchaseForType(url);

                view.stopLoading();
                
                // Returns true for the two custom prefixes so the WebView does not try to load
                // them itself; any other URL returns false, even though loading was already
                // stopped above.
                return url.startsWith("local://") || url.startsWith("safari://");
            }
        });
        this.adView.setOnTouchListener(null);
        
        // INVISIBLE keeps the ad's space in the layout while nothing is shown.
        if(!HttpConnectionManager.isNetworkAvailable(this.getActivity()))
        {
            // we have no network connection available
            this.adView.setVisibility(View.INVISIBLE);
        }
                
        return view;
    }
    
    @Override
    public void onAttach(Context context)
    { super.onAttach(context); }
    
    @Override
    public void onResume()
    { 
        super.onResume();

        // The billing manager is created only once per fragment instance; later resumes reuse it,
        // and the listener callbacks below all do nothing.
        if(this.mBilling == null)
        {
            this.mBilling = BillingFactory.getBillingManager(this.getActivity());
            this.mBilling.setBillingActivity(this.getActivity());
            this.mBilling.setBillingListener(this);
            this.mBilling.setup();
        }
    }
    
    @Override
    public void onPause()
    { super.onPause(); }
    
    @Override
    public void onDestroy()
    {
        if(this.mBilling != null)
        { this.mBilling.shutdown(); }

        // The factory is released even when no manager was ever created.
        BillingFactory.release();

        super.onDestroy();
    }
    
    private String generateTickerText()
    {
        String text = "";
        int workouts = 0;
        float calories = 0;
        float distance = 0;
        
        // calculate weekly stats
        
        WorkoutHistory history = WorkoutHistory.getInstance(this.getActivity());
        
        ArrayList<WorkoutSummary> summaries = history.getAllWorkouts();
        
        // A workout counts when it started less than 604800 seconds (7 × 24 × 3600) ago. For
        // example, three such workouts of 200, 300 and 250 calories give 3 workouts and 750
        // calories.
        for(int i = 0; i<summaries.size(); i++)
        {
            WorkoutSummary summary = summaries.get(i);
            Date currentDate = new Date();
            long seconds = DateUtil.timeIntervalSinceDate(currentDate, summary.startTime);
            
            if(seconds < 60 * 60 * 24 * 7 /* the last 7 days */)
            {
                workouts++;
                calories += summary.calories;
                distance += summary.distance;
            }
        }
                
        text = text + this.getString(R.string._your_weekly_stats_);
        // The singular label is used only for exactly 1; zero and larger counts get the plural.
        // Each segment ends with five spaces, which separates the items as the ticker scrolls.
        text = text + String.format(Locale.getDefault(), "%d %s     ", workouts, this.getString(workouts == 1 ? R.string.workout : R.string.workouts));
        text = text + String.format(Locale.getDefault(), "%.0f %s     ", calories,  this.getString(R.string.calories));
        
        boolean isUnitOfMeasureStandard = Profile.getInstance(this.getActivity()).isUnitOfMeasureStandard();

        // add correct units for distance covered
        
        if(distance > 0.0f)
        {
            // This segment is omitted when the week's total distance is zero. The stored distance
            // is treated as miles, so the metric branch converts it; 3.1 miles prints as about
            // 4.99 km.
            if(isUnitOfMeasureStandard)
            {
                text = text + String.format(Locale.getDefault(), "%.2f %s     ", distance, this.getString(R.string.miles));
            }
            else
            {
                text = text + String.format(Locale.getDefault(), "%.2f km     ", UnitsUtil.milesToKilometers(distance));
            }
        }
        
        // add correct units for weight

        float target = StringUtil.stringToFloat(Profile.getInstance(this.getActivity()).getWeightGoal());
        
        // The weight goal is parsed from the profile's string and treated as pounds; for example,
        // 150 lbs prints as about 68.0 kg in the metric branch.
        if(isUnitOfMeasureStandard)
        {
            text = text + String.format(Locale.getDefault(), "%s %.1f lbs     ", this.getString(R.string.target_weight), target);
        }
        else
        {
            target = UnitsUtil.poundsToKilograms(target);
            text = text + String.format(Locale.getDefault(), "%s %.1f kg     " , this.getString(R.string.target_weight), target);
        }
        
        return(text);
    }

    private void checkAdSettingsExpirationDate()
    {
        Calendar calendar = Calendar.getInstance();
        // The pattern pads month and day to two digits, giving a year-MM-DD string, so month 3
        // becomes 03; MONTH is zero-based, hence the +1.
        DecimalFormat format = new DecimalFormat("#00");

        String today = "";

        today = today + calendar.get(Calendar.YEAR) + "-";
        today = today + format.format(calendar.get(Calendar.MONTH) + 1) + "-";
        today = today + format.format(calendar.get(Calendar.DAY_OF_MONTH));

        AdSettings settings = AdSettings.getInstance(this.getActivity());

        // A sync starts only on the exact stored day, and only when the network is available; on
        // any other day nothing happens.
        if(today.equals(settings.getCheckBackDate()))
        {
            if(!HttpConnectionManager.isNetworkAvailable(this.getActivity()))
            { return; }
                    
            this.syncType = 3;
            
            this.syncManager = new SyncManager(this.getActivity());
            this.syncManager.configure(this.syncType);
            
            // Because syncType is 3 and not 2, onPreExecute shows no progress dialog for this
            // sync.
            this.task = (SyncTask)new SyncTask().execute();
        }
    }
    
    private void onStartPurchaseForType(String url)
    {
        DebugLog.i(TAG, "onStartPurchaseForType: " + url);
        
        if(url.startsWith("local://"))
        {
            // the url parameter is used to build the analytics page name
            
            String urlParts[] = url.split("\\?");
            
            this.analyticsAppend = urlParts.length < 2 ? "" : urlParts[1];
            
            String page = "";
            String billingType = "inapp";
            
            // Each prefix chooses a privilege id and page name. Only the web premium branch
            // switches the billing type to "subs"; the others stay "inapp".
            if(url.startsWith("local://UPGRADE_ASSESSMENTS"))
            {
                page = String.format("Ad_%s_Upgrade_%s_Fitness_Assessments_Start.html", this.analyticsAppend, AppBuild.getAppName());
                this.currentPrivilegeId = 10001;
                
            } else if(url.startsWith("local://UPGRADE_SENSORS"))
            {
                page = String.format("Ad_%s_Upgrade_%s_Sensor_Support_Start.html", this.analyticsAppend, AppBuild.getAppName());
                this.currentPrivilegeId = 10002;
                
            } else if(url.startsWith("local://UPGRADE_PRO"))
            {
                page = String.format("Ad_%s_Upgrade_%s_Pro_Start.html", this.analyticsAppend, AppBuild.getAppName());
                this.currentPrivilegeId = 10004;

            } else if(url.startsWith("local://UPGRADE_WEB_PREMIUM"))
            {
                page = String.format("Ad_%s_Upgrade_%s_Web_Premium_Start.html", this.analyticsAppend, AppBuild.getAppName());
                this.currentPrivilegeId = 10006;
                billingType = "subs";
            }
            
            String productId = StoreProducts.getPrivilegeProductId(this.currentPrivilegeId);

            // In testing mode, the product is saved locally with a fake token instead of going
            // through billing. The page view is tracked in either case.
            if(DeviceConfig.getInstance(this.getActivity()).isTestingMode())
            { StoreProducts.saveProductForPrivilege(this.getActivity(), this.currentPrivilegeId, "fakegoogleplaytoken" + url); }
            else
            { this.mBilling.makePurchase(productId, billingType, "0"); }
    
            AppAnalyticsManager.getInstance().trackPageView(page);
        }
        else if(url.startsWith("safari://"))
        {
            // The custom prefix is rewritten to plain http, and one known compatibility page is
            // swapped for its https address.
            String newUrl = url.replace("safari://", "http://");
            String gbValue = "https://www.vendor.example/compatibility.html";
            
            if(newUrl.equals("http://www.vendor.example/compatibility.html"))
            { newUrl = gbValue; }

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            
            intent.setData(Uri.parse(newUrl));
            
            // ACTION_VIEW hands the address to whichever app handles it on the device.
            this.getActivity().startActivity(intent);
        }
    }
    
    @Override
    public void refresh()
    { }

    @Override
    public void setDaylightMode(boolean isDaylight)
    { }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener)
    { this.listener = listener; }

    @Override
    public void setDataModel(WorkoutPresenter workout)
    { this.workout = workout; }

    @Override
    public void setSeriesType(int type)
    { this.seriesType = type; }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot ws, boolean didGainMET, boolean didGainGPS)
    { }
    
    @Override
    public void onSelected(boolean isActive)
    {
        // When the page becomes active, a page view is logged using the ad's title with its spaces
        // removed. "Ad Title" gives "/historicalAdView_AdTitle"; without an ad view or title, the
        // suffix is empty.
        if(isActive)
        {
            String viewTitle = "";
            
            if(this.adView != null && this.adView.getTitle() != null)
            { viewTitle = this.adView.getTitle().replace(" ", ""); }

            DebugLog.i(TAG, "Analytics Title: " + viewTitle);
            
            AppAnalyticsManager.getInstance().trackPageView(String.format("/historicalAdView_%s", viewTitle));
        }
    }
    
    @Override
    public void setOrientation(int orientation)
    {
        // Landscape hides the ad with GONE, so it takes no space. Portrait sizes the ad to the
        // full display width and half the height; a 1080×1920 display gives 1080×960. The existing
        // params are changed in place before setScale is called.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        { this.adView.setVisibility(View.GONE); }
        else
        {
            this.adView.setVisibility(View.VISIBLE);
            
            ViewGroup.LayoutParams params = this.adView.getLayoutParams();
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
    
            display.getSize(size);
            
            params.width = size.x;
            params.height = (int)(size.y * 0.5f);
            
            this.adView.setScale();
        }
    }
    
    @Override
    public void onSetupBillingComplete(boolean success, String message)
    { }

    @Override
    public void onQueryInventoryComplete(Inventory inventory)
    { }

    @Override
    public void onPurchaseComplete(String productId, String validationToken)
    { }

    @Override
    public void onPurchaseFailed(String reason)
    { }

    @Override
    public void onPurchaseCancelled(String purchaseId)
    { }
    
    private class SyncTask extends AsyncTask<Void, Void, Void> implements SyncManager.SyncStepListener
    {
        /**
         * Created only when syncType is 2, which is also the only case in which syncCompleted
         * dismisses it.
         */
        ProgressDialog alert;

        @Override
        protected void onPreExecute()
        {
            if(syncType == 2)
            { this.alert = ProgressDialog.show(getActivity(), "Syncing Purchases", "Thank you! Your purchases are being synced with our servers."); }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // beginSyncing runs on the background thread and reports back through this task's
            // listener methods.
            syncManager.beginSyncing(this);

            return(null);
        }
        
        @Override
        protected void onProgressUpdate(Void... data)
        { DebugLog.i(TAG, "onProgressUpdate()"); }

        @Override
        public void onPostExecute(Void v)
        { }
        
        @Override
        protected void onCancelled()
        { DebugLog.i(TAG, "Cancelled"); }
        
        @Override
        public void syncCompleted(boolean expired)
        {
            if(syncType == 2)
            { this.alert.dismiss(); }

            // Resetting syncType to -1 marks the sync as finished.
            syncType = -1;
            
            // An expired session is only logged; no further action is taken.
            if(expired)
            { DebugLog.e(TAG, "IS SESSION EXPIRED WAS NOT HANDLED HERE"); }
        }
        
        @Override
        public void syncStepComplete(SyncManager.SyncStep step, JSONObject result)
        { }
        
        @Override
        public void syncStepFailed(SyncManager.SyncStep step, String message)
        { }

        @Override
        public void onSyncStatus(SyncStatusObject status)
        { }
    };
}
