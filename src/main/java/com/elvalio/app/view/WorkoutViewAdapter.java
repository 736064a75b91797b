/*
 * Supplies workout pages to the ViewPager by turning each position's layout code into a page
 * fragment. The fragment's class depends on the data mode, and chart pages also get a series type.
 * Each fragment that is created or restored is wired with the view's listener and presenter and
 * stored in an array indexed by position. That array spreads page selection, orientation changes,
 * refreshes and live snapshots to the pages, skipping positions with no fragment yet. WorkoutView
 * also uses the static title lookup when it builds its tabs.
 */
package com.elvalio.app.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.fragment.results.ResultsSummaryView;
import com.elvalio.app.fragment.results.ResultsWorkoutView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveChartView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveCompassView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveLapView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveMapView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveRecoveryView;
import com.elvalio.app.fragment.workout.live.WorkoutLiveStatsView;
import com.elvalio.app.fragment.workout.viewer.HistoricalAdView;
import com.elvalio.app.fragment.workout.viewer.HistoricalAssessmentView;
import com.elvalio.app.fragment.workout.viewer.HistoricalChartView;
import com.elvalio.app.fragment.workout.viewer.HistoricalMapView;
import com.elvalio.app.fragment.workout.viewer.HistoricalNotesView;
import com.elvalio.app.fragment.workout.viewer.HistoricalRecoveryView;
import com.elvalio.app.fragment.workout.viewer.HistoricalSplitsView;
import com.elvalio.app.fragment.workout.viewer.HistoricalSummaryStatsView;
import com.elvalio.app.fragment.workout.viewer.HistoricalTimeInZonesView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;

public class WorkoutViewAdapter extends FragmentPagerAdapter {
    private static final String TAG = "WorkoutViewAdapter";

    /**
     * Layout codes held in WorkoutView's list; one code can map to different fragment classes in
     * live and historical mode, and a code with no case in getWorkoutFragment gets no fragment.
     */
    static final int STATS       = 1;
    static final int BPM         = 2;
    static final int PACE        = 3;
    static final int SPEED       = 4;
    static final int ELEVATION   = 5;
    static final int MAP         = 6;
    static final int SUMMARY     = 7;
    static final int TIMEINZONES = 8;
    static final int SPLITS      = 9;
    static final int VIDEO       = 10;
    static final int BROWSER     = 11;
    static final int NOTES       = 12;
    static final int LAPS        = 13;
    static final int PICTURE     = 14;
    static final int RECOVERY    = 15;
    static final int ASSESSMENT  = 16;

    /**
     * Results codes only get fragments in DATAMODE_RESULTS.
     */
    static final int RESULTS_WORKOUT = 17;
    static final int RESULTS_SUMMARY = 18;
    static final int RESULTS_BEST = 19;

    static final int AD          = 20;
    static final int COMPASS     = 21;

    /**
     * Same list instance WorkoutView keeps, so its size sets getCount and the length of views.
     */
    private ArrayList<Integer> layouts;
    /**
     * Same length as layouts, fixed at construction. A slot stays null until instantiateItem creates
     * or restores that page, so every loop skips nulls. The layouts list must not change size afterwards.
     */
    private WorkoutFragment[] views;
    /**
     * Handed to each fragment as its data model when created or restored, so it must be set before
     * the pager instantiates pages; WorkoutView.setup does this before setAdapter.
     */
    private WorkoutPresenter workout;
    private int dataMode;
    private boolean isLandscape;
    private WorkoutView.WorkoutViewListener workoutViewListener;

