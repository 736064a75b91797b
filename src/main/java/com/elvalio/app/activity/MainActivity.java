/*
 * Hosts the app's home screen: a collapsing header with an activity carousel above a list of past
 * workouts, and a navigation drawer that opens other screens or web pages. onCreate gates startup
 * in order. First use hands off to registration, and a missing agreement marker hands off to the
 * agreement screen. Only after those come the migration dialogs, a one-shot social email check,
 * analytics, Bluetooth auto-on and workout resume or restore. onStart and onResume refresh
 * permissions, history, the drawer header and the carousel each time the screen returns. The
 * carousel and results list report user actions through the two delegate interfaces, and the
 * chosen workout type is kept in preferences so the next launch reselects it.
 */
package com.elvalio.app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.elvalio.app.R;
import com.elvalio.app.activity.groups.GroupsListActivity;
import com.elvalio.app.activity.health.HealthVitalsActivity;
import com.elvalio.app.activity.partners.HealthPartnersActivity;
import com.elvalio.app.activity.profile.MyProfileActivity;
import com.elvalio.app.activity.registration.NewEulaAgreementActivity;
import com.elvalio.app.activity.sensors.MySensorsActivity;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.settings.SettingsActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.settings.WorkoutPrefsActivity;
import com.elvalio.app.activity.workout.settings.WorkoutTypeDefPickerActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.deeplink.DeepLinkRouter;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.model.health.ElvalioHealthClient;
import com.elvalio.app.service.WorkoutService;
import com.elvalio.app.view.ActivitySelector;
import com.elvalio.app.view.ResultsView;
import com.elvalio.app.view.SizeToFitTextView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.account.ElvalioAccountCloudAPI;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.BillingFactory;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.network.HttpConnection;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkoutBackup;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Implements both delegate interfaces so the carousel and the results list report their actions
 * here; most view fields are bound once in onCreate and reused by the later lifecycle callbacks.
 */
