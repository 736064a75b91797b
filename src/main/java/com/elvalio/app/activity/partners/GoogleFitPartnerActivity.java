/*
 * Runs the screen where the user links or unlinks the Google Fit data partner for their account.
 * Each resume, except the one right after the OAuth screen, shows a spinner and posts an
 * "authentic" query; the reply decides which layout setupLayout builds. Enabling sharing may first
 * ask whether to make the partner preferred, then needs the location permission, then connects the
 * Google Fit client and, if asked, runs its OAuth resolution, and only then posts "authenticate".
 * A successful link offers a first health sync whose progress and result arrive through broadcast
 * receivers, and unlinking posts "revoke" and checks the link state again.
 */
package com.elvalio.app.activity.partners;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v13.app.ActivityCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.model.health.HealthEntryList;
import com.elvalio.app.model.health.HealthNotificationManager;
import com.elvalio.app.widgets.TickerTextView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.partners.SharePartners;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * The three inner AsyncTasks do the network work and change the fields below from onPostExecute.
 * Errors raised in doInBackground reach the screen through runOnUiThread, so the shared state is
 * only written on the UI thread.
 */
public class GoogleFitPartnerActivity extends BaseActivity {
    // Request that links the Elvalio account with the partner service.
    public static final String PARTNERS_AUTHENTICATE = "dataprovider/authenticate";

    // Request that returns whether the user has authenticated with this partner.
    public static final String PARTNERS_AUTHENTIC = "dataprovider/authentic";

    // Request that removes the link with the partner service for this Elvalio account.
    public static final String PARTNERS_REVOKE = "dataprovider/revoke";
   
    private static final String TAG = "GoogleFitPartner";
    /**
     * Looked up once by partner id in onCreate; it supplies the API name, display name, preferred
     * flag and info URL used by every request and dialog here.
     */
    private SharePartner partner;
    /**
     * Set only when the user declines to take over from another device in handleUserIsNotLinked.
     * While it is non-null, setupLayout shows the "other device linked" variant, and a finished
     * unlink clears it.
     */
    private String otherDeviceLinked;
    /**
     * Chosen in onEnableSharing before authorization starts, and read much later by linkUser to
     * fill set_preferred.
     */
    private boolean shouldSetPreferred;
    
    /**
     * Both layouts are looked up again in each setupLayout, because setContentView inflates new
     * views each time; at most one of them is made visible.
     */
    private LinearLayout accountUnlinkedLayout;
    private LinearLayout accountLinkedLayout;
    
    private TextView moreInfo;

    private TickerTextView currentlySharingText;
    private Button enableSharingButton;


    /*** GoogleFit Client ***/

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * Matched in onActivityResult to tell the OAuth resolution started in onConnectionFailed apart
     * from other results.
     */
    private static final int REQUEST_CODE_OAUTH = 1;

    /**
     * Set just before the OAuth resolution starts. onResume sees it once, skips the server check
     * and resets it, so the return from the resolution does not replace the screen with a spinner
     * while connect() runs again. It also stops a second resolution from starting while one is
     * pending.
     */
    private boolean isAuthInProgress;

    /**
     * Shared singleton; its delegate is added only while a connection is wanted, and it is removed
     * in linkUser or onDestroy.
     */
    private GoogleFitClient googleFitClient;