    /**
     * Tells every created fragment whether it is now the visible page. Example: with three created
     * pages and position 1 selected, page 1 gets onSelected(true) and pages 0 and 2 get
     * onSelected(false).
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for(int i=0; i<views.length; i++){
                if(views[i] != null) // lazy population
                    if(i==position) {
                        views[i].onSelected(true);
                    }
                    else
                        views[i].onSelected(false);
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {}
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    };

    //---------------------
    // Constructor
    //---------------------

    WorkoutViewAdapter(FragmentManager fm, ViewPager viewPager, ArrayList<Integer> layouts, int dataMode) {
        // The selection listener goes straight onto the pager, so fragments hear about page
        // changes separately from the tab listeners WorkoutView installs.
        super(fm);
        this.layouts = layouts;
        this.dataMode = dataMode;
        views = new WorkoutFragment[layouts.size()];

        // Set up events
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    public WorkoutFragment[] getViews() {
        return views;
    }

    //---------------------
    // Accessors
    //---------------------

    void setWorkoutViewListener(WorkoutView.WorkoutViewListener workoutViewListener) {
        this.workoutViewListener = workoutViewListener;
    }

    void setWorkoutPresenter(WorkoutPresenter workout) {
        this.workout = workout;
    }

    //---------------------
    // Public Methods
    //---------------------

    void setOrientation(int orientation){
        // Only fragments that exist now get the new orientation and are redrawn; fragments created
        // later do not receive it from here.
        for(WorkoutFragment view:views){
            if(view != null){
                view.setOrientation(orientation);
                view.refresh();
            }
        }
    }

    //---------------------
    // FragmentPagerAdapter
    //---------------------

    @Override
    public int getCount() {
        // Page count is the number of layout codes, matching the tab count WorkoutView built from
        // the same list.
        return layouts.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Create fragment based upon which tab is selected.
        WorkoutFragment savedFragment = getWorkoutFragment(position);
        savedFragment.setListener( this.workoutViewListener );
        savedFragment.setDataModel(workout);

        views[position] = savedFragment;

        return (Fragment)savedFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Restored pages don't go through getItem, so they are wired here as well.
        Object item = super.instantiateItem(container, position);
        // The cast relies on every page fragment implementing WorkoutFragment, as all classes
        // built by getWorkoutFragment are used that way.
        WorkoutFragment fragment = (WorkoutFragment) item;
        fragment.setListener( this.workoutViewListener );
        fragment.setDataModel(workout);
        // Recording restored fragments here keeps views filled after the fragment manager restores
        // pages, so later broadcasts reach them.
        views[position] = fragment;
        return item;
    }

    /**
     * Titles come from the static lookup, so pager titles match the tab texts set in
     * WorkoutView.setup.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return getPageTitleByLayoutType(layouts.get(position));
    }

    /**
     * Called by WorkoutView.refreshAllViews after its day/night check; each created page redraws
     * itself.
     */
    public void refreshAllViews(){
        for(WorkoutFragment view : views){
            if(view != null){
                view.refresh();
            }
        }
    }

    /** * Forward the current workout snapshot to all created views */
    public void onActiveWorkoutSnapshot(WSnapshot snapshot){
        // Both flags are passed as true for every page; positions without a fragment yet do not
        // receive this snapshot.
        for(WorkoutFragment view : views){
            if(view != null){
                view.onActiveWorkoutSnapshot(snapshot, true, true);
            }
        }
    }

    //---------------------
    // Internal
    //---------------------

    private WorkoutFragment getWorkoutFragment(int position) {
        // Create fragment based upon state of view pager
        WorkoutFragment savedFragment = null;

        // Mode picks the fragment family; a code with no case in the active mode, or an unknown
        // mode, leaves savedFragment null.
        if( dataMode == WorkoutView.DATAMODE_LIVE ) {

            switch(layouts.get(position)){
                case BPM:
                    // BPM, pace and speed share one chart class and differ only by the series type
                    // set right after construction; the recovery page also receives a series type.
                    savedFragment = new WorkoutLiveChartView();
                    savedFragment.setSeriesType(1);
                break;
                case LAPS:
                    savedFragment = new WorkoutLiveLapView();
                break;
                case MAP:
                    savedFragment = new WorkoutLiveMapView();
                break;
                case PACE:
                    savedFragment = new WorkoutLiveChartView();
                    savedFragment.setSeriesType(3);
                break;
                case RECOVERY:
                    savedFragment = new WorkoutLiveRecoveryView();
                    savedFragment.setSeriesType(2);
                break;
                case SPEED:
                    savedFragment = new WorkoutLiveChartView();
                    savedFragment.setSeriesType(4);
                break;
                case STATS:
                    savedFragment = new WorkoutLiveStatsView();
                break;
                case COMPASS:
                    savedFragment = new WorkoutLiveCompassView();
                    break;
            }
        }
        else if ( dataMode == WorkoutView.DATAMODE_HISTORICAL ) {
            switch(layouts.get(position)){
                // Historical mode covers the ad, assessment, notes, summary, zones, splits and
                // elevation codes that createViews builds only in this mode, plus BPM, pace,
                // speed, map and recovery.
                case AD:
                    savedFragment = new HistoricalAdView();
                break;
                case ASSESSMENT:
                    savedFragment = new HistoricalAssessmentView();
                break;
                case BPM:
                    savedFragment = new HistoricalChartView();
                    savedFragment.setSeriesType(1);
                break;
                case ELEVATION:
                    // Elevation reuses the historical chart class with its own series type.
                    savedFragment = new HistoricalChartView();
                    savedFragment.setSeriesType(7);
                break;
                case MAP:
                    savedFragment = new HistoricalMapView();
                break;
                case NOTES:
                    savedFragment = new HistoricalNotesView();
                break;
                case PACE:
                    savedFragment = new HistoricalChartView();
                    savedFragment.setSeriesType(3);
                break;
                case RECOVERY:
                    savedFragment = new HistoricalRecoveryView();
                    savedFragment.setSeriesType(2);
                break;
                case SPEED:
                    savedFragment = new HistoricalChartView();
                    savedFragment.setSeriesType(4);
                break;
                case SPLITS:
                    savedFragment = new HistoricalSplitsView();
                break;
                case SUMMARY:
                    savedFragment = new HistoricalSummaryStatsView();
                break;
                case TIMEINZONES:
                    savedFragment = new HistoricalTimeInZonesView();
                break;
            }
        }
        else if ( dataMode == WorkoutView.DATAMODE_RESULTS) {
            // Each results code maps to exactly one fragment class.
            switch(layouts.get(position)) {
                case RESULTS_WORKOUT: savedFragment = new ResultsWorkoutView(); break;
                case RESULTS_SUMMARY: savedFragment = new ResultsSummaryView(); break;
                case RESULTS_BEST: savedFragment = new ResultsBestView(); break;
            }

        }
        return savedFragment;
    }

