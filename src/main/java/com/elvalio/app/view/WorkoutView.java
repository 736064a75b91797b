/*
 * Builds a tabbed workout screen from a TabLayout over a ViewPager, both inflated from
 * workout_view. setup turns the workout type, sensor and profile settings and the presenter's data
 * into an ordered list of layout codes. It creates one tab per code and hands the same list to a
 * new WorkoutViewAdapter, which supplies one page fragment per code. The presenter and listener
 * must be set before setup, because createViews may query the presenter and the adapter copies
 * both. Tab colours follow the profile's day/night flag only in live mode.
 */
package com.elvalio.app.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;

public class WorkoutView extends RelativeLayout {

    private static final String TAG = "WorkoutView";

    /**
     * Data modes decide which layout codes createViews builds and which fragment classes the
     * adapter creates for each code; live mode also recolours the tabs and always opens on the
     * first tab.
     */
    public static final int DATAMODE_LIVE = 0;
    public static final int DATAMODE_HISTORICAL = 1;
    public static final int DATAMODE_RESULTS = 2;

    /**
     * With more tabs than this, setup switches the tab strip to scrollable mode; at four or fewer
     * the mode from the layout is kept.
     */
    private static final int MAXIMUM_TABS_BEFORE_SCROLL_ENABLED = 4;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private WorkoutViewAdapter viewAdapter;
    private WorkoutViewListener listener;
    private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    private TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener;
    private WorkoutPresenter workout;
    /**
     * Ordered layout codes shared with the adapter: index i is both tab i and page i, so the list
     * must not be altered after setup hands it over.
     */
    private ArrayList<Integer> layouts;
    /**
     * Start index for non-live modes, written by createViews in historical mode; it skips the
     * notes tab, and also the ad tab when one is inserted.
     */
    private int startPage;
    /**
     * Day/night flag cached by the last live-mode refreshTabs; refreshDaylightModeIfChanged
     * compares against it so it only recolours on a real change.
     */
    private boolean daylightModeEnabled;
    /**
     * Stored by createViews, so a refreshTabs that runs before the first setup sees the default 0,
     * which equals DATAMODE_LIVE.
     */
    private int dataMode;

    /**
     * Both constructors inflate the same layout into this view and look up the tabs and pager, so
     * every other method can assume those two fields are set.
     */
    public WorkoutView(Context context) {
        super(context);
        View.inflate(context, R.layout.workout_view, this);
        tabLayout = (TabLayout) findViewById(R.id.workout_view_tabs);
        viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
    }