    /**
     * Decides both the Disable menu item and the layout variant. It is set from the server reply,
     * from linkingComplete, or from the decline button in handleUserIsNotLinked, and it is
     * separate from the method isAccountLinked(), which only starts the query.
     */
    boolean isAccountLinked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is shown only until onResume swaps in the spinner; setupLayout inflates it
        // again once the server replies.
        setContentView(R.layout.google_fit_partner_activity);
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());
        getSupportActionBar().setTitle(R.string.google_fit_sharing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        googleFitClient = GoogleFitClient.getInstance();
        // The id "googlefit" must exist in SharePartners, since every later step dereferences
        // partner.
        partner = SharePartners.getInstance(this).partnerWithPartnerId("googlefit");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView(getClass().getSimpleName());

        // skip the link check once when returning from the auth resolution
        if (!isAuthInProgress) isAccountLinked();
        else isAuthInProgress = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both delegates can still be registered here: after a failure with no resolution, or
        // after the sync progress was cancelled.
        GoogleFitClient.removeDelegate(googleFitClientDelegate);
        ElvalioHealthClient.removeDelegate(healthClientDelegate);
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 0 is the one onOptionsItemSelected maps to unlinkUser. setupLayout calls
        // supportInvalidateOptionsMenu, so this runs again after each change of link state.
        if (isAccountLinked) {
            // Unlink account menu item
            menu.add(0, 0, 0, getString(R.string.disable)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            // Clearing drops a Disable item left from a linked state when the menu is rebuilt
            // after an unlink.
            menu.clear();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen and returns false without passing the event on to super.
        if (item.getItemId() == android.R.id.home){
            finish();
            return false;
        }
        switch (item.getItemId()) {
            // The only custom item is the Disable entry added while linked.
            case 0:
                DebugLog.i(TAG,"unlink");
                unlinkUser();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of the resolution activity in which the user authorizes Elvalio
     * to access their Google Fit data
     * @param requestCode what is sent intending the result for that specific request
     * @param resultCode the code that identifies if the result was satisfactory or not
     * @param data additional data returned with the result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes are ignored. After RESULT_OK the connect() call leads back to the
        // delegate, whose onConnected starts linkUser.
        if (requestCode == REQUEST_CODE_OAUTH) {
            // if the process was successful...
            if (resultCode == RESULT_OK) {

                // launch the Google Client connection request for further access to the data
                googleFitClient.connect();
            } else {
                // The client delegate stays registered and onResume resets isAuthInProgress, so
                // tapping Enable again can start a fresh attempt.
                DebugLog.e(TAG, "user failed to authenticate, or canceled");
                Toast.makeText(this, R.string.authentication_required_to_pair_with_google_fit, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when fine location is granted; any other state leads to
     * requestPermissions.
     */
    private boolean checkPermissions() {
        // fine location access is required for the pairing
        return ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests user permission for location access, showing a rationale first when needed
     */
    private void requestPermissions() {
        // The platform returns true here when the user has denied the permission before without
        // choosing never to be asked again.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            DebugLog.i(TAG, "displaying permission rationale to provide additional context.");

            // The indefinite snackbar stays until OK is tapped. Only that action issues the
            // request, so its result comes through onRequestPermissionsResult just as in the
            // direct branch.
            Snackbar.make(
                    findViewById(R.id.google_fit_partner_layout),
                    "Location access is required for Google Fit pairing.",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request permission
                            ActivityCompat.requestPermissions(GoogleFitPartnerActivity.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            DebugLog.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the User denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


    /**
     * Handles the result from the permissions request.
     * When granted, the Google Fit client is connected; when denied, the screen is closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        DebugLog.i(TAG, "onRequestPermissionResult");
        // Only the location request is handled; an empty result leaves the screen open without
        // connecting, while a denial closes it.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // if user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                DebugLog.i(TAG, "user interaction was cancelled.");

            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted
                enableGoogleFitClient();

            } else {
                DebugLog.e(TAG, "user denied permission for location."+
                        " closing google fit partner screen");
                // permission denied. won't proceed with OAuth
                finish();
            }
        }
    }

    /**
     * Asks about the preferred partner only when the profile already names a non-empty activity
     * monitor and this partner is not preferred. Both answers continue to requestAuthorizations
     * and differ only in shouldSetPreferred. For example, a null or "" monitor, or an already
     * preferred partner, skips the dialog with shouldSetPreferred = true.
     */
    private void onEnableSharing() {
        DebugLog.i(TAG,"onEnableSharing()");

        String currentActivityMonitor = Profile.getInstance(this).getActivityMonitor();

        if (currentActivityMonitor != null && !currentActivityMonitor.equals("") && !partner.isPreferredPartner()){
            // The message format receives the partner's display name twice.
            AlertUtil.showWithCancel(this,
                    getString(R.string.collect_daily_activity_data), String.format(getString(R.string.you_currently_have_another_partner_providing_daily_activity_data_setting_etc),partner.getDisplayName(),partner.getDisplayName()),
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shouldSetPreferred = true;
                            requestAuthorizations();
                        }
                    },
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shouldSetPreferred = false;
                            requestAuthorizations();
                        }
                    });
        } else {
            shouldSetPreferred = true;
            requestAuthorizations();
        }
    }

    /**
     * Starts the pairing: location access is requested first if it has not been given,
     * otherwise the Google Fit client is connected.
     */
    private void requestAuthorizations() {
        // if the location permission is not yet given, request it
        if (!checkPermissions()) requestPermissions();

            // Otherwise connect the Google Fit client
        else enableGoogleFitClient();
    }

    /**
     * Connects the Google Fit client. If the data permissions have not yet been given,
     * the connection failure is resolved by prompting the user for them.
     */
    private void enableGoogleFitClient() {
        // The delegate is added before connect() so that onConnected and onConnectionFailed reach
        // this screen; linkUser removes it once connected.
        GoogleFitClient.addDelegate(googleFitClientDelegate);
        googleFitClient.connect();
    }

    /**
     * onConnected starts the server link. A failure either shows the Play services error dialog or
     * starts the OAuth resolution, whose result comes back through onActivityResult and calls
     * connect() again.
     */
    private GoogleFitClient.GoogleFitClientDelegate googleFitClientDelegate = new GoogleFitClient.GoogleFitClientDelegate() {
        @Override
        public void onConnected() {
            linkUser();
        }

        // Suspensions are ignored; the connection only matters until onConnected fires.
        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            DebugLog.e(TAG, "onConnectionFailed(): " + result);

            // A failure without a resolution only shows the Play services error dialog. Nothing
            // retries the connection, and the delegate stays registered until onDestroy.
            if (!result.hasResolution()) {
                // Show the localized error dialog
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), GoogleFitPartnerActivity.this, 0).show();
                return;
            }
            // 5000: Google Fit needs OAuth permissions
            if (!isAuthInProgress && (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
                    || result.getErrorCode() == 5000)) {
                // Only SIGN_IN_REQUIRED or code 5000 start a resolution; a failure that has a
                // resolution but another code is only logged. The isAuthInProgress guard keeps a
                // repeated failure from opening a second resolution while one is pending.
                try {

                    DebugLog.i(TAG, "Attempting to resolve failed connection");
                    // Set before launching, so the onResume that follows the resolution skips the
                    // server check.
                    isAuthInProgress = true;
                    result.startResolutionForResult(GoogleFitPartnerActivity.this, REQUEST_CODE_OAUTH);

                } catch (IntentSender.SendIntentException e) {
                    // Reset so that a later tap on Enable can try the resolution again.
                    isAuthInProgress = false;
                    DebugLog.e(TAG, "exception while starting resolution activity: " + e);

                    Toast.makeText(GoogleFitPartnerActivity.this, R.string.google_fit_not_supported_on_this_device, Toast.LENGTH_LONG).show();

                }
            }
        }
    };

    private void linkUser() {
        // Removing the delegate and disconnecting first means later client callbacks can no longer
        // start a second link.
        GoogleFitClient.removeDelegate(googleFitClientDelegate);
        googleFitClient.disconnect();

        // settings becomes "SCOPE|" followed by the client's scope, as a string inside the JSON
        // body.
        String googleFitScope = String.format("SCOPE|%s", googleFitClient.getScope());
        String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
        // The "GFD|" prefix plus hardware UUID matches the id that isAccountLinked() sends, so the
        // server can tell this device from others.
        String uniqueID = String.format("GFD|%s",ElvalioAccount.getInstance(this).getHardwareUUID());
        String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_AUTHENTICATE);
        // set_preferred is sent as the quoted text "true" or "false", not as a JSON boolean. For
        // example, shouldSetPreferred = false gives "set_preferred":"false".
        String jsonPost = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\",\"uniqueid\":\"%s\", \"mobile\":true, \"settings\":\"%s\", \"set_preferred\":\"%s\"}}", deviceId, partner.getApiName(), uniqueID, googleFitScope, shouldSetPreferred ? "true" : "false");
        new AccountLinkTask().execute(url, jsonPost);
    }

    /**
     * isAccountLinked is set before setupLayout so that the linked layout and the Disable item
     * appear, and the sync prompt comes last, on top of the rebuilt screen.
     */
    private void linkingComplete() {
        // If every step has been successful, set the UI for a connected state
        isAccountLinked = true;

        // Clears the cached health entries and marks the client linked before any sync starts.
        setGoogleFitLinked(true);
        setupLayout();
        uploadGoogleFitStep();
    }

    /**
     * The revoke body holds only deviceId and providerName; AccountUnlinkTask drains the reply
     * without reading it.
     */
    private void unlinkUser() {
        String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
        String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_REVOKE);
        String jsonPost = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\"}}", deviceId, partner.getApiName());
        new AccountUnlinkTask().execute(url, jsonPost);
    }

    /**
     * Runs on link and on unlink, emptying the shared HealthEntryList before changing the client
     * flag, so entries kept under the old state are dropped.
     */
    private void setGoogleFitLinked(boolean linked) {
        HealthEntryList.getInstance().clear();
        GoogleFitClient.getInstance().setGoogleFitPartnerLinked(linked);
    }

    /**
     * Shows a centered spinner, then posts the "authentic" query. IsAccountLinkedTask's
     * onPostExecute then calls setupLayout or handleUserIsNotLinked, which inflates the real
     * layout again.
     */
    private void isAccountLinked() {
        // create a progress bar while the network connection is started so the user doesn't
        // think the program has frozen.

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER);
        addContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ProgressBar spinner = new ProgressBar(this);


        linearLayout.addView(spinner);

        // setContentView empties the content frame and shows only the spinner layout until the
        // reply arrives.
        setContentView(linearLayout);

        String deviceId = ElvalioAccount.getInstance(getApplicationContext()).getDeviceId();
        // Uses the same "GFD|" id as linkUser, under the key unique_id.
        String uniqueID = String.format("GFD|%s",ElvalioAccount.getInstance(this).getHardwareUUID());

        String url = DeviceConfig.getInstance(this).getWeblockerAPI(PARTNERS_AUTHENTIC);
        String jsonPost = String.format("{\"deviceId\":\"%s\",\"params\":{\"providerName\":\"%s\",\"unique_id\":\"%s\"}}", deviceId,partner.getApiName(), uniqueID);
        new IsAccountLinkedTask().execute(url, jsonPost);

    }

    /**
     * Inflates the whole layout again each time, which drops the spinner and any visibility set
     * before. The three variants are linked by another device, linked here, and unlinked.
     */
    private void setupLayout() {
        setContentView(R.layout.google_fit_partner_activity);
        // Rebuilds the options menu from the current isAccountLinked.
        supportInvalidateOptionsMenu();
        accountLinkedLayout = (LinearLayout) findViewById(R.id.google_fit_partner_activity_account_linked_layout);
        accountUnlinkedLayout = (LinearLayout) findViewById(R.id.google_fit_partner_activity_account_unlinked_layout);
        
       
        if (isAccountLinked) {
            // This branch is reached only after the user declined to take over in
            // handleUserIsNotLinked, which set both this field and isAccountLinked.
            if (otherDeviceLinked != null){
                accountLinkedLayout.setVisibility(View.VISIBLE);
                TextView mTextView = (TextView) findViewById(R.id.google_fit_partner_activity_linked_title);
                mTextView.setText(R.string.other_partner_linked);
                currentlySharingText = (TickerTextView) findViewById(R.id.google_fit_partner_activity_currently_sharing_text);
                currentlySharingText.setText(R.string.tap_disable_on_the_navigation_bar_at_the_top_etc);
                currentlySharingText.startScroll();

                mTextView = (TextView) findViewById(R.id.google_fit_partner_activity_unlink_info);
                // The device_linked_ format receives the id the server returned under unique_id.
                mTextView.setText(String.format(getString(R.string.device_linked_), otherDeviceLinked));
            } else {
                setupLayoutLinked();
            }
        } else {
            setupLayoutUnlinked();
        }
        // The more-info link is wired in every variant, because each inflation creates a new view.
        moreInfo = (TextView) findViewById(R.id.google_fit_partner_activity_more_info);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.i(TAG,"onMoreInfo()");
                onMoreInfo();
            }
        });
    }

    private void setupLayoutLinked() {
        accountLinkedLayout.setVisibility(View.VISIBLE);
        
        currentlySharingText = (TickerTextView) findViewById(R.id.google_fit_partner_activity_currently_sharing_text);
        currentlySharingText.setText(R.string.fitness_activity_heart_rate_nutrition);
        currentlySharingText.startScroll();
    }

    private void setupLayoutUnlinked() {
        accountUnlinkedLayout.setVisibility(View.VISIBLE);
        
        enableSharingButton = (Button) findViewById(R.id.google_fit_partner_activity_enable_sharing_button);
        enableSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableSharing();
            }
        });
    }

    /**
     * Handles all request errors the same way: report and close the screen.
     */
    private void onConnectionError(String reason) {
        // Used by the link check and the link request when no response or no readable body came
        // back. finish() closes the screen, so the user has to open it again to retry.
        AppAnalyticsManager.getInstance().trackPageView("/partner_link_error");
        Toast.makeText(getApplicationContext(), R.string.connection_error_please_try_again_later,Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Prefers the partner's own info URL. When it is null, a fallback page address is built from
     * the partner id, app name and device name. WebViewActivity receives the title and URL under
     * "web_view_title" and "web_view_url".
     */
    private void onMoreInfo() {
        String pURL = partner.getInfoURL();
        if (partner.getInfoURL() == null) {
            String appName = AppBuild.getAppName();
            String deviceName = AppBuild.getDeviceName();
            pURL = String.format("http://blog.partner-info.example/tag/%s/?utm_campaign=%s&utm_source=%sapp&utm_content=in-app-partners", partner.getPartnerId(), appName, deviceName);
        }

        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("web_view_title", String.format(getString(R.string.s_more_info), partner.getDisplayName()));
        extras.putString("web_view_url", pURL);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void onChangePermissions() {}
    
    /**
     * "Starting today" calls uploadGoogleFit(false) and "All data" calls uploadGoogleFit(true);
     * the two message strings are joined into one body.
     */
    private void uploadGoogleFitStep(){
        AlertUtil.showWithCancel(this, getString(R.string.google_fit_synchronization), getString(R.string.sync_google_fit_for_all_health_metrics_you_just_approved_etc) + getString(R.string.if_you_are_changing_devices_this_overwrites_etc),
                getString(R.string.starting_today), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadGoogleFit(false);
                    }
                },  getString(R.string.all_data), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadGoogleFit(true);
                    }
                });
    }

    /**
     * Writes the default last-sync date and saves it before fullSync, so the sync starts from that
     * point.
     */
    private void uploadGoogleFit(boolean all) {
        long date;
        if (all) {
            // all = true uses this fixed epoch-millisecond constant as the earliest sync point.
            date = (new Date(1403679600000L)).getTime();

        } else {
            // all = false uses the start-of-day value DateUtil returns for the current time.
            date = DateUtil.startOfDayForDate(new Date()).getTime();
        }
        HealthEntryList.getInstance().setDefaultLastSync(new Date(date));
        HealthEntryList.getInstance().save();

        // Cancel only closes the progress dialog. The delegate stays registered until onDestroy, so
        // a completion or error still reaches this screen while it is open.
        AlertUtil.showProgressWithCancel(this,
                getString(R.string.google_fit_sync),
                getString(R.string.please_wait_),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The delegate is added before fullSync so that the completion, error and status
        // broadcasts reach this screen.
        ElvalioHealthClient.addDelegate(healthClientDelegate);
        ElvalioHealthClient.fullSync();
    }

    /**
     * Dismisses progress and removes the delegate before the dialog, so a later completion
     * broadcast cannot open it again. The dialog cannot be cancelled, so the user must pick a
     * notification setting.
     */
    private void onUploadComplete() {
        AlertUtil.dismissProgress();
        ElvalioHealthClient.removeDelegate(healthClientDelegate);


        AlertDialog.Builder builder = new AlertDialog.Builder(GoogleFitPartnerActivity.this);
        // The three buttons store "All", "Off" or "Summary" as the HealthNotificationManager
        // setting.
        builder.setCancelable(false)
                .setTitle(R.string.sync_finished)
                .setMessage(R.string.would_you_like_daily_activity_notifications_during_the_day)
                .setPositiveButton(R.string.yes_please, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        HealthNotificationManager.getInstance().setNotificationSetting("All");
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        HealthNotificationManager.getInstance().setNotificationSetting("Off");
                    }
                })
                .setNeutralButton(R.string.summary_only, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        HealthNotificationManager.getInstance().setNotificationSetting("Summary");
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * The health client asks for three receivers. Each is a field created once with the delegate,
     * so the same instance is returned on every call, and each one runs its work through
     * runOnUiThread because it touches dialogs.
     */
    private ElvalioHealthClient.ElvalioHealthClientDelegate healthClientDelegate =  new ElvalioHealthClient.ElvalioHealthClientDelegate() {

        @Override
        public BroadcastReceiver healthClientSyncCompleted() {
            return onCompletedBroadcastReceiver;
        }

        @Override
        public BroadcastReceiver healthClientSyncError() {
            return onErrorBroadcastReceiver;
        }

        @Override
        public BroadcastReceiver healthClientSyncStatus() {
            return onStatusBroadcastReceiver;
        }

        // Completion goes to onUploadComplete, which cleans up and asks about notifications.
        private BroadcastReceiver onCompletedBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUploadComplete();
                    }
                });
            }
        };

        // Does the same cleanup as completion, but shows an error alert with no follow-up action.
        private BroadcastReceiver onErrorBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertUtil.dismissProgress();
                        ElvalioHealthClient.removeDelegate(healthClientDelegate);
                        AlertUtil.show(GoogleFitPartnerActivity.this, getString(R.string.error), getString(R.string.tap_menu_sync_to_try_again), null);
                    }
                });
            }
        };

        private BroadcastReceiver onStatusBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The broadcast's "status" extra replaces the text of the open progress
                        // dialog.
                        AlertUtil.updateProgressMessage(intent.getStringExtra("status"));
                    }
                });
            }
        };
    };

    /**
     * returnedDeviceId is the unique_id from a reply where authorized was false.
     */
    private void handleUserIsNotLinked(final String returnedDeviceId) {
        // Both Java null and the literal text "null" count as no other device, for example
        // {"unique_id":"null"}, which leads straight to the unlinked layout.
        if (returnedDeviceId != null && !returnedDeviceId.equals("null")) {
            AlertUtil.showWithCancel(this, getString(R.string.google_fit), getString(R.string.you_currently_have_another_device_providing_google_fit_data_etc),
                    getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining changes nothing on the server. It only records the other
                            // device and shows the "linked elsewhere" variant, whose Disable item
                            // can unlink it.
                            otherDeviceLinked = returnedDeviceId;
                            isAccountLinked = true;
                            setupLayout();
                        }
                    },
                    getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting starts the normal enable flow, which links this device in
                            // place of the other one.
                            onEnableSharing();
                        }
                    });
        } else {
            setupLayout();
        }
    }

    /**
     * Takes the URL and the request body as its two params, and returns the raw reply or null.
     * Null is returned only after onHttpError has already scheduled onConnectionError, so
     * onPostExecute does nothing for it.
     */
    class IsAccountLinkedTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener{
        final Object lock = new Object();

        String url;
        String request;

        @Override
        protected String doInBackground(String... params) {
            DebugLog.i(TAG,"doInBackground");

            synchronized (lock) {
                url = params[0];
                request = params[1];
            }
            HttpConnection httpConnection = new HttpConnection(this);
            httpConnection.request(url, request, false);

            HttpResponse response = httpConnection.getResponse();

            // With no response there is no body to parse, so the error path closes the screen.
            if (response == null) {
                onHttpError("response was null");
                return null;
            }

            String result;
            try {
                result = HttpConnection.getStringFromResponse(response);
            } catch (IOException e) {
                DebugLog.e(TAG, "error parsing response");
                onHttpError(e.getMessage());
                return null;
            }

            DebugLog.i(TAG,"Response: " + result);
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // Expects {"response":{"authorized":...,"unique_id":...}}. An authorized reply shows
            // the linked layout; otherwise the unique_id decides whether to ask about another
            // device.
            if(result != null) {
                JSONObject fullResponse = JSONUtils.getJSONObjectFromString(result);
                JSONObject response = JSONUtils.getJSONObject(fullResponse, "response");
                // A missing "response" object, or one with an "error" key, leaves isAccountLinked
                // unchanged and builds the layout from it after a toast.
                if (response != null && !response.has("error")) {
                    isAccountLinked = JSONUtils.getBoolean(response, "authorized");
                    if (isAccountLinked) {
                        setupLayout();
                    } else {
                        handleUserIsNotLinked(JSONUtils.getString(response, "unique_id"));
                    }
                }else{
                    DebugLog.e(TAG,"error: "+JSONUtils.getString(response, "error"));
                    Toast.makeText(getApplicationContext(),R.string.unexpected_error_please_try_again_later,Toast.LENGTH_LONG).show();
                    setupLayout();
                }
            }
        }

        @Override
        public void onConnectionEstablished() {

        }

        @Override
        public void onHttpError(final String reason) {
            DebugLog.i(TAG,"onHttpError: " + reason);
            // Called from doInBackground, so the UI work is posted back to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionError(reason);
                }
            });
        }
    }

    /**
     * Shows a progress dialog in onPreExecute and always clears local link state in onPostExecute,
     * whatever the network result.
     */
    class AccountUnlinkTask extends AsyncTask<String, Void, String> {
        final Object lock = new Object();

        String url;
        String request;

        public void showDialog() {
            AlertUtil.showProgress(GoogleFitPartnerActivity.this, getString(R.string.unlinking_account), getString(R.string.please_wait_));
        }


        public void cancelDialog() {
            // The progress is dismissed only if AlertUtil reports a dialog showing.
            if (AlertUtil.isShowing()) {
                AlertUtil.dismissProgress();
            }
        }

        @Override
        public void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            DebugLog.i(TAG,"doInBackground");

            synchronized (lock) {
                url = params[0];
                request = params[1];
            }

            // The task has no listener and the revoke response is only drained, which hands its
            // connection back to the shared pool. onPostExecute clears the local link state
            // whatever the server replied.
            HttpConnection httpConnection = new HttpConnection(null);
            httpConnection.request(url, request, false);
            try {
                HttpConnection.getStringFromResponse(httpConnection.getResponse());
            } catch (IOException e) {
                DebugLog.e(TAG, "revoke: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the other-device marker so the next layout cannot show the "linked elsewhere"
            // variant.
            cancelDialog();
            otherDeviceLinked = null;
            // The empty activity monitor is what onEnableSharing treats as no monitor, so the
            // preferred-partner question is skipped next time.
            if (partner.isPreferredPartner()) Profile.getInstance(ElvalioApplication.get()).setActivityMonitor("");
            setGoogleFitLinked(false);
            // Runs the server check again, which shows the spinner and then the layout for the new
            // state.
            isAccountLinked();
        }


    }

    /**
     * Expects {"response": true} on success. A missing response or an unreadable body goes through
     * onHttpError, which dismisses the dialog and closes the screen.
     */
    class AccountLinkTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener{
        final Object lock = new Object();

        String url;
        String request;

        public void showDialog() {
            AlertUtil.showProgress(GoogleFitPartnerActivity.this, getString(R.string.linking_account), getString(R.string.please_wait_));
        }


        public void cancelDialog() {
            if (AlertUtil.isShowing()) {
                AlertUtil.dismissProgress();
            }
        }

        @Override
        public void onPreExecute() {
            showDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            DebugLog.i(TAG,"doInBackground");

            synchronized (lock) {
                url = params[0];
                request = params[1];
            }

            HttpConnection httpConnection = new HttpConnection(this);
            httpConnection.request(url, request, false);

            HttpResponse response = httpConnection.getResponse();

            if (response == null) {
                onHttpError("response was null");
                return null;
            }

            String result;
            try {
                result = HttpConnection.getStringFromResponse(response);
            } catch (IOException e) {
                DebugLog.e(TAG, "error parsing response");
                onHttpError(e.getMessage());
                return null;
            }

            DebugLog.i(TAG,"Response: " + result);
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, so the toast or the sync prompt that follows is not hidden behind
            // it.
            cancelDialog();

            if(result != null) {
                JSONObject fullResponse = JSONUtils.getJSONObjectFromString(result);
                // Here "response" is read as a top-level boolean, unlike the nested object the
                // link check reads.
                boolean success = JSONUtils.getBoolean(fullResponse, "response");

                if (success) {
                    linkingComplete();
                } else {
                    // The screen stays open on the unlinked layout, and the user can tap Enable
                    // again, which reconnects the client.
                    Toast.makeText(GoogleFitPartnerActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached only after onHttpError, so this toast appears alongside the close that
                // onHttpError has already posted.
                DebugLog.e(TAG,"error: "+result);
                Toast.makeText(GoogleFitPartnerActivity.this, R.string.error_please_try_again_later, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onConnectionEstablished() {

        }

        @Override
        public void onHttpError(final String reason) {
            DebugLog.i(TAG,"onHttpError: " + reason);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the linking progress before finish() closes the screen.
                    cancelDialog();
                    onConnectionError(reason);
                }
            });
        }
    }
}
