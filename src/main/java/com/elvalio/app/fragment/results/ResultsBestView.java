/*
 * Shows the user's best workout results for a chosen time frame (this month, this year, all time
 * or a custom date range) in a pull-to-refresh list of tables. Time-frame buttons and date pickers
 * in onClick set bestsType and the shown date range, then call query(), which asks
 * ActivityBestsList for the bests. A non-null cached result is shown at once, and a callback
 * result may arrive later. A generation counter makes callbacks from superseded queries do
 * nothing. refresh() stops the spinner and either shows the empty-state image or fills one table
 * per comparison type; tapping a row opens that workout. onCreateView must run before any query,
 * since query and refresh use the views it looks up.
 */
package com.elvalio.app.fragment.results;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ResultsBestView extends Fragment implements WorkoutFragment, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Host activities must implement this; onAttach casts the context to it and onCreateView calls
     * it once the views are ready.
     */
    public interface OnCompletedListener {
        public void onCompleted();
    }

    private static final String TAG = "ResultsBestView";

    /**
     * A pull-to-refresh less than this many seconds after the last accepted one is ignored and
     * only stops the spinner.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    private OnCompletedListener mListener;

    private View rootView;

    private RelativeLayout noBestsImage;

    private ActivityBests currentBests;
    /**
     * Milliseconds of the last accepted pull-to-refresh. It starts at 0, so the first pull always
     * passes, and it is reset to 0 on a load error so that the next pull retries at once.
     */
    private long lastRefreshEpoch;
    /**
     * Incremented by every query(); a callback runs only if no newer query has started since its
     * own.
     */
    private int queryGeneration;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Indexed by categoryType.ordinal(), so this order must follow the declaration order of
     * ActivityBests.CategoryType.
     */
    private int[] categoryIcons = {
            R.drawable.achieve_header_calorie,
            R.drawable.achieve_header_bpm,
            R.drawable.achieve_header_distance,
            R.drawable.achieve_header_time
    };

    /**
     * Parallel to tableSetupOrderByComparisonType: the table at index i shows the category whose
     * comparison type is at index i, so both arrays must keep the same order and length.
     */
    private static final int[] tableIds = {
            R.id.results_best_time_table,
            R.id.results_best_distance_table,
            R.id.results_best_calories_table,
            R.id.results_best_calories_per_min_table,
            R.id.results_best_hr_recovery_table,
            R.id.results_best_max_bpm_table,
            R.id.results_best_max_avg_bpm_table,
            R.id.results_best_most_heartbeats_table,
            R.id.results_best_beats_per_min_mile_table
    };

    private static final String[] tableSetupOrderByComparisonType = {
            "WORKOUT_COMPARE_TIME",
            "WORKOUT_COMPARE_DISTANCE",
            "WORKOUT_COMPARE_CALORIES_MAX",
            "WORKOUT_COMPARE_CALORIES_PER_MINUTE",
            "WORKOUT_COMPARE_HR_RECOVERY",
            "WORKOUT_COMPARE_BPM_MAX",
            "WORKOUT_COMPARE_BPM_HIGH_AVG",
            "WORKOUT_COMPARE_HEARTBEATS_TOTAL",
            "WORKOUT_COMPARE_BEATS_PER_MILE_MIN"
    };

    private int[] buttonIds = {
            R.id.results_timeframe_month,
            R.id.results_timeframe_year,
            R.id.results_timeframe_all,
            R.id.results_timeframe_custom
    };

    private Button monthButton;
    private Button yearButton;
    private Button allButton;

    private TextView customStartDateTextView;
    private TextView customEndDateTextView;

    /**
     * Time frame sent to getBests; the month view is the default, matching the initial custom
     * dates below.
     */
    private ActivityBestsList.ActivityBestsType bestsType = ActivityBestsList.ActivityBestsType.THIS_MONTH;
    /**
     * The first day of the current month at 00:00:00. Only the custom picker and the custom button
     * change it, so a custom start survives switching to other time frames and back.
     */
    private GregorianCalendar customStartDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 1, 0, 0, 0);
    private GregorianCalendar customEndDate = new GregorianCalendar();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_best, container, false);
        rootView = view;

        // pull to refresh
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.results_bests_swipe_refresh_layout);

        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        monthButton = (Button)view.findViewById(R.id.results_timeframe_month);
        monthButton.setOnClickListener(this);
        yearButton = (Button)view.findViewById(R.id.results_timeframe_year);
        yearButton.setOnClickListener(this);
        allButton = (Button)view.findViewById(R.id.results_timeframe_all);
        allButton.setOnClickListener(this);

        view.findViewById(R.id.results_timeframe_custom).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_custom_start_date).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_custom_end_date).setOnClickListener(this);

        customStartDateTextView = (TextView)view.findViewById(R.id.results_timeframe_custom_start_date_text);
        customEndDateTextView = (TextView)view.findViewById(R.id.results_timeframe_custom_end_date_text);

        // Fills the start and end labels with the default month range before any button is
        // pressed.
        updateDateRanges(customStartDate, customEndDate);

        noBestsImage = (RelativeLayout)rootView.findViewById(R.id.results_best_no_bests_image);

        // onAttach runs before onCreateView, so mListener is already set here when the host
        // implements the interface.
        if (mListener != null) {
            mListener.onCompleted();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that does not implement OnCompletedListener fails on attach with a message
            // naming that context.
            mListener = (OnCompletedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

    public void onResume() {
        super.onResume();
        // Each resume reloads the current time frame without forcing, so ActivityBestsList may
        // answer from its cache.
        query(false);
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Whole seconds since the last accepted pull. For example, 45 s ago gives 45 ≥ 30, so the
        // query runs; 10 s ago only hides the spinner.
        long elapsed = (System.currentTimeMillis() - lastRefreshEpoch) / 1000;
        if (elapsed >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        }
        else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean forceRefresh) {
        DebugLog.i(TAG, "refresh()");
        // Captured by the callbacks below so that they can tell whether a newer query has replaced
        // this one.
        final int generation = ++queryGeneration;

        refreshLayout.setRefreshing(true);

        // The custom dates are always passed, whatever bestsType is. The return value is a cached
        // result or null; the listener may report later on another thread, so each callback posts
        // its work to the UI thread.
        ActivityBests cachedBests = ActivityBestsList.getInstance(getActivity()).getBests(bestsType, customStartDate.getTime(), customEndDate.getTime(), new ActivityBestsList.ActivityBestsListener() {
            @Override
            public void onComplete(final ActivityBests bests) {
                DebugLog.i(TAG, "onComplete()");
                // Once the fragment is detached or its activity is finishing there is no UI to
                // update, so the result is dropped.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            // Example: the user taps month (generation 1) then year (generation
                            // 2). If month's result then arrives, 1 != 2, so it is ignored and
                            // cannot overwrite the year tables.
                            if (generation != queryGeneration) return;
                            //store the pointer to the activity details
                            currentBests = bests;
                            //update the view
                            refresh();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                DebugLog.i(TAG, "onError()");

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            //update the view to clear the refreshing animation
                            refreshLayout.setRefreshing(false);

                            // Clears the pull guard so that the user can retry at once after a
                            // failure.
                            lastRefreshEpoch = 0;

                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, forceRefresh);

        // Shows cached bests at once; refresh() also stops the spinner started above.
        if (cachedBests != null) {
            currentBests = cachedBests;
            refresh();
        }
    }

    public void setCurrentTimeFrame(String timeFrame) {
        // performClick goes through onClick, so these values reuse the button logic; other strings
        // do nothing. onClick ignores clicks while a load is showing, so a call then has no
        // effect.
        if ("all".equals(timeFrame)) allButton.performClick();
        else if ("year".equals(timeFrame)) yearButton.performClick();
        else if ("month".equals(timeFrame)) monthButton.performClick();
    }

    @Override
    public void onClick(View view) {
        // Ignores every time-frame and date click while a load is in progress, which keeps
        // bestsType and dates from changing under a pending query.
        if (refreshLayout.isRefreshing()) return;

        if (view.getId() == R.id.results_timeframe_custom_start_date) {
            // only when custom selected
            if (bestsType != ActivityBestsList.ActivityBestsType.CUSTOM) {
                return;
            }

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Starts from the current time, then sets the chosen day and midnight, so the
                    // start day is fully included.
                    GregorianCalendar startDate = new GregorianCalendar();
                    startDate.set(Calendar.YEAR, year);
                    startDate.set(Calendar.MONTH, monthOfYear);
                    startDate.set(Calendar.DATE, dayOfMonth);
                    startDate.set(Calendar.HOUR_OF_DAY, 0);
                    startDate.set(Calendar.MINUTE, 0);
                    startDate.set(Calendar.SECOND, 0);
                    // The start must be strictly before the current end. Otherwise a toast is
                    // shown and the dates, type and tables stay as they were.
                    if (startDate.before(customEndDate)) {
                        customStartDate = startDate;
                        updateDateRanges(customStartDate, customEndDate);
                        bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
                        query(true);
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG).show();
                    }
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar,
                    dateSetListener,
                    customStartDate.get(Calendar.YEAR), customStartDate.get(Calendar.MONTH), customStartDate.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
        }
        else if (view.getId() == R.id.results_timeframe_custom_end_date) {
            // only when custom selected
            if (bestsType != ActivityBestsList.ActivityBestsType.CUSTOM) {
                return;
            }

            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Ends at 23:59:59 of the chosen day so that workouts later that day are
                    // included.
                    GregorianCalendar endDate = new GregorianCalendar();
                    endDate.set(Calendar.YEAR, year);
                    endDate.set(Calendar.MONTH, monthOfYear);
                    endDate.set(Calendar.DATE, dayOfMonth);
                    endDate.set(Calendar.HOUR_OF_DAY, 23);
                    endDate.set(Calendar.MINUTE, 59);
                    endDate.set(Calendar.SECOND, 59);
                    // The end must be strictly after the start. A rejected date leaves all state
                    // unchanged.
                    if (endDate.after(customStartDate)) {
                        customEndDate = endDate;
                        updateDateRanges(customStartDate, customEndDate);
                        bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
                        query(true);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG).show();
                    }
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar,
                    dateSetListener,
                    customEndDate.get(Calendar.YEAR), customEndDate.get(Calendar.MONTH), customEndDate.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
        }
        else {
            // The preset ranges accept cached data; only the custom button forces a fresh load.
            boolean forceRefresh = false;

            if (view.getId() == R.id.results_timeframe_month) {
                Calendar today = Calendar.getInstance();
                // First day of the current month at midnight; a day in the middle of a month gives
                // day 1 of that same month.
                GregorianCalendar startDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1, 0, 0, 0);
                GregorianCalendar endDate = new GregorianCalendar();
                // Only the labels change here. customStartDate and customEndDate keep their values
                // for a later custom selection.
                updateDateRanges(startDate, endDate);
                bestsType = ActivityBestsList.ActivityBestsType.THIS_MONTH;
            } else if (view.getId() == R.id.results_timeframe_year) {
                Calendar today = Calendar.getInstance();
                // Month 0 is January, so this is January 1 of the current year.
                GregorianCalendar startDate = new GregorianCalendar(today.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                GregorianCalendar endDate = new GregorianCalendar();
                updateDateRanges(startDate, endDate);
                bestsType = ActivityBestsList.ActivityBestsType.THIS_YEAR;
            } else if (view.getId() == R.id.results_timeframe_all) {
                Calendar today = Calendar.getInstance();

                // All time starts on the day of the first recorded workout, or today when there is
                // none.
                WorkoutSummary summary = WorkoutHistory.getInstance(getActivity()).getTheFirstWorkout();
                if (summary != null) {
                    today.setTime(summary.startTime);
                }
                GregorianCalendar startDate = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
                GregorianCalendar endDate = new GregorianCalendar();
                updateDateRanges(startDate, endDate);
                bestsType = ActivityBestsList.ActivityBestsType.ALL_TIME;
            } else if (view.getId() == R.id.results_timeframe_custom) {
                // Choosing custom resets the end to now but keeps the earlier custom start.
                customEndDate = new GregorianCalendar();
                updateDateRanges(customStartDate, customEndDate);
                bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
                forceRefresh = true;
            }

            query(forceRefresh);
        }
    }

    /**
     * Writes month/day/year. Calendar months are zero-based, hence +1: MONTH 0 with day 5 shows as
     * "1/5/…".
     */
    private void updateDateRanges(Calendar startDate, Calendar endDate) {

        customStartDateTextView.setText(String.format("%s/%s/%s", startDate.get(Calendar.MONTH)+1, startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.YEAR)));
        customEndDateTextView.setText(String.format("%s/%s/%s", endDate.get(Calendar.MONTH)+1, endDate.get(Calendar.DAY_OF_MONTH), endDate.get(Calendar.YEAR)));

    }

    /**
     * Each row's tag holds its CategoryBestItem (set in getCategoryBestTableItem), whose workoutID
     * selects the workout to open.
     */
    private Button.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ActivityBests.CategoryBestItem item = (ActivityBests.CategoryBestItem)v.getTag();
            WorkoutViewer.launch(getActivity(), item.workoutID);
        }
    };

    /**
     * The empty state hides every table, including ones filled by an earlier result.
     */
    private void setupNoBests() {
        noBestsImage.setVisibility(View.VISIBLE);

        for (int i = 0; i < tableIds.length; i++) {
            int id = tableIds[i];
            LinearLayout layout = (LinearLayout)rootView.findViewById(id);
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Tables whose comparison type is missing from the current bests are hidden, so a table shown
     * for an older result doesn't remain visible.
     */
    private void setupActivityBestsTables() {
        noBestsImage.setVisibility(View.GONE);

        for (int i = 0; i < tableIds.length; i++) {
            int id = tableIds[i];
            LinearLayout layout = (LinearLayout)rootView.findViewById(id);
            // get the category
            ActivityBests.CategoryBest cb = currentBests.getCategoryBestByComparisonType(tableSetupOrderByComparisonType[i]);
            if (cb != null) {
                setupCategoryBestTable(layout, cb);
            }
            else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    private void setupCategoryBestTable(LinearLayout tableLayout, ActivityBests.CategoryBest categoryBest) {
        // A category without items hides its table.
        if (categoryBest.items == null || categoryBest.items.isEmpty()) {
            tableLayout.setVisibility(View.GONE);
            return;
        }

        tableLayout.setVisibility(View.VISIBLE);

        TextView header = (TextView)tableLayout.findViewById(R.id.results_best_table_layout_header);
        header.setText(categoryBest.description);
        header.setCompoundDrawablePadding(DensityTool.adjustToDensity(getActivity(), 5));
        // The header icon comes from categoryIcons by category ordinal.
        header.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), categoryIcons[categoryBest.categoryType.ordinal()]), null, null, null);

        LinearLayout body = (LinearLayout)tableLayout.findViewById(R.id.results_best_table_layout_table);
        // Clears rows from the previous refresh so that they aren't added twice.
        body.removeAllViews();

        for (ActivityBests.CategoryBestItem categoryBestItem : categoryBest.items) {
            body.addView(getCategoryBestTableItem(categoryBestItem, categoryBest.categoryType));
        }
    }

    private View getCategoryBestTableItem(ActivityBests.CategoryBestItem categoryBestItem, ActivityBests.CategoryType categoryType) {
        View view = View.inflate(getActivity(), R.layout.results_best_table_item, null);

        int resourceId = getCategoryBestActivityTypeIcon(categoryBestItem);
        ImageView primaryImage = (ImageView)view.findViewById(R.id.results_best_table_item_image_icon);
        primaryImage.setImageResource(resourceId);

        String text = getBestMeasureFormattedForCategoryType(categoryBestItem.bestMeasure, categoryType);

        TextView primaryText = (TextView) view.findViewById(R.id.results_best_table_item_primary_text);
        primaryText.setText(text);

        String dateText = formatDateForCategoryBestItem(categoryBestItem);
        TextView secondaryText = (TextView)view.findViewById(R.id.results_best_table_item_second_text);
        secondaryText.setText(dateText);

        TextView thirdText = ((TextView)view.findViewById(R.id.results_best_table_item_third_text));
        thirdText.setText(categoryBestItem.title);

        // The tag is read back by the shared row listener to find the workout.
        view.setTag(categoryBestItem);

        view.setOnClickListener(listener);

        return view;
    }

    private int getCategoryBestActivityTypeIcon(ActivityBests.CategoryBestItem categoryBestItem) {
        // Stays 0 when no workout type definition is found.
        int id = 0;
        int type = 0;
        try {
            // eco_module holds the workout type as a number; a value that won't parse leaves type
            // at 0.
            type = Integer.parseInt(categoryBestItem.eco_module);
        }
        catch (NumberFormatException ex) {
            DebugLog.e(TAG, "error parsing workout type: " + ex);
        }

        WorkoutTypeDef def = WorkoutTypeDefManager.getWorkoutTypeDefinition(type,0);
        if (def != null) {
            // Looks up the definition's icon name as a drawable in this app's package;
            // getIdentifier returns 0 when no such drawable exists.
            id = getActivity().getResources().getIdentifier(def.getIconName(), "drawable", getActivity().getPackageName());
        }

        return id;
    }

    private String getBestMeasureFormattedForCategoryType(String bestMeasure, ActivityBests.CategoryType categoryType) {
        String text = "";

        switch (categoryType) {

            case DISTANCE: {
                // A value that won't parse shows as 0.00.
                float f = 0.0f;
                try {
                    f = Float.parseFloat(bestMeasure);
                } catch (NumberFormatException ex) {
                    DebugLog.e(TAG, "formatting exception: " + ex);
                }

                // convert from miles to kilometers if necessary
                boolean standard = Profile.getInstance(getActivity()).isUnitOfMeasureStandard();
                // The distance is treated as miles and converted to kilometres when the profile
                // uses metric units.
                if (standard == false) {
                    float km = UnitsUtil.milesToKilometers(f);
                    f = km;
                }

                // Two decimals in the default locale: 3.14159 becomes "3.14", or "3,14" in a
                // locale that uses a decimal comma.
                text = String.format("%1.2f", f);
                break;
            }

            case TIME: {
                // The measure is read as whole seconds and formatted by StringUtil.formatSeconds.
                text = StringUtil.formatSeconds(Integer.parseInt(bestMeasure), false, false);
            }

            break;

            // Other category types show the measure text unchanged.
            default:
                text = bestMeasure;
                break;
        }

        return text;
    }


    private String formatDateForCategoryBestItem(ActivityBests.CategoryBestItem categoryBestItem) {
        // Weekday and month abbreviations, a two-digit day, the year and a 12-hour time with
        // AM/PM, using names from the default locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("E',' MMM dd',' yyyy hh:mm a", Locale.getDefault());
        return sdf.format(categoryBestItem.date);
    }

    /**
     * These WorkoutFragment callbacks have empty bodies here; this screen takes its data only from
     * query().
     */
    @Override
    public void setOrientation(int orientation) {
        // unused
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel) {
        // unused
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        // unused
    }

    @Override
    public void setDaylightMode(boolean daylightMode) {
        // unused
    }

    @Override
    public void setSeriesType(int seriesType) {
        // unused
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean lastLap, boolean newLap) {
        // unused
    }


    @Override
    public void onSelected(boolean visible) {
        // unused
    }

    @Override
    public void refresh() {
        // Runs for both the cached result and the callback result, so the spinner stops whichever
        // arrives.
        refreshLayout.setRefreshing(false);

        // A null or empty result shows the empty-state image instead of the tables.
        if (currentBests == null || currentBests.isEmpty()) {
            setupNoBests();
        }
        else {
            setupActivityBestsTables();
        }
    }
}