    public WorkoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.workout_view, this);
        tabLayout = (TabLayout) findViewById(R.id.workout_view_tabs);
        viewPager = (ViewPager) findViewById(R.id.workout_view_pager);
    }

    //---------

    /** * Set the orientation of the displayed views (portrait vs. landscape). */
    public void setOrientation(int orientation) {
        // In landscape the tab strip is removed from layout entirely, and the pager can still be
        // swiped between pages.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabLayout.setVisibility(GONE);
        }
        else {
            tabLayout.setVisibility(VISIBLE);
        }
        // Before setup there is no adapter; after it, each page that already exists gets the
        // orientation and is refreshed.
        if (viewAdapter != null) {
            viewAdapter.setOrientation(orientation);
        }
    }

    /**
     * Rebuilds tabs and pages from scratch, needs an Activity as context for the fragment manager,
     * and can be called again to replace the adapter.
     */
    public void setup(WorkoutTypeDef type, int dataMode) {
        DebugLog.i(TAG, "setup()");
        tabLayout.removeAllTabs();
        // createViews also stores dataMode, which refreshTabs below reads, so this call must come
        // first.
        layouts = createViews(type, dataMode);
        for (int i = 0; i < layouts.size(); i++) {
            int viewCode = layouts.get(i);
            TabLayout.Tab newTab = tabLayout.newTab().setText(WorkoutViewAdapter.getPageTitleByLayoutType(viewCode));
            tabLayout.addTab(newTab, i);
        }
        // Example: a live workout with stats, laps, BPM, map and pace yields five codes, more than
        // four, so the tab strip becomes scrollable.
        if(layouts.size() > MAXIMUM_TABS_BEFORE_SCROLL_ENABLED) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        refreshTabs();

        // The context cast throws ClassCastException if this view was created with a non-Activity
        // context.
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();

        // Create an adapter that knows which fragment should be shown on each page
        viewAdapter = new WorkoutViewAdapter(fm, viewPager, layouts, dataMode);
        // Presenter and listener are copied into the adapter here, so setting them on this view
        // after setup does not reach the current adapter.
        viewAdapter.setWorkoutPresenter(workout);
        viewAdapter.setWorkoutViewListener(listener);

        // Set the adapter onto the view pager
        viewPager.setAdapter(viewAdapter);

        // Keep all fragment pages in memory
        viewPager.setOffscreenPageLimit(layouts.size());

        // Set current tab
        int startingTabIndex = dataMode == DATAMODE_LIVE ? 0 : startPage;
        // Example: in historical mode with no ad and no assessment, layouts begin NOTES, SUMMARY,
        // so startPage 1 opens the summary; with the ad at index 0, startPage 2 lands on that same
        // summary page. Passing false skips the scroll animation.
        viewPager.setCurrentItem(startingTabIndex, false);

        // Listeners from a previous setup are detached before the new pair is added, so repeated
        // setups do not stack sync listeners; the pair keeps the selected tab and the current page
        // in step in both directions.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    // Toggle colors if live.
    // Perform at startup and also whenever the day/night mode switches.

    public void refreshTabs(){
        // Outside live mode the colours from the layout stay, and the cached flag is not updated.
        if(dataMode == DATAMODE_LIVE) {
            daylightModeEnabled = Profile.getInstance(getContext()).isDaylightEnabled();
            int tabColor = ContextCompat.getColor(getContext(), R.color.elvalio_white);
            int tabSelectedColor = ContextCompat.getColor(getContext(), R.color.elvalio_black);
            int accentColor = FDTheme.getThemeAccentColor();
            // Daylight gives black tab text on a white background, night gives white text on
            // black; the selected text and the indicator use the theme accent in both.
            tabLayout.setTabTextColors(daylightModeEnabled ? tabSelectedColor : tabColor, accentColor);
            tabLayout.setBackgroundColor(daylightModeEnabled ? tabColor : tabSelectedColor);
            tabLayout.setSelectedTabIndicatorColor(accentColor);
        }
    }

    /**
     * Reads the profile flag now and recolours only when it differs from the flag cached at the
     * last live refreshTabs.
     */
    public void refreshDaylightModeIfChanged() {
        boolean daylightMode = Profile.getInstance(getContext()).isDaylightEnabled();
        if (daylightModeEnabled != daylightMode) {
            refreshTabs();
        }
    }

    public void refreshAllViews() {
        refreshDaylightModeIfChanged();
        // Needs setup to have run, since the adapter is read back from the pager and is null
        // before then.
        getViewPagerAdapter().refreshAllViews();
    }

    //--------------------

    /** * Setup which layout(s) to display based on device context and workout settings. */
    private ArrayList<Integer> createViews(WorkoutTypeDef type, int dataMode){
        // A fresh list replaces the field, so an adapter from an earlier setup keeps its own old
        // list.
        layouts = new ArrayList<>();
        this.dataMode = dataMode;

        // Live order: stats always, then laps if the profile's lap screen is on, heart rate if
        // that sensor is enabled, then map and a pace or speed page when GPS is on and not
        // indoors, then compass for type 512.
        if(dataMode == DATAMODE_LIVE) {
            SensorList sList = SensorList.getInstance(getContext());

            // Stats
            layouts.add( WorkoutViewAdapter.STATS );

            // Laps
            WorkoutProfile profile = WorkoutProfile.getInstance(getContext(), type.getWorkoutType());
            if (profile.isLapScreenOn()) {
                layouts.add(WorkoutViewAdapter.LAPS);
            }

            // BPM
            if(sList.isHeartSensorEnabled()){ layouts.add(WorkoutViewAdapter.BPM); }

            // GPS
            if(sList.isGPSSensorEnabledInSettingsAndPhone()){
                // The presenter is read here only when GPS is enabled, so a live setup without GPS
                // never touches it.
                if( !workout.isLocationIndoors() ){
                    // Map
                    if( type.getWorkoutType() != 4 ){
                        layouts.add(WorkoutViewAdapter.MAP);
                    }
                    // Mode specific
                    if(type.isWorkoutTypeDefinitionRunWalkHike()){
                        layouts.add(WorkoutViewAdapter.PACE);
                    }
                    else if(type.getWorkoutType() == 2
                            || type.getWorkoutType() == 1024) {
                        layouts.add(WorkoutViewAdapter.SPEED);
                    }
                }
            }

            if(type.getWorkoutType() == 512) {
                // Compass
                layouts.add(WorkoutViewAdapter.COMPASS);
            }
        }
        else if (dataMode == DATAMODE_HISTORICAL){

            // 1st Tab: Notes
            layouts.add( WorkoutViewAdapter.NOTES);

            // 2nd Tab: Assessment
            if(workout.isAssessmentCompleted()) {
                layouts.add(WorkoutViewAdapter.ASSESSMENT);
            }

            // Tabs: Workout
            layouts.add(WorkoutViewAdapter.SUMMARY);

            if (workout.hasHeartData()) {
                layouts.add(WorkoutViewAdapter.BPM);
                layouts.add(WorkoutViewAdapter.TIMEINZONES);

                // Recovery is checked only when heart data exists, so it always follows the BPM
                // and zones tabs.
                if (workout.shouldShowRecovery()) {
                    layouts.add(WorkoutViewAdapter.RECOVERY);
                }
            }
            if( workout.hasGPSData() ){
                // Map
                if( type.getWorkoutType() != 4 ) {
                    layouts.add(WorkoutViewAdapter.MAP);
                }
            }
            // Splits get a tab only with two or more entries; a null or single-entry array adds
            // none.
            if(workout.getSplitsArray() != null && workout.getSplitsArray().size() > 1){
                layouts.add(WorkoutViewAdapter.SPLITS);
            }

            // Mode specific
            if( workout.hasGPSData() && !workout.isLocationIndoors()) {

                if(type.isWorkoutTypeDefinitionRunWalkHike()){
                    layouts.add(WorkoutViewAdapter.PACE);
                }
                else if (type.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()){
                    layouts.add(WorkoutViewAdapter.SPEED);
                }

                // Only show for GPS workouts with elevation data
                // and which aren't indoors.
                if (workout.hasElevationData() && !workout.isLocationIndoors()) {
                    layouts.add(WorkoutViewAdapter.ELEVATION);
                }
            }
            // The ad code is inserted at index 0 after every other tab is added, shifting all
            // pages by one, which is why startPage moves from 1 to 2.
            if(AdSettings.getInstance(getContext()).shouldDisplayAd()){
                // insert the ad tab as the first tab
                layouts.add(0, WorkoutViewAdapter.AD);
                startPage = 2;
            }
            else{
                startPage = 1;
            }


        }

        // In DATAMODE_RESULTS neither branch runs, so the returned list is empty.
        return layouts;
    }

    //---------------------
    // Accessors
    //---------------------

    public ArrayList<Integer> getLayouts() {
        return layouts;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public WorkoutViewAdapter getViewPagerAdapter() {
        // Casts whatever adapter the pager holds, which is null until setup sets one.
        return (WorkoutViewAdapter)viewPager.getAdapter();
    }

    public void setWorkoutPresenter(WorkoutPresenter workout) {
        this.workout = workout;
    }

    public WorkoutViewListener getListener() {
        return listener;
    }

    public void setListener(WorkoutViewListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks handed through the adapter to every page fragment; this view itself never calls
     * them.
     */
    public interface WorkoutViewListener{
        void startNewLapWithLapType(int lapType);
        void onDeleteWorkout();
        void close();
        void onRefreshViews();
    }
}