public class MainActivity extends BaseActivity
        implements ActivitySelector.ActivitySelectorDelegate, ResultsView.ResultsViewDelegate {

    /**
     * Request code passed to startActivityForResult in selectorDidSelectAddOption and matched
     * again in onActivityResult.
     */
    public static final int ACTIVITY_TYPE_PICKER_REQUEST_CODE = 254;
    /**
     * Format template with a single %s that setupMenuProfile fills with the account's device ID
     * when no social-network profile picture is available.
     */
    private static final String ELVALIO_PICTURE_URL = "https://profiles.example/site/profileimageios?deviceId=%s";
    /**
     * Preference key holding the workout type of the last carousel item used for quick start or
     * gear settings; setupSelector reads it to restore the selection on launch.
     */
    public static final String  LAST_WORKOUT_SELECTION = "lastWorkoutSelection";
    private static final String TAG = "MainActivity";
    /**
     * Request code for the fine-location request, matched in onRequestPermissionsResult.
     */
    private static final int    PERMISSION_REQUEST_FINE_LOCATION = 1;
    /**
     * Delay in milliseconds between closing the drawer and acting on the tapped item, so the
     * drawer starts closing before another screen opens.
     */
    private static final int    MENU_LAUNCH_DELAY = 250;

    /**
     * Error codes compared with the code field of the social email update response; either one
     * ends the retry loop by setting the check flag.
     */
    private static final String kErrorCodeEmailDoesNotExist = "1126";
    private static final String kErrorCodeFacebookAuthTokenInvalid = "1115";
    /**
     * Preference key of the one-shot flag for the social email check. It is set to true on first
     * use, so new installs never run the check, and SocialUpdateEmailTask sets it once the server
     * gives a final answer.
     */
    private static final String CHECK_AND_UPDATE_FACEBOOK_KEY = "4.19_check_and_update_facebook_email";

    /**
     * Fraction of the display height given to the expanded app bar; a 1920 px tall display gives a
     * 1536 px bar.
     */
    private static final float APP_BAR_LAYOUT_HEIGHT_PERCENT_OF_SCREEN = 0.8F;
    /**
     * Factor passed to ColorUtil.adjustAlpha to make the toolbar background partly transparent
     * over the header.
     */
    private static final float TOOL_BAR_BACKGROUND_COLOR_ALPHA_PERCENT = 0.3f;

    /**
     * Intent extra flag; when true, deep link routing at the end of onCreate is skipped even if
     * the launch intent has extras.
     */
    public static final String MAIN_ACTIVITY_REQUEST_REVIEW_PARAM = "main_activity_request_review_param";

    /**
     * Account singleton fetched once in onCreate and used later for the drawer username.
     */
    private ElvalioAccount account;

    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private DrawerLayout drawerLayout;
    private ResultsView resultsView;
    private NavigationView navigationView;
    private ImageView activitySelectorIcon;
    private SizeToFitTextView activitySelectorText;
    private ActivitySelector activitySelector;
    private RelativeLayout noResultsView;
    private LinearLayout mainToolbarLayout;

    /**
     * Current offset listener on the app bar. resizeCollapsibleView keeps it here so it can remove
     * the old listener before adding a new one on each orientation change, which leaves exactly
     * one listener attached.
     */
    private AppBarLayout.OnOffsetChangedListener mainActivityCollapsibleViewOffsetChangedListener;
    /**
     * Collapse state used by the offset listener. expanded stays true until the header is
     * auto-collapsed, and lastVerticalOffset holds the most negative offset seen since the header
     * last sat at the top.
     */
    boolean expanded = true;
    int lastVerticalOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context ctx = this;
        // The theme has to be set before setContentView so the inflated layout picks up the dark
        // or light styles.
        final int theme = DeviceConfig.getInstance(this).isDarkTheme() ?
                R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_NoActionBar;
        this.setTheme(theme);

        setContentView(R.layout.main_activity);

        // Common account/profile references
        account = ElvalioAccount.getInstance(ctx);

        // Setup toolbar and drawer layout
        initToolbar();
        setupDrawerLayout();
        // Binds appBarLayout and sizes it to the screen; the drawer-closed listener added just
        // before uses appBarLayout, which is bound by the time any drawer can close.
        setupCollapsibleView();

        // Setup results view
        resultsView = (ResultsView)findViewById(R.id.main_activity_results_view);
        // Times the list setup and logs the elapsed milliseconds under the ResultsActivity tag.
        long t = System.currentTimeMillis();
        resultsView.setupWorkoutsListingOnly();
        DebugLog.i("ResultsActivity", "finish resultsView.createViews: " + (System.currentTimeMillis() - t));

        // hide old arrow on new android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.activity_selector_up_arrow_image).setVisibility(View.INVISIBLE);
        }

        // add shadow to main toolbar text
        final int shadowRadius = DensityTool.adjustToDensity(this, 0.5f);
        final int shadowOffset = DensityTool.adjustToDensity(this, 1.0f);
        // Bound as a field because onConfigurationChanged and the app bar offset listener later
        // change its gravity and visibility.
        mainToolbarLayout = (LinearLayout) findViewById(R.id.main_toolbar_layout);

        // align the toolbar layout for portrait orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // align right
            CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mainToolbarLayout.getLayoutParams();
            // Portrait puts the toolbar content at the end edge; in landscape the layout's own
            // gravity is kept here until onConfigurationChanged centers it.
            params.gravity = Gravity.END;
            mainToolbarLayout.setLayoutParams(params);
        }

        activitySelectorText = (SizeToFitTextView)findViewById(R.id.main_toolbar_activity_type_text);
        // The shadow uses the density-adjusted values above, 0.5 for the radius and 1.0 for both
        // offsets, scaled for the screen.
        activitySelectorText.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, Color.BLACK);
        activitySelectorIcon = (ImageView) findViewById(R.id.main_toolbar_activity_type_icon);

        // Setup selector and selector delegate
        activitySelector = (ActivitySelector)findViewById(R.id.main_activity_carousel);
        // The delegate is set before setupSelector picks an item, so any callback from that
        // selection already has a receiver.
        activitySelector.setDelegate(this);
        setupSelector();

        // Find the no results view
        noResultsView = (RelativeLayout)findViewById(R.id.main_activity_no_results_view);

        // first use: store install version and launch registration
        if (this.isThisFirstUse()) {
            // isThisFirstUse also writes the agreement marker, so shouldShowNewEulaAgreement will
            // not fire for this install on the next launch.
            DebugLog.i(TAG, "First use of app, setting install version to current: " +
                    ElvalioAppBuild.getAppVersion(this));
            account.setInstallVersion(ElvalioAppBuild.getAppVersion(this));
            // Pre-setting the flag makes checkAndUpdateFacebookEmail skip its work entirely for
            // new installs.
            PrefUtil.putBoolean(this, CHECK_AND_UPDATE_FACEBOOK_KEY, true);
            ElvalioAppBuild.launchRegistration(this);
            // finish and return stop the rest of onCreate, so none of the setup below runs before
            // registration.
            this.finish();
            return;
        }

        // Reached by installs that have the license preference but no agreement marker; they see
        // the new agreement screen and this activity closes.
        if (this.shouldShowNewEulaAgreement()) {
            startActivity(new Intent(this, NewEulaAgreementActivity.class));
            this.finish();
            return;
        }

        // guest/anonymous v3 user to v4 migration handling
        final boolean wasMigratedFromLegacyApp = this.shouldShowLegacyMigrationDialog();
        // The stored YES is replaced by No inside shouldShowLegacyMigrationDialog, so these
        // dialogs appear on a single launch only.
        if (wasMigratedFromLegacyApp) {
            final boolean has3_4syncError = ElvalioAccount.getInstance(this).has3_4MigrationSyncErrorFlag();
            if (has3_4syncError) {
                // With a sync error the uninstall prompt is skipped and the completion dialog
                // includes the unsynced-workouts paragraph.
                this.showFinalMigrationDialog(true);
            } else {
                AppAnalyticsManager.getInstance().trackPageView("/migration/v4uninstallv3");
                // Both buttons dismiss and then show the completion dialog without the sync-error
                // text; only Yes asks to uninstall the legacy build first.
                AlertUtil.showWithCancel(this, "",
                        String.format(this.getString(R.string.would_you_like_uninstall_now), AppBuild.getAppName()),
                        this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Uninstall v3 yes", 0);
                        AppBuild.uninstallLegacyBuild(MainActivity.this);
                        MainActivity.this.showFinalMigrationDialog(false);
                    }
                }, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        AppAnalyticsManager.getInstance().trackEvent("Migration", "Button Tap", "Uninstall v3 no", 0);
                        MainActivity.this.showFinalMigrationDialog(false);
                    }
                });
            }
        }

        // enable profile data sending to cloud
        Profile.getInstance(getApplicationContext()).beginTrackingProfileDataChanges();

        // check and update facebook
        checkAndUpdateFacebookEmail();

        // set up analytics (posts a page view)
        setUpAnalytics();

        // check if we should enable/disabled bluetooth depending on auto-off setting
        if (Profile.getInstance(this).isBluetoothAutoOffEnabled()) {
            // With auto-off enabled, Bluetooth is switched on here and switched off again in
            // onDestroy.
            checkBluetooth();
        }

        // check if this is a restore/resume or normal startup
        if (WorkoutManager.getInstance(getApplicationContext()).getActiveWorkout() != null) {

            // just resume the active workout
            startActivity(new Intent(this, WorkoutActivity.class));

        } else {

            // stop any lingering workout service
            stopService(new Intent(this, WorkoutService.class));

            // normal startup, check restore, if restore exists, execute
            if (ActiveWorkoutBackup.doesBackupExist(getApplicationContext())) {
                // The restore runs off the UI thread behind a progress dialog; see
                // RestoreWorkoutTask.
                new RestoreWorkoutTask().execute();
            }
        }

        // handle any deep link routing
        if (this.getIntent().getExtras() != null
                && !Boolean.valueOf(this.getIntent().getBooleanExtra(MAIN_ACTIVITY_REQUEST_REVIEW_PARAM, false)))
        {
            // Launch extras go to the deep link router unless the review flag is set; a launch
            // without extras skips routing.
            DeepLinkRouter.handleLaunchIntent(this, this.getIntent().getExtras());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // runtime permission checks for location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is checked on every start, so the location prompt repeats each start while the
            // permission is not granted.
            this.requestPermissions();
        }

        // load workout history async
        new LoadWorkoutHistoryTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh profile/menu data
        setupMenuProfile();
        updateMenuUpgrades();

        // Refresh selector data
        activitySelector.refresh();
        // The selector is refreshed before its selection is read, so the toolbar title and icon
        // match the current item.
        updateToolbarActivityTitle(activitySelector.getSelection());

        // force a refresh
        resultsView.refreshAllViews();

        // Update sensors widget
        activitySelector.showSensorsWidget(GoogleFitClient.getInstance().isGoogleFitPartnerLinked());

        // Get steps count from Google Fit
        updateStepsCount();

        // Sync data in background
        if (ElvalioHealthClient.isSetup()) {
            // Background sync runs on each resume, but only once the health client reports it is
            // set up.
            ElvalioHealthClient.fullSync();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        DebugLog.i(TAG, "onPause()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // An IllegalArgumentException from releasing billing is logged rather than thrown, so the
        // analytics and Bluetooth steps below still run.
        try {
            // release the billing service
            BillingFactory.release();
        }
        catch (IllegalArgumentException e) {
            DebugLog.e(TAG, e.toString());
        }

        // track activity end
        AppAnalyticsManager.getInstance(getApplication()).finishTrackingActivity(
                this.getClass().getSimpleName());

        // disable bluetooth depending on auto-off setting
        if (Profile.getInstance(this).isBluetoothAutoOffEnabled()) {
            // Pairs with checkBluetooth in onCreate; with auto-off enabled, Bluetooth is turned
            // off whenever this activity is destroyed, whoever turned it on.
            disableBluetooth();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the activity-type picker result is handled; every other request code goes straight
        // to the superclass.
        if(requestCode == ACTIVITY_TYPE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                DebugLog.i(TAG, "WorkoutTypeDefActivity: Result returned");

                // Missing extras give -1, which is passed to Config.activityConfig; the id check
                // below skips the carousel update when the config id is -1.
                int loadWorkoutType = data.getIntExtra("workoutType", -1);

                int loadWorkoutMode = data.getIntExtra("workoutMode", -1);
                //
                // Mark the selected workout type as a favorite activity
                //
                ActivityConfig activityConfig = Config.activityConfig(loadWorkoutType);

                // With a valid id the type is marked favorite before the carousel is reset, and
                // then the carousel moves to that type.
                if (activityConfig.getId() != -1) {
                    activityConfig.setFavoriteActivity(true);

                    //
                    // Update carousel
                    //
                    activitySelector.reset();
                    activitySelector.setSelectionByWorkoutType(activityConfig.getId());
                }
            } else {
                DebugLog.i(TAG, "WorkoutTypeDefActivity: Result canceled");
            }
        }

        // The superclass is called last, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity handles the configuration change itself instead of being
        // recreated; it repeats the orientation-dependent setup from onCreate.
        super.onConfigurationChanged(newConfig);
        // Landscape centers the toolbar content horizontally; any other orientation aligns it to
        // the end edge, as onCreate does for portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
            CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mainToolbarLayout.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            mainToolbarLayout.setLayoutParams(params);
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
            CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) mainToolbarLayout.getLayoutParams();
            params.gravity = Gravity.END;
            mainToolbarLayout.setLayoutParams(params);
        }

        // force to resize
        resizeCollapsibleView();
        // adjust shape based on orientation.
        activitySelector.setOrientation(newConfig.orientation);

        // hide old arrow on new android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.activity_selector_up_arrow_image).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Enables Bluetooth only when a default adapter exists and is off; a device without Bluetooth
     * returns null and is left alone.
     */
    private void checkBluetooth() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            if (!bluetooth.isEnabled()) {
                DebugLog.i(TAG, "Enabling Bluetooth");
                bluetooth.enable();
            }
        }
    }

    /**
     * Mirror of checkBluetooth: disables the adapter only if it is present and on.
     */
    private void disableBluetooth() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            if (bluetooth.isEnabled()) {
                DebugLog.i(TAG, "Disabling Bluetooth");
                bluetooth.disable();
            }
        }
    }

    /**
     * Returns at once when no Google Fit partner is linked. Otherwise a new thread connects,
     * queries and disconnects, because blockingConnect blocks, and then posts the total to the
     * carousel.
     */
    private void updateStepsCount() {
        final GoogleFitClient googleFitClient = GoogleFitClient.getInstance();
        if (!googleFitClient.isGoogleFitPartnerLinked()) {
            return;
        }
        DebugLog.i(TAG, "updateStepsCount()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                googleFitClient.blockingConnect();
                DebugLog.i(TAG, "google fit connected!");
                final int stepsTotal = googleFitClient.queryCurrentStepsTotal();
                googleFitClient.disconnect();
                // Views may only be touched on the UI thread, so the total is handed over with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activitySelector.updateStepsCount(stepsTotal);
                        DebugLog.i(TAG, "steps query finished");
                    }
                });
            }
        }).start();
    }

    /**
     * Makes the toolbar's layout color translucent, installs the toolbar as the action bar and
     * wires the drawer toggle to it.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // set the background color of the collapsing view
        int color = ((ColorDrawable) toolbar.getBackground()).getColor();
        color = ColorUtil.adjustAlpha(color, TOOL_BAR_BACKGROUND_COLOR_ALPHA_PERCENT);
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The built-in title is hidden because the collapsing toolbar and the custom activity text
        // show the titles instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // syncState matches the toggle icon to the drawer's current open or closed state after
        // setup.
        toggle.syncState();
    }

    private void setupCollapsibleView() {
        appBarLayout = (AppBarLayout)findViewById(R.id.main_app_bar_layout);
        this.resizeCollapsibleView();

        collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.main_collapsing_toolbar);
        collapsingToolbarLayout.setTitle(getString(R.string.my_activities));
        collapsingToolbarLayout.setCollapsedTitleTextColor(FDTheme.getTextColor());
        // The expanded title is transparent, so only the collapsed toolbar shows the title text,
        // while the expanded header shows the custom activity text.
        collapsingToolbarLayout.setExpandedTitleColor(Color.TRANSPARENT);
    }

    /**
     * Sets the app bar height to a fraction of the current display height and replaces the offset
     * listener so it uses that same height; runs at creation and on every configuration change.
     */
    private void resizeCollapsibleView() {
        ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int screenHeight = size.y;
        // Example: a 1280 px tall display gives (int)(0.8 * 1280) = 1024 px. The params object is
        // changed in place.
        params.height = (int)(APP_BAR_LAYOUT_HEIGHT_PERCENT_OF_SCREEN * screenHeight);

        // Removing the previous listener keeps only the one that holds the current screen height.
        if (mainActivityCollapsibleViewOffsetChangedListener != null) {
            appBarLayout.removeOnOffsetChangedListener(mainActivityCollapsibleViewOffsetChangedListener);
        }
        appBarLayout.addOnOffsetChangedListener(mainActivityCollapsibleViewOffsetChangedListener =
                new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // AppBarLayout reports 0 when fully expanded and negative values as it collapses,
                // so a negative offset means the header is partly or fully scrolled away.
                if (verticalOffset < 0) { // not at the top

                    // stopping the resultsView scrolling
                    resultsView.stopScroll();
                    // hide the toolbar layout
                    mainToolbarLayout.setVisibility(View.GONE);

                    // Once auto-collapse has fired nothing more happens until the header returns
                    // to the top and resets the state.
                    if (!expanded) {
                        return;
                    } else {
                        // if change expanding status
                        // fix the view if it's not completely closed yet
                        if (verticalOffset > lastVerticalOffset) {
                            if (Math.abs(lastVerticalOffset) < screenHeight/2) {
                                expanded = false;
                                MainActivity.this.onFling();
                            }
                        } else {
                            // While the header keeps collapsing, the most negative offset is
                            // recorded; moving back down after passing half the screen leaves the
                            // state unchanged.
                            lastVerticalOffset = verticalOffset;
                        }
                    }
                } else {
                    // top position
                    mainToolbarLayout.setVisibility(View.VISIBLE);
                    // Back at the top, the toolbar content reappears and the tracking state resets
                    // for the next collapse.
                    expanded = true;
                    lastVerticalOffset = 0;
                }
            }
        });
    }

    /**
     * Collapses the app bar with animation. The offset listener sets expanded to false before
     * calling this, so the offset changes the collapse produces return early.
     */
    public void onFling() {
        // closing the expandable view
        this.appBarLayout.setExpanded(false, true);
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.main_navigation_menu);
        // keep the original icon colors
        navigationView.setItemIconTintList(null);
        // Drawers close right away and the item is handled after MENU_LAUNCH_DELAY; returning true
        // marks the item as selected in the navigation view.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // Setup click handler
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                drawerLayout.closeDrawers();
                // The Handler is created on the UI thread here, so the delayed run also happens on
                // the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // handle the menu item
                        handleMenuItemClick(menuItem);
                    }
                }, MENU_LAUNCH_DELAY);
                return true;
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }
            @Override
            public void onDrawerOpened(View view) {
            }
            @Override
            public void onDrawerClosed(View view) {
                // Closing the drawer always re-expands the app bar with animation, whichever way
                // the drawer was closed.
                appBarLayout.setExpanded(true, true);
            }
            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
    }

    /**
     * Adjusts the drawer menu to the user's tier on every resume. Star or pro-plus users lose the
     * upgrades item, plus users get the first item retitled, and everyone else gets a freshly
     * inflated menu, which also restores an item removed on an earlier resume.
     */
    private void updateMenuUpgrades() {
        if (ElvalioAppPrivileges.isStarEnabled(this)
                || ElvalioAppPrivileges.isProPlusEnabled(this)) {
            navigationView.getMenu().removeItem(R.id.menu_my_upgrades);
        } else if (ElvalioAppPrivileges.isPlusEnabled(this)) {
            // getItem(0) retitles whichever item is first in the current menu.
            navigationView.getMenu().getItem(0).setTitle(R.string.memberships);
        } else {
            // reload the menu
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.menu);
        }
    }

    /**
     * Fills the drawer header on each resume: click handlers and the tier badge for everyone, plus
     * the name, username and round profile picture for registered users.
     */
    private void setupMenuProfile() {

        ImageView brandImageView = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.main_activity_menu_brand_image);
        brandImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close menu
                drawerLayout.closeDrawers();
            }
        });

        ImageView profilePictureImageView =
                (ImageView)navigationView.getHeaderView(0).findViewById(
                        R.id.main_activity_menu_profile_picture);
        // The picture, name and username all share profileClickListener, which opens the profile
        // screen.
        profilePictureImageView.setOnClickListener(profileClickListener);

        TextView profileNameTextView =
                (TextView)navigationView.getHeaderView(0).findViewById(
                        R.id.main_activity_menu_profile_name);
        profileNameTextView.setOnClickListener(profileClickListener);

        TextView usernameTextView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.main_activity_menu_username_email);
        usernameTextView.setOnClickListener(profileClickListener);

        //
        // Set upgrade image
        //
        if (ElvalioAppPrivileges.isStarEnabled(this))
        {
            ((ImageView)navigationView.getHeaderView(0).findViewById(
                    R.id.main_activity_menu_upgrade_image)).setImageResource(R.drawable.upgrade_star_member);
        }
        else if (ElvalioAppPrivileges.isProPlusEnabled(this))
        {
            ((ImageView)navigationView.getHeaderView(0).findViewById(
                    R.id.main_activity_menu_upgrade_image)).setImageResource(R.drawable.upgrade_pro_plus_ribbon);
        }
        else if (ElvalioAppPrivileges.isPlusEnabled(this))
        {
            ((ImageView)navigationView.getHeaderView(0).findViewById(
                    R.id.main_activity_menu_upgrade_image)).setImageResource(R.drawable.upgrade_plus);
        }
        else
        {
            ((ImageView)navigationView.getHeaderView(0).findViewById(
                    R.id.main_activity_menu_upgrade_image)).setImageResource(0);
        }

        //
        // If registered, pull in details for user
        //
        if (ElvalioAccount.getInstance(this).hasRegistered()) {
            //
            // Set name
            //
            if (!StringUtil.isStringEmpty(Profile.getInstance(this).getName())) {
                // The name is set only when non-empty; otherwise the view keeps the text it
                // already had.
                profileNameTextView.setText(Profile.getInstance().getName());
            }

            //
            // Set username/email
            //
            usernameTextView.setText(account.getUsername());

            //
            // Set profile image
            //   Use the Facebook profile picture if there is a current Facebook profile,
            //   else use the REST api request to fetch the user's profile image.
            //
            String imageURLString = null;
            // A current social-network profile supplies a 400 by 400 picture link; otherwise the
            // device-ID template is used.
            com.facebook.Profile facebookProfile = com.facebook.Profile.getCurrentProfile();
            if (facebookProfile != null) {
                imageURLString = facebookProfile.getProfilePictureUri(400, 400).toString();
            }

            // fall back on who we are
            if (imageURLString == null) {
                imageURLString = String.format(ELVALIO_PICTURE_URL, ElvalioAccount.getInstance(this).getDeviceId());
            }

            // load the image into the view
            final ImageView profileImageView =
                    (ImageView)navigationView.getHeaderView(0).findViewById(R.id.main_activity_menu_profile_picture);
            // Picasso loads asynchronously into the view; on success the loaded bitmap is wrapped
            // again as a circular drawable.
            Picasso.with(this)
                    .load(imageURLString)
                    .into(profileImageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // The cast expects the drawable Picasso just set to be a
                            // BitmapDrawable.
                            Bitmap imageBitmap = ((BitmapDrawable) profileImageView.getDrawable()).getBitmap();
                            RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(
                                    MainActivity.this.getResources(),
                                    imageBitmap);
                            imageDrawable.setCircular(true);
                            // The radius is half the larger side; a 400 by 300 bitmap gives 200.
                            imageDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                            profileImageView.setImageDrawable(imageDrawable);
                        }
                        // On failure the image resource is cleared to 0, leaving no picture.
                        @Override
                        public void onError() {
                            // just go to default
                            profileImageView.setImageResource(0);
                        }
                    });
        }
    }

    /**
     * Profile image click listener
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        // Opens the profile screen using the application context; the same listener is set on
        // three header views.
        @Override
        public void onClick(View v) {
            DebugLog.i(TAG, "profile area tapped");
            Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Maps drawer items to screens. The three web pages launch directly and return early, native
     * screens are collected into intent and started at the end, and an unknown id does nothing.
     */
    void handleMenuItemClick(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menu_activity_list:
                intent = new Intent(getApplicationContext(), ResultsActivity.class);
                break;
            case R.id.menu_calendar:
                //
                // Launch WebView type screen
                //
                String calendarURI = DeviceConfig.getInstance(this).getURLStringWithPath("proto/calendar");

                // The query string is opened with "?" here, and device_id is added only for
                // registered users. The embed params are appended after it either way.
                calendarURI += "?";
                // Example: with device ID D the query becomes ?device_id=D followed by the embed
                // params; unregistered users get ? followed directly by the embed params.
                if (ElvalioAccount.getInstance(this).hasRegistered())
                {
                    //
                    // Append device ID if user registered
                    //
                    calendarURI += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
                }
                calendarURI += DeviceConfig.getInstance(this).getEmbedParamsAsString();

                WebViewActivity.launch(this, getString(R.string.calendar), calendarURI);
                return;
            case R.id.menu_daily_activity:
                //
                // Launch WebView type screen
                //
                String dailyActivityURI = AppBuild.isBeColoradoBuild() ?
                        DeviceConfig.getInstance(this).getURLStringWithPath("move/m.steps"):
                        DeviceConfig.getInstance(this).getURLStringWithPath("site/m.steps");

                // Same query building as the calendar case; only the path prefix depends on the
                // build check above.
                dailyActivityURI += "?";
                if (ElvalioAccount.getInstance(this).hasRegistered())
                {
                    //
                    // Append device ID if user registered
                    //
                    dailyActivityURI += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
                }
                dailyActivityURI += DeviceConfig.getInstance(this).getEmbedParamsAsString();

                WebViewActivity.launch(this, getString(R.string.daily_activity), dailyActivityURI);
                return;
            case R.id.menu_goals:
                //
                // Launch WebView type screen
                //
                String goalsURI = AppBuild.isBeColoradoBuild() ?
                        DeviceConfig.getInstance(this).getURLStringWithPath("move/m.goals") :
                        DeviceConfig.getInstance(this).getURLStringWithPath("site/m.goals");
                // Same query building as the other web pages.
                goalsURI += "?";
                if (ElvalioAccount.getInstance(this).hasRegistered())
                {
                    //
                    // Append device ID if user registered
                    //
                    goalsURI += "device_id="+ ElvalioAccount.getInstance(this).getDeviceId();
                }
                goalsURI += DeviceConfig.getInstance(this).getEmbedParamsAsString();

                WebViewActivity.launch(this, getString(R.string.goals), goalsURI);
                return;
            case R.id.menu_groups:
                intent = new Intent(getApplicationContext(), GroupsListActivity.class);
                break;
            case R.id.menu_health:
                intent = new Intent(getApplicationContext(), HealthVitalsActivity.class);
                break;
            case R.id.menu_my_upgrades:
                intent = new Intent(getApplicationContext(), MyUpgradesActivity.class);
                break;
            case R.id.menu_partners:
                intent = new Intent(getApplicationContext(), HealthPartnersActivity.class);
                break;
            case R.id.menu_sensors:
                intent = new Intent(getApplicationContext(), MySensorsActivity.class);
                break;
            case R.id.menu_settings:
                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                break;
            case R.id.menu_support:
                intent = new Intent(getApplicationContext(), GettingStartedInfoHelpActivity.class);
                break;
            case R.id.menu_sync:
                intent = new Intent(getApplicationContext(), MyDataSync.class);
                break;
        }

        // start intent
        if (intent != null) {
            // Menu items with no matching case leave intent null and are ignored.
            startActivity(intent);
        }
    }



    /**
     * Restores the carousel to the last stored workout type, falling back to a per-build default
     * when no definition exists for it.
     */
    void setupSelector() {

        int workoutTypeToDisplay = PrefUtil.getInt(getApplicationContext(), LAST_WORKOUT_SELECTION);

        // A null result means the stored type has no definition, which triggers the fallback
        // below.
        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutTypeToDisplay, 0);

        if (workoutTypeDef == null) {

            DebugLog.e(TAG, "last selection type was: " + workoutTypeToDisplay + " workout type definition not available");

            // default workout type for build type
            if (AppBuild.isICardioBuild()) {
                // The fallback type numbers are fixed per build; the final else covers builds that
                // match none of the checks.
                workoutTypeToDisplay = 1;
            } else if (AppBuild.isIRunnerBuild()) {
                workoutTypeToDisplay = 128;
            } else if (AppBuild.isIBikerBuild()) {
                workoutTypeToDisplay = 2;
            } else if (AppBuild.isBeColoradoBuild()) {
                workoutTypeToDisplay = 128;
            } else {
                workoutTypeToDisplay = 1;
            }

            workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutTypeToDisplay, 0);
        }
        // The selection is set from the definition's own workout type.
        activitySelector.setSelectionByWorkoutType(workoutTypeDef.getWorkoutType());
    }



    @Override
    public void resultsViewInvalidated() {
        resultsView.refreshAllViews();
    }



    /**
     * Loads the workout history in the background
     */
    class LoadWorkoutHistoryTask extends AsyncTask<Void, Void, Void>
    {
        public LoadWorkoutHistoryTask()
        {
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // The returned instance is discarded; the call runs off the UI thread and its duration
            // is logged as the history load time.
            long t = System.currentTimeMillis();
            WorkoutHistory.getInstance(MainActivity.this.getApplicationContext());
            long delta = System.currentTimeMillis() - t;
            DebugLog.i(TAG, "WorkoutHistory loadtime (ms): " + delta);

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // View updates are skipped when the activity is finishing by the time the load
            // completes; with zero workouts nothing changes, so the no-results layout stays as
            // inflated.
            if (!MainActivity.this.isFinishing()) {
                // only show the results if we have workouts
                if (WorkoutHistory.getInstance(MainActivity.this.getApplicationContext()).getNumberOfWorkouts() > 0) {
                    // hide the zero state layout
                    noResultsView.setVisibility(View.GONE);
                    // show the results
                    resultsView.setVisibility(View.VISIBLE);
                    // refresh data
                    resultsView.refreshAllViews();
                }
            }
        }
    }

    /**
     * Handle workout restore from backup on startup
     */
    class RestoreWorkoutTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The progress dialog appears on the UI thread before the restore begins and is dismissed
         * in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            // let the user know we are doing this
            AlertUtil.showProgress(MainActivity.this,
                    MainActivity.this.getString(R.string.restoring_workout), MainActivity.this.getString(R.string.it_seems_we_had_a_problem));
        }

        @Override
        protected Void doInBackground(Void... v)
        {
            // Runs on a background thread; meanwhile the UI shows only the progress dialog.
            ActiveWorkoutBackup.restoreWorkoutFromCSVBackup(
                    MainActivity.this.getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            AlertUtil.dismissProgress();
        }
    }

    /***** MENU METHODS *****/

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The home button is the drawer toggle set up in initToolbar, so it opens the drawer
            // from the start edge.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from onStart on API 23 and later; the inner call resolves to the framework's
     * two-argument requestPermissions, not to this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {

        // There is no prompt when fine location is already granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty result array, which happens when the request is interrupted, falls into
                // the refusal branch and shows the limited-functionality dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Fine location access granted
                    DebugLog.d(TAG, "Fine location permission granted");
                } else {
                    // User refused to grant
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.functionality_limited);
                    builder.setMessage(R.string.since_location_access_has_not_been_granted);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    }

    /**
     * Detects first use by a missing license preference. On detection it also stores the agreement
     * marker with the current date string and sets the upgrade-status flag, so calling it marks
     * the install as having passed this check.
     */
    boolean isThisFirstUse()
    {
        final String kLicenseAgreementAgreed = "license_agreement";
        final String kShouldShowNewUserAgreement = "should_show_new_user_agreement";
        final String kUpgradeStatusVersionUserOnUpgrade = "upgrades_status_version_2.5";
        boolean rval = false;
        String licenseAgreementAgreed = PrefUtil.getString(getApplicationContext(), kLicenseAgreementAgreed);
        if (licenseAgreementAgreed == null) {

            PrefUtil.putString(getApplicationContext(), kShouldShowNewUserAgreement, new Date(System.currentTimeMillis()).toString());
            PrefUtil.putBoolean(getApplicationContext(), kUpgradeStatusVersionUserOnUpgrade, true);

            rval = true;
        }

        return rval;
    }

    /**
     * True when the agreement marker is absent; the key is the one isThisFirstUse writes, so a
     * first-use install never reaches the agreement screen through this check.
     */
    private boolean shouldShowNewEulaAgreement() {
        final String kShouldShowNewUserAgreement = "should_show_new_user_agreement";
        String shouldShowNewUserAgreement = PrefUtil.getString(getApplicationContext(), kShouldShowNewUserAgreement);

        boolean rval = false;
        if (shouldShowNewUserAgreement == null) {
            rval = true;
        }
        return rval;
    }


    /**
     * Show dialog for all v3 to v4 migrations
     *
     * @param hadSyncError whether some workouts from the previous version did not sync
     */
    private void showFinalMigrationDialog(boolean hadSyncError)
    {
        // Tracks a page view, then builds the message from a format string filled with the app
        // name, appending the sync-error paragraph when hadSyncError is true.
        AppAnalyticsManager.getInstance().trackPageView("/migration/v4migration-complete");

        String message = String.format(this.getString(R.string.update_successful_customized_settings_may_need_to_be_reset_etc),
                AppBuild.getAppName());

        if (hadSyncError) {
            message += String.format(this.getString(R.string.some_workouts_from_the_previous_version_did_not_sync_etc), AppBuild.getAppName());
        }

        // The listener is null, so the dialog only informs.
        AlertUtil.show(this,
                String.format(this.getString(R.string.thank_you_for_updating_to_v4), AppBuild.getAppName()),
                message,
                null);
    }

    /**
     * The comparison is case sensitive: only YES counts, and the value is replaced by No in the
     * same call.
     */
    private boolean shouldShowLegacyMigrationDialog() {
        final String LEGACY_3_MIGRATION_TO_4_KEY = "legacy_3_migration_to_4";
        String useResults = PrefUtil.getString(this.getApplicationContext(), LEGACY_3_MIGRATION_TO_4_KEY);
        boolean rval = false;
        if (useResults != null && useResults.equals("YES")) {
            rval = true;
            PrefUtil.putString(this.getApplicationContext(),LEGACY_3_MIGRATION_TO_4_KEY,"No");
        }
        return rval;
    }

    /**
     * Runs until the flag is set. The request is sent only when a social access token exists and
     * no email is known from the profile or account; in every other case the flag is set right
     * away and the check never runs again.
     */
    private void checkAndUpdateFacebookEmail() {
        final boolean hasEmailBeenCheckedAndUpdated = PrefUtil.getBoolean(MainActivity.this, CHECK_AND_UPDATE_FACEBOOK_KEY);
        if (!hasEmailBeenCheckedAndUpdated) {
            AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();

            // get the user's current email from the profile
            String userEmail = Profile.getInstance().getEmailAddress();

            // if fails try the account
            if (userEmail == null) {
                // Only a null profile email falls back to the account; an empty profile string is
                // kept and counts as missing below.
                userEmail  = ElvalioAccount.getInstance(MainActivity.this).getEmail();
            }

            if (facebookAccessToken != null && StringUtil.isStringEmpty(userEmail)) {
                DebugLog.i(TAG, "sending updated email request with access token");
                // The flag stays unset here; SocialUpdateEmailTask sets it only on success or one
                // of the two known error codes, so other outcomes retry on a later launch.
                new SocialUpdateEmailTask().execute(facebookAccessToken.getToken());
            } else {
                PrefUtil.putBoolean(MainActivity.this, CHECK_AND_UPDATE_FACEBOOK_KEY, true);
            }
        }
    }

    /**
     * Sets up the Analytics session
     */
    private void setUpAnalytics()
    {
        // Starts activity tracking, which finishTrackingActivity in onDestroy ends, then attaches
        // the account ID as a custom variable.
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());

        AppAnalyticsManager.getInstance().trackCustomVar(
                1,
                "accountId",
                ElvalioAccount.getInstance(this).getAccountId(),
                1);

        account.getUniqueTimestamp();
        String pageName = "";

		/*
		 * Launch page view named after the app name and version
		 */
        pageName = pageName.concat("/App_Launched_");
        // Example: an app name-version value V gives the page name /App_Launched_V.
        pageName += ElvalioAppBuild.getAppNameVersion(getApplicationContext());

        AppAnalyticsManager.getInstance(getApplication()).trackPageView(pageName);
    }

    @Override
    public void selectorDidChange(ActivitySelector.ActivitySelectorItem selection) {
        DebugLog.i(TAG, "selectorDidChange: " + selection.getTitle());
        // Carousel delegate: keeps the toolbar title and icon in step with the current item.
        updateToolbarActivityTitle(selection);
    }

    /**
     * Sets the title text, then decodes the icon from the asset at ActivityIcons/<iconName>.png;
     * the stream is closed in finally even if decoding throws.
     */
    private void updateToolbarActivityTitle(ActivitySelector.ActivitySelectorItem selection) {
        activitySelectorText.setText(selection.getTitle());
        // find the image and set the icon.
        final String filePath =
                String.format("ActivityIcons/%s.png",selection.getWorkoutTypeDef().getIconName());
        try {
            InputStream in = getAssets().open(filePath);
            try {
                Bitmap img = BitmapFactory.decodeStream(in);
                activitySelectorIcon.setImageBitmap(img);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, is logged and the previous icon stays.
            DebugLog.e(TAG, "Exception: " + e);
        }
    }

    @Override
    public void selectorDidSelectQuickStart(ActivitySelector.ActivitySelectorItem selection) {
        DebugLog.i(TAG, "selectorDidSelectQuickStart: " + selection.getTitle());
        // Quick start first stores the selection so the next launch reselects it, then marks the
        // type favorite and saves the definitions before the workout is set up.
        storeLastWorkoutSelection(selection);
        ActivityConfig activityConfig = selection.getWorkoutTypeDef();
        activityConfig.setFavoriteActivity(true);
        WorkoutTypeDefManager.save();
        // Clearing the selected routine makes the quick-started workout run without a routine.
        RoutineDefinitions.getInstance().setSelectedRoutine(null);

        // workout type def for the selected config
        WorkoutTypeDef workoutTypeDef =
                WorkoutTypeDefManager.getWorkoutTypeDefinition(activityConfig.getId(), 0);

        //
        // Kick off analytics for quick start
        //
        AppAnalyticsManager.getInstance().trackPageView(
                String.format("/%s_Quickstart", workoutTypeDef.getAnalyticsPageName()));

        //
        // Setup workout
        //
        WorkoutManager.getInstance(this).setupWorkout(workoutTypeDef, true, null);

        //
        // Launch workout screen
        //
        Intent intent = new Intent(this, WorkoutActivity.class);
        // setFlags replaces any existing flags and addFlags then adds CLEAR_TOP, so the intent
        // carries both.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void selectorDidSelectGearSettings(ActivitySelector.ActivitySelectorItem selection) {
        DebugLog.i(TAG, "selectorDidSelectGearSettings: " + selection.getTitle());
        // Gear settings also store the selection, then open workout preferences with the workout
        // type under the ViewType key.
        storeLastWorkoutSelection(selection);
        Intent intent = new Intent(this, WorkoutPrefsActivity.class);

        Bundle args = new Bundle();
        args.putInt("ViewType", selection.getWorkoutType());
        intent.putExtras(args);

        startActivity(intent);
    }

    @Override
    public void selectorDidSelectAddOption() {
        DebugLog.i(TAG, "selectorDidSelectAddOption");
        // The result comes back to onActivityResult under ACTIVITY_TYPE_PICKER_REQUEST_CODE.
        startActivityForResult(new Intent(this, WorkoutTypeDefPickerActivity.class),
                ACTIVITY_TYPE_PICKER_REQUEST_CODE);
    }

    @Override
    public void selectorDidTapStepsWidget() {
        // Builds the same steps page link as the drawer's daily activity item, but titles the page
        // with a literal string instead of a resource.
        String steppsMWebURI = AppBuild.isBeColoradoBuild() ? "move/m.steps": "site/m.steps";
        String uri = DeviceConfig.getInstance(this).getURLStringWithPath(steppsMWebURI);
        uri += "?";
        if (ElvalioAccount.getInstance(this).hasRegistered())
        {
            //
            // Append device ID if user registered
            //
            uri += "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
        }
        uri += DeviceConfig.getInstance(this).getEmbedParamsAsString();

        WebViewActivity.launch(this, "Daily Activity", uri);
    }

    private void storeLastWorkoutSelection(ActivitySelector.ActivitySelectorItem selection) {
        int workoutType =  selection.getWorkoutType();
        DebugLog.i(TAG, "Last selection workout type stored as: " + workoutType);
        // This stored value is what setupSelector reads on the next launch.
        PrefUtil.putInt(this, LAST_WORKOUT_SELECTION, workoutType);
    }

    /**
     * A static nested task holds no reference to the activity; it reaches preferences and the API
     * through the application instance.
     */
    private static class SocialUpdateEmailTask extends AsyncTask<String, Void, String> implements HttpConnection.HttpListener {

        /**
         * The lock guards the write of accessToken, which is the first element of the execute
         * arguments.
         */
        final Object lock = new Object();
        private String accessToken;

        @Override
        protected String doInBackground(String... params) {

            synchronized (lock) {
                accessToken = params[0];
            }

            ElvalioAccountCloudAPI api = new ElvalioAccountCloudAPI(ElvalioApplication.get(), this);
            // A null response skips parsing and returns null, which onPostExecute ignores, leaving
            // the flag unset.
            HttpResponse response = api.socialUpdateEmailWithToken(accessToken);

            String responseBody = null;
            if (response != null) {
                // parse the response body
                try {
                    responseBody = HttpConnection.getStringFromResponse(response);
                } catch (IOException e) {
                    DebugLog.e(TAG, "error parsing response");
                    // Parse failures go through onHttpError, which only logs, and the task then
                    // returns null.
                    onHttpError(e.getMessage());
                }
            }

            return responseBody;
        }

        @Override
        public void onPostExecute(String responseBodyString) {
            JSONObject responseJSON;
            // A null body means no answer: nothing is stored, so checkAndUpdateFacebookEmail tries
            // again on a later launch.
            if (responseBodyString != null) {
                JSONObject firstResponseBodyObject = JSONUtils
                        .getJSONObjectFromString(responseBodyString);

                responseJSON = JSONUtils.getJSONObject(firstResponseBodyObject, "response");

                //
                // no response object, check again next time
                //
                if (responseJSON == null) {
                    return;
                }

                // Only the two known error codes end the checks; any other code leaves the flag
                // unset, so the request is retried later.
                if (responseJSON.has("error")) {
                    JSONObject errorObject = JSONUtils.getJSONObject(responseJSON, "error");
                    String errorCode = JSONUtils.getString(errorObject, "code");
                    if (errorCode != null && errorCode.equals(kErrorCodeEmailDoesNotExist)) {
                        //
                        // we don't want to check and make calls every time
                        //
                        PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
                    } else if (errorCode != null && errorCode.equals(kErrorCodeFacebookAuthTokenInvalid)) {
                        //
                        // we don't want to check and make calls every time
                        //
                        PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
                    }
                } else {
                    //
                    // success we don't want to check and make calls every time
                    //
                    PrefUtil.putBoolean(ElvalioApplication.get(), CHECK_AND_UPDATE_FACEBOOK_KEY, true);
                }
            }
        }

        @Override
        public void onHttpError(String errorMessage) {
            // HttpListener callback; it only logs.
            DebugLog.i(TAG, "onHttpError");
        }

        /**
         * Nothing needs doing when the connection opens.
         */
        @Override
        public void onConnectionEstablished() {

        }
    }
}