    public static String getPageTitleByLayoutType(int layoutType) {
        // Codes without a case, including 0 or any unknown value, keep this literal default title.
        String pageTitle = "VIEW";
        switch (layoutType)
        {
            // Live
            case LAPS:          pageTitle = ElvalioApplication.get().getString(R.string.laps); break;
            case SPEED:         pageTitle = ElvalioApplication.get().getString(R.string.speed); break;
            case BPM:           pageTitle = ElvalioApplication.get().getString(R.string.bpm); break;
            case PACE:          pageTitle = ElvalioApplication.get().getString(R.string.pace); break;
            case RECOVERY:      pageTitle = ElvalioApplication.get().getString(R.string.recovery); break;
            case MAP:           pageTitle = ElvalioApplication.get().getString(R.string.map); break;
            case STATS:         pageTitle = ElvalioApplication.get().getString(R.string.stats); break;
            case COMPASS:       pageTitle = ElvalioApplication.get().getString(R.string.compass); break;

            // Historical
            case NOTES:         pageTitle = ElvalioApplication.get().getString(R.string.notes); break;
            case ASSESSMENT:    pageTitle = ElvalioApplication.get().getString(R.string.assessment); break;
            // SUMMARY reuses the stats string, so the historical summary tab and the live stats
            // tab show the same title.
            case SUMMARY:       pageTitle = ElvalioApplication.get().getString(R.string.stats); break;
            case TIMEINZONES:   pageTitle = ElvalioApplication.get().getString(R.string.zones); break;
            case SPLITS:        pageTitle = ElvalioApplication.get().getString(R.string.splits); break;
            // Video, browser and picture have titles here, although getWorkoutFragment builds no
            // fragment for them.
            case VIDEO:         pageTitle = ElvalioApplication.get().getString(R.string.video); break;
            case BROWSER:       pageTitle = ElvalioApplication.get().getString(R.string.browser); break;
            case PICTURE:       pageTitle = ElvalioApplication.get().getString(R.string.picture); break;
            case ELEVATION:     pageTitle = ElvalioApplication.get().getString(R.string.elev); break;

            // Results
            case RESULTS_WORKOUT:   pageTitle = ElvalioApplication.get().getString(R.string.workouts); break;
            case RESULTS_SUMMARY:     pageTitle = ElvalioApplication.get().getString(R.string.summary); break;
            case RESULTS_BEST:   pageTitle = ElvalioApplication.get().getString(R.string.my_best); break;

            // The ad tab's title is read from the week string resource.
            case AD:            pageTitle = ElvalioApplication.get().getString(R.string.week); break;
        }

        return pageTitle;
    }
}
