/*
 * Runs the workout results screen. onCreate reads an optional start tab index and period from the
 * launching intent, sets up the ResultsView and gives it the current orientation. The chosen tab
 * is applied only after the view reports through onCompleted that its setup is done. Each resume
 * records a page view and may show a sync reminder when more than two local workouts exist and the
 * last reminder is over an hour old. It then refreshes every view. Later orientation changes and
 * the view's invalidation callback both go back into the same ResultsView.
 */
package com.elvalio.app.activity.workout.summary;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.view.ResultsView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.workout.WorkoutHistory;

public class ResultsActivity extends BaseActivity implements ResultsView.ResultsViewDelegate, ResultsBestView.OnCompletedListener {

    private static final String TAG = "ResultsActivity";

    // constants
    static public final String START_TAB = "results_activity_start_tab";
    /**
     * Read as a string and passed, unchanged, with the start tab to setCurrentPage.
     */
    static public final String START_PERIOD_TAB = "results_activity_start_period_tab";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. The prompt returns only when strictly more than this has
     * passed since it was last shown.
     */
    private static final long SHOULD_SHOW_WORKOUT_SYNC_PROMPT_THRESHOLD = 60 * 60 * 1000; // one hour in milliseconds
    /**
     * Preference key holding the epoch millis of the last sync prompt. onResume treats -1 as never
     * shown.
     */
    private static final String USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME = "user_workout_sync_prompt_last_display_time";

    /**
     * Stays null unless the launching intent carried extras.
     */
    private String startPeriod;

    private ResultsView resultsView;

    /**
     * Declaration order matters. The START_TAB extra is used as an index into values(), and
     * onCompleted passes ordinal() as the page index, so Workouts = 0, Summary = 1 and MyBests =
     * 2. Reordering changes which page a given index opens.
     */
    public enum Tab {
        Workouts,
        Summary,
        MyBests,
    }

    // Started without extras (the menu's My activities), the list comes first.
    private Tab startTab = Tab.Workouts;

    //
    //  View Controller
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_results);

        getSupportActionBar().setTitle(R.string.my_activities);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // check for start tab
        if (getIntent().getExtras() != null) {
            // If the intent has other extras but no START_TAB, this falls back to 0 (Workouts). An
            // index outside 0..2 throws ArrayIndexOutOfBoundsException on the next line.
            int startTabNumber = getIntent().getIntExtra(START_TAB, 0);
            startTab = Tab.values()[startTabNumber];
            startPeriod = getIntent().getStringExtra(START_PERIOD_TAB);
        }

        // setup runs before the orientation is passed in. Only the starting orientation is set
        // here; later changes arrive through onConfigurationChanged.
        resultsView = (ResultsView) findViewById(R.id.results_view);
        // Start time for the setup duration that is logged in milliseconds below.
        long createViewsStart = System.currentTimeMillis();
        resultsView.setup();
        resultsView.setOrientation(getResources().getConfiguration().orientation);
        DebugLog.i(TAG, "finish resultsView.createViews: " + (System.currentTimeMillis()-createViewsStart));

        // analytics
        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // analytics
        AppAnalyticsManager.getInstance().trackPageView("/resultsListing");

        // custom prompt to remind users to sync workouts, shown at most once per hour
        int numOfUnsyncedWorkouts = WorkoutHistory.getInstance(this).getLocalWorkouts().size();
        long workoutSyncPromptUIDisplayLastTime = PrefUtil.getLong(this, USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME);
        // Example: last shown 3,000,000 ms ago gives false; last shown 3,700,000 ms ago gives
        // true.
        boolean shouldShowWorkoutSyncCustomPrompt = (workoutSyncPromptUIDisplayLastTime == -1 || System.currentTimeMillis() - workoutSyncPromptUIDisplayLastTime > SHOULD_SHOW_WORKOUT_SYNC_PROMPT_THRESHOLD) ? true : false;
        if (numOfUnsyncedWorkouts > 2 && shouldShowWorkoutSyncCustomPrompt) {
            // The timestamp is saved before the snackbar shows, so the one-hour wait starts from
            // display whether or not the user taps the action.
            PrefUtil.putLong(this, USER_WORKOUT_SYNC_PROMPT_LAST_DISPLAY_TIME, System.currentTimeMillis());
            Snackbar.make(resultsView, "Cloud Sync:\n" + numOfUnsyncedWorkouts + " Workouts Have Not Been Synced. Use Menu -> Sync, or Pull the list to Refresh", Snackbar.LENGTH_LONG)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                        }
                    })
                    .setAction("Sync Now", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The "Sync Now" action opens the MyDataSync screen.
                            Intent intent = new Intent(ResultsActivity.this, MyDataSync.class);
                            startActivity(intent);
                        }
                    })
                    .setActionTextColor(Color.BLACK).show();
        }

        // Runs on every resume, whether or not the prompt was shown.
        resultsView.refreshAllViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // analytics
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen. Every other item goes to the base class.
                finish();
                return false;
            }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.i(TAG, "configuration changed to landscape");
        } else {
            DebugLog.i(TAG, "configuration changed to portrait");
        }
        // Forwards the new orientation so the view can relayout without the activity being
        // recreated.
        resultsView.setOrientation(newConfig.orientation);
    }


    //
    //  OnCompletedListener
    //

    @Override
    public void onCompleted() {
        // set initial page after ResultsView init is complete
        resultsView.setCurrentPage(startTab.ordinal(), startPeriod);
    }

    //
    //  ResultsViewDelegate
    //

    @Override
    public void resultsViewInvalidated() {
        // An invalidation from the view triggers the same full refresh that onResume performs.
        resultsView.refreshAllViews();
    }


}
