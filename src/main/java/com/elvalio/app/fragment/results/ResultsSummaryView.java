/*
 * Shows workout activity summaries for a selected timeframe: a totals table, a per-workout
 * averages table, and a list of workout types ordered by how many workouts each has. onResume, the
 * timeframe buttons, the date pickers and pull-to-refresh all go through query. query asks the
 * shared ActivitySummaryList for a summary and shows any result returned right away. A result
 * delivered later to the listener is moved onto the UI thread and shown by refresh, which rebuilds
 * all three views from currentSummary. A generation counter drops late results from queries that a
 * newer one has replaced, and the custom start and end dates are shared by the pickers, the query
 * and the per-type detail screen opened from list rows.
 */
package com.elvalio.app.fragment.results;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.summary.ResultsSummaryByWorkoutTypeActivity;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Of the WorkoutFragment methods, only refresh does work; the other interface callbacks at the end
 * of the class are empty. Clicks on the timeframe buttons and date rows come through onClick, and
 * pulls on the swipe layout come through onRefresh.
 */
public class ResultsSummaryView extends Fragment implements WorkoutFragment, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    private static final String TAG = "ResultsSummaryView";

    /**
     * A pull-to-refresh starts a query that may reach the server at most once per this many
     * seconds; a pull inside the window only stops the spinner.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    // Ids of the timeframe buttons
    private int buttonIds[] = new int[]{
            R.id.results_timeframe_month,
            R.id.results_timeframe_year,
            R.id.results_timeframe_all,
            R.id.results_timeframe_custom
    };

    /**
     * Wall-clock millis of the last accepted pull-to-refresh. It starts at 0, so the first pull
     * always passes the guard. onError also sets it back to 0 so a failed request can be retried
     * at once.
     */
    private long lastRefreshEpoch;
    /**
     * Incremented by every query. Each onComplete callback captures the value current when its
     * query started and is ignored if it differs. For example, query A gets 1 and query B gets 2,
     * so A's late result sees 1 != 2 and is discarded.
     */
    private int queryGeneration;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Timeframe passed to ActivitySummaryList.getSummary and forwarded by ordinal to the per-type
     * detail activity. The receiving side must therefore map ordinals in the same enum order.
     */
    private ActivitySummaryList.ActivitySummaryType summaryType;
    /**
     * Last summary accepted for display. It is null until the first result arrives, and refresh
     * clears the tables while it is null.
     */
    private ActivitySummary currentSummary;

    private LinearLayout summaryTable;
    private LinearLayout averagesTable;
    private TextView averagesTableHeaderText;

    private TextView customStartDateTextView;
    private TextView customEndDateTextView;
    /**
     * These two are passed to every getSummary call whatever summaryType is, and to the detail
     * activity. Only the custom button and the date pickers change them; the month, year and
     * all-time buttons build their own ranges for display only.
     */
    private GregorianCalendar customStartDate;
    private GregorianCalendar customEndDate;

    private LinearLayout summaryByWorkoutTypeList;

    /**
     * Defaults to THIS_MONTH, with a custom range from the first of the current month at 00:00:00
     * up to the moment the fragment is constructed.
     */
    public ResultsSummaryView() {
        super();
        summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH;
        customStartDate = new GregorianCalendar(
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                1, 0, 0, 0);
        customEndDate = new GregorianCalendar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.results_summary, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.results_summary_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        // Setup the click listeners for the timeframe buttons
        view.findViewById(R.id.results_timeframe_month).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_year).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_all).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_custom).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_custom_start_date).setOnClickListener(this);
        view.findViewById(R.id.results_timeframe_custom_end_date).setOnClickListener(this);

        customStartDateTextView = (TextView) view.findViewById(R.id.results_timeframe_custom_start_date_text);
        customEndDateTextView = (TextView) view.findViewById(R.id.results_timeframe_custom_end_date_text);
        // Must run after both date text views are looked up, since updateDateRanges writes
        // straight into them.
        updateDateRanges(customStartDate, customEndDate);

        summaryTable = (LinearLayout) view.findViewById(R.id.results_summary_table);
        averagesTable = (LinearLayout) view.findViewById(R.id.results_averages_table);
        averagesTableHeaderText = (TextView) view.findViewById(R.id.results_averages_table_header_text);
        // Likewise needs averagesTableHeaderText assigned on the line above. The header starts out
        // reflecting the default custom range.
        updateAverageTableHeader(customStartDate, customEndDate);

        // The header text and its image both open the same heart rate analysis page, so either tap
        // target works.
        view.findViewById(R.id.results_summary_advanced_heart_rate_analysis_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartRateAnalysis();
            }
        });
        view.findViewById(R.id.results_summary_advanced_heart_rate_analysis_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartRateAnalysis();
            }
        });

        summaryByWorkoutTypeList = (LinearLayout) view.findViewById(R.id.results_summary_by_workout_type_list);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes false for allowServerQuery on every resume. Only pull-to-refresh, the custom
        // button and an accepted date pick pass true.
        query(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Example: a pull 12 s after the last accepted one gives 12 < 30, so the spinner is
        // stopped and nothing is queried. While lastRefreshEpoch is 0, the elapsed value is the
        // whole epoch time in seconds and always passes.
        long elapsedTimeFromLastRequestInSeconds = (System.currentTimeMillis() - lastRefreshEpoch) / 1000;
        if (elapsedTimeFromLastRequestInSeconds >= PULL_TO_REFRESH_GUARD_SECONDS) {
            // Check timestamp to prevent spamming the server... and bug out
            lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean allowServerQuery) {
        DebugLog.i(TAG, "refresh()");
        // Pre-increment, so the first query is generation 1 and each callback below compares
        // against the value captured here.
        final int generation = ++queryGeneration;

        // The spinner stays on until refresh runs or onError stops it. While it is on, onClick
        // ignores every button, so no second query starts from the buttons mid-load.
        refreshLayout.setRefreshing(true);

        // See if the data is already in the cache...
        ActivitySummary localSummaryData =
                ActivitySummaryList.getInstance(getActivity()).getSummary(
                        summaryType,
                        customStartDate.getTime(),
                        customEndDate.getTime(),
                        new ActivitySummaryList.ActivitySummaryListener() {
                            @Override
                            public void onComplete(final ActivitySummary summary) {
                                DebugLog.i(TAG, "onComplete()");
                                // The fragment may be detached or its activity finishing when the
                                // listener fires. In that case the result is dropped, because the
                                // UI work needs the activity.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Discards a result that belongs to a superseded query
                                            // so it cannot overwrite a newer timeframe's data.
                                            if (generation != queryGeneration) return;
                                            currentSummary = summary;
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
                                        @Override
                                        public void run() {
                                            // Stop the refreshLayout and reset the guard so they can retry
                                            // immediately if they like
                                            refreshLayout.setRefreshing(false);
                                            // Resetting to 0 makes the next pull-to-refresh pass
                                            // the 30-second guard immediately.
                                            lastRefreshEpoch = 0;

                                            Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        },
                        allowServerQuery
                );
        // A non-null return is shown synchronously, so refresh stops the spinner without waiting
        // for the listener.
        if (localSummaryData != null) {
            // The workout history is stored locally so we do not need to wait
            // for a refresh from the server.
            currentSummary = localSummaryData;
            refresh();
        }
    }

    public void onHeartRateAnalysis() {
        DebugLog.i(TAG, "onHeartRateAnalysis()");

        // Builds the analysis URL from the configured base path, an optional device_id for
        // registered accounts, and the embed parameters, then opens it in WebViewActivity titled
        // with the advanced heart rate analysis string.
        String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("site/m.workoutsummary");
        // The query string is opened with "?", device_id is added only for registered accounts, and
        // the embed parameters are appended in either case.
        url += "?";
        if (ElvalioAccount.getInstance(getActivity()).hasRegistered()) {
            url += "device_id=" + ElvalioAccount.getInstance(getActivity()).getDeviceId();
        }
        url += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();

        DebugLog.i(TAG, "Launching: %s", url);

        WebViewActivity.launch(getActivity(),
                getString(R.string.advanced_heart_rate_analysis),
                url);
    }

    @Override
    public void onClick(View v) {
        // Ignoring taps during a load keeps summaryType and the dates from changing under a query
        // that is still outstanding.
        if (refreshLayout.isRefreshing()) {
            // Do not allow the buttons
            return;
        }

        if (v.getId() == R.id.results_timeframe_custom_start_date) {

            // The start and end date rows only react in CUSTOM mode; in the preset modes they just
            // display the range.
            if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM) {
                return;
            }

            // The picker opens on the current custom start date, using Calendar's zero-based month
            // as DatePickerDialog expects.
            DatePickerDialog dialog =
                    new DatePickerDialog(
                            getActivity(),
                            android.R.style.Theme_Holo_Dialog_NoActionBar,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Starts from the current time and overwrites the date and the
                                    // hour, minute and second fields, so the new start is 00:00:00
                                    // on the picked day.
                                    GregorianCalendar newStartDate = new GregorianCalendar();
                                    newStartDate.set(Calendar.YEAR, year);
                                    newStartDate.set(Calendar.MONTH, monthOfYear);
                                    newStartDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    newStartDate.set(Calendar.HOUR_OF_DAY, 0);
                                    newStartDate.set(Calendar.MINUTE, 0);
                                    newStartDate.set(Calendar.SECOND, 0);

                                    // Strictly before the end. Because an end date is stored at
                                    // 23:59:59, picking the same day as the end is still accepted:
                                    // 00:00:00 on that day is before 23:59:59.
                                    if (newStartDate.before(customEndDate)) {
                                        customStartDate = newStartDate;
                                        updateDateRanges(customStartDate, customEndDate);
                                        updateAverageTableHeader(customStartDate, customEndDate);
                                        summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                                        // A valid new start immediately re-queries with server
                                        // access allowed, refreshing both the displayed range and
                                        // the day count first.
                                        query(true);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG).show();
                                    }
                                }

                            }, customStartDate.get(Calendar.YEAR), customStartDate.get(Calendar.MONTH), customStartDate.get(Calendar.DAY_OF_MONTH));
            dialog.show();


        } else if (v.getId() == R.id.results_timeframe_custom_end_date) {

            if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM) {
                return;
            }

            DatePickerDialog dialog =
                    new DatePickerDialog(
                            getActivity(),
                            android.R.style.Theme_Holo_Dialog_NoActionBar,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // The new end is set to 23:59:59 on the picked day so that
                                    // day's workouts fall inside the range.
                                    GregorianCalendar newEndDate = new GregorianCalendar();
                                    newEndDate.set(Calendar.YEAR, year);
                                    newEndDate.set(Calendar.MONTH, monthOfYear);
                                    newEndDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    newEndDate.set(Calendar.HOUR_OF_DAY, 23);
                                    newEndDate.set(Calendar.MINUTE, 59);
                                    newEndDate.set(Calendar.SECOND, 59);

                                    // It must be strictly after the start. Any picked day on or
                                    // after the start's day is accepted, since 23:59:59 is after
                                    // 00:00:00 on the same day.
                                    if (newEndDate.after(customStartDate)) {
                                        customEndDate = newEndDate;
                                        updateDateRanges(customStartDate, customEndDate);
                                        updateAverageTableHeader(customStartDate, customEndDate);
                                        summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                                        query(true);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG).show();
                                    }
                                }

                            }, customEndDate.get(Calendar.YEAR), customEndDate.get(Calendar.MONTH), customEndDate.get(Calendar.DAY_OF_MONTH));
            dialog.show();

        } else {
            // The preset buttons re-query without server access; only the custom button below sets
            // this to true.
            boolean allowServerQuery = false;

            if (v.getId() == R.id.results_timeframe_month) {
                // Re-caculate the start date to account for the current month
                Calendar today = Calendar.getInstance();
                // Example: tapped at 10:00 on the 17th, start is the 1st at 00:00:00 and end is
                // now, so the header shows 16 days (16 days 10 hours truncated).
                GregorianCalendar start = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1, 0, 0, 0);
                GregorianCalendar end = new GregorianCalendar();
                updateDateRanges(start, end);
                updateAverageTableHeader(start, end);
                summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH;
            } else if (v.getId() == R.id.results_timeframe_year) {
                // Re-caculate the start date to account for the current year
                Calendar today = Calendar.getInstance();
                // Month index 0 is January in Calendar, so this is 1 January of the current year
                // at midnight.
                GregorianCalendar start = new GregorianCalendar(today.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                GregorianCalendar end = new GregorianCalendar();
                updateDateRanges(start, end);
                updateAverageTableHeader(start, end);
                summaryType = ActivitySummaryList.ActivitySummaryType.THIS_YEAR;

            } else if (v.getId() == R.id.results_timeframe_all) {
                // Determine the start date by looking at the first workout's start date
                Calendar today = Calendar.getInstance();
                // Uses the day of the earliest stored workout as the start. With no workouts the
                // start stays today, so the header shows 0 days.
                WorkoutSummary firstWorkout = WorkoutHistory.getInstance(getActivity()).getTheFirstWorkout();
                if (firstWorkout != null) {
                    today.setTime(firstWorkout.startTime);
                }

                GregorianCalendar start = new GregorianCalendar(
                        today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH),
                        today.get(Calendar.DAY_OF_MONTH),
                        0, 0, 0);
                GregorianCalendar end = new GregorianCalendar();
                updateDateRanges(start, end);
                updateAverageTableHeader(start, end);
                summaryType = ActivitySummaryList.ActivitySummaryType.ALL_TIME;

            } else if (v.getId() == R.id.results_timeframe_custom) {

                // Keeps the previously chosen start but moves the end to now. A start picked
                // earlier therefore survives switching away to a preset and back.
                customEndDate = new GregorianCalendar();
                updateDateRanges(customStartDate, customEndDate);
                updateAverageTableHeader(customStartDate, customEndDate);
                summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                allowServerQuery = true;
            }
            // One query for whichever branch ran. An id matching none of the branches still
            // re-queries with the current summaryType.
            query(allowServerQuery);
        }
    }

    private void updateDateRanges(Calendar startDate, Calendar endDate) {
        // Shows dates as month/day/year without padding; Calendar.MONTH is zero-based, so 1 is
        // added (MONTH 0, day 5 shows 1/5/...).
        customStartDateTextView.setText(String.format("%s/%s/%s",
                (startDate.get(Calendar.MONTH) + 1),
                startDate.get(Calendar.DAY_OF_MONTH),
                startDate.get(Calendar.YEAR)));
        customEndDateTextView.setText(String.format("%s/%s/%s",
                (endDate.get(Calendar.MONTH) + 1),
                endDate.get(Calendar.DAY_OF_MONTH),
                endDate.get(Calendar.YEAR)));
    }

    private void updateAverageTableHeader(Calendar startDate, Calendar endDate) {
        // The absolute millisecond span is truncated to whole days. Example: 00:00:00 on day 1 to
        // 23:59:59 on day 7 is just under 7 days, so the header shows 6.
        long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
        int daysBetween = (int) (TimeUnit.MILLISECONDS.toDays(Math.abs(diff)));
        // R.string.d_days is used as a format string that takes this single integer count.
        averagesTableHeaderText.setText(String.format(getString(R.string.d_days), daysBetween));
    }


    /**
     * Rebuilt from scratch on every refresh with four rows: activity count, total distance
     * converted for the profile's units, total duration and total calories. Duration and calories
     * are shown as the strings the summary holds.
     */
    private void setupSummaryTable() {
        summaryTable.removeAllViews();

        int activities = currentSummary.getTotal();
        summaryTable.addView(getSummaryTableItem(getString(R.string.activities), "" + activities));

        ActivitySummary.SummaryForMetric distance = currentSummary.getDistanceSummary();
        summaryTable.addView(getSummaryTableItem(getString(R.string.distance), getDistanceFormattedForUnits(distance.total)));

        ActivitySummary.SummaryForMetric duration = currentSummary.getDurationSummary();
        summaryTable.addView(getSummaryTableItem(getString(R.string.duration), duration.total));

        ActivitySummary.SummaryForMetric calories = currentSummary.getCalorieSummary();
        summaryTable.addView(getSummaryTableItem(getString(R.string.calories), calories.total));
    }

    /**
     * Same metrics as the totals table but using each metric's per-workout average, and without an
     * activity-count row.
     */
    private void setupAveragesTable() {
        averagesTable.removeAllViews();

        ActivitySummary.SummaryForMetric distance = currentSummary.getDistanceSummary();
        averagesTable.addView(getSummaryTableItem(getString(R.string.distance), getDistanceFormattedForUnits(distance.workout_average)));

        ActivitySummary.SummaryForMetric duration = currentSummary.getDurationSummary();
        averagesTable.addView(getSummaryTableItem(getString(R.string.duration), duration.workout_average));

        ActivitySummary.SummaryForMetric calories = currentSummary.getCalorieSummary();
        averagesTable.addView(getSummaryTableItem(getString(R.string.calories), calories.workout_average));
    }

    /**
     * Null gives "-", and text that is not a number logs an error and shows as "0.00". Otherwise
     * the value is passed through UnitsUtil.milesToKilometers when the profile is not on the
     * standard unit, and printed with two decimals in the default locale. For example, "2.5" with
     * standard units shows "2.50".
     */
    private String getDistanceFormattedForUnits(String distance) {
        if (distance == null) {
            return "-";
        }

        float unitOfMeasureDistance;

        try {
            unitOfMeasureDistance = Float.parseFloat(distance);
        } catch (NumberFormatException e) {
            DebugLog.e(TAG, "formatting exception: " + e);
            unitOfMeasureDistance = 0f;
        }

        if (!Profile.getInstance(getActivity()).isUnitOfMeasureStandard()) {
            // Metric units
            unitOfMeasureDistance = UnitsUtil.milesToKilometers(unitOfMeasureDistance);
        }

        return String.format("%1.2f", unitOfMeasureDistance);
    }

    private View getSummaryTableItem(String left, String right) {
        // Inflated without a parent; the caller adds the returned row to one of the tables.
        View viewCell = View.inflate(getActivity(), R.layout.results_summary_table_item, null);
        ((TextView) viewCell.findViewById(R.id.results_summary_table_item_left_text)).setText(left);
        ((TextView) viewCell.findViewById(R.id.results_summary_table_item_right_text)).setText(right);
        return viewCell;
    }

    private void setupSummaryByWorkoutTypeList() {
        summaryByWorkoutTypeList.removeAllViews();
        // Rows are rebuilt from the summary's per-workout-type map, keyed by the workout type
        // number as a string.
        Map<String, ActivitySummary.SummaryByWorkoutType> summaries = currentSummary.getSummariesByWorkoutType();
        // A null map is treated as corrupt cache data. The whole ActivitySummaryList is cleared
        // and the list stays empty, while the two tables filled just before remain on screen.
        if (summaries == null) {
            // Missing data points to a corrupt cache... wipe it out
            DebugLog.e(TAG, "corrupt cache data... purging!!!");
            ActivitySummaryList.getInstance(getActivity()).clear();
            return;
        }
        Map<String, ActivitySummary.SummaryByWorkoutType> summariesSorted = sortByTotalWorkouts(summaries);
        Set<Map.Entry<String, ActivitySummary.SummaryByWorkoutType>> entries = summariesSorted.entrySet();
        for (Map.Entry<String, ActivitySummary.SummaryByWorkoutType> e : entries) {
            String workoutTypeString = e.getKey();
            // Null keys, keys that are not integers, and types with no WorkoutTypeDef are each
            // skipped silently, so the list can hold fewer rows than the map.
            if (workoutTypeString == null) {
                continue;
            }
            int workoutType;
            try {
                workoutType = Integer.parseInt(workoutTypeString);
            } catch (NumberFormatException nfe) {
                DebugLog.e(TAG, "error parsing workout type: " + nfe);
                continue;
            }
            WorkoutTypeDef workoutTypeDef =
                    WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType, 0);
            if (workoutTypeDef != null) {
                ActivitySummary.SummaryByWorkoutType summary =
                        e.getValue();
                int total = summary.total_workouts;
                summaryByWorkoutTypeList.addView(
                        getSummaryByWorkoutTypeListItem(
                                workoutTypeDef,
                                total));
            }
        }
    }

    // We need to sort the workouts in it by the total_workout count
    public static Map<String, ActivitySummary.SummaryByWorkoutType> sortByTotalWorkouts(
            Map<String, ActivitySummary.SummaryByWorkoutType> unsortData) {

        // Copies the entries so the input map is left unchanged. Collections.sort is stable, so
        // entries with equal totals keep the input map's iteration order.
        List list = new LinkedList(unsortData.entrySet());
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Map.Entry<String, ActivitySummary.SummaryByWorkoutType> e1 = (Map.Entry) o1;
                Map.Entry<String, ActivitySummary.SummaryByWorkoutType> e2 = (Map.Entry) o2;
                Integer val1 = e1.getValue().total_workouts;
                Integer val2 = e2.getValue().total_workouts;
                // The arguments are swapped to sort in descending order. Example: totals {"1":5,
                // "2":9, "3":5} in that order come out as 2, 1, 3.
                return val2.compareTo(val1);
            }
        });

        // A LinkedHashMap keeps the sorted insertion order when the caller iterates entrySet.
        Map sortedData = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedData.put(entry.getKey(), entry.getValue());
        }
        return sortedData;
    }

    private View getSummaryByWorkoutTypeListItem(WorkoutTypeDef workoutTypeDef,
                                                 int totalWorkouts) {
        View view = View.inflate(getActivity(),
                R.layout.results_summary_by_workout_type_item, null);
        // The icon is looked up by name among the app's drawable resources; getIdentifier returns
        // 0 when no drawable has that name.
        int imageId = getActivity().getResources().getIdentifier(workoutTypeDef.getIconName(),
                "drawable", getActivity().getPackageName());
        String workoutType = workoutTypeDef.getDisplayTitle();
        ((ImageView) view.findViewById(R.id.results_summary_by_workout_type_item_image)).setImageResource(imageId);
        ((TextView) view.findViewById(R.id.results_summary_by_workout_type_item_workout_type_text)).setText(workoutType);
        ((TextView) view.findViewById(R.id.results_summary_by_workout_type_item_total_text)).setText("" + totalWorkouts);

        // Set the workout type definition into the tag so
        // that the parent can pass it to the newly activity
        // intent
        view.setTag(workoutTypeDef);
        // Every row shares the single listener below, which tells rows apart only by the
        // WorkoutTypeDef stored in the tag.
        view.setOnClickListener(listener);

        return view;
    }

    /**
     * Opens the per-type summary screen with the row's workout type, the timeframe as an enum
     * ordinal and both custom dates as serializable calendars. The dates are sent even when a
     * preset timeframe is active.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WorkoutTypeDef workoutTypeDef = (WorkoutTypeDef) v.getTag();

            Bundle options = new Bundle();
            options.putInt("workoutType", workoutTypeDef.getWorkoutType());
            options.putInt("summaryType", summaryType.ordinal());
            options.putSerializable("customStartDate", customStartDate);
            options.putSerializable("customEndDate", customEndDate);

            Intent intent = new Intent(getActivity(), ResultsSummaryByWorkoutTypeActivity.class);
            intent.putExtras(options);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void refresh() {
        // Always stops the spinner first, whether the summary is shown or cleared.
        refreshLayout.setRefreshing(false);
        // Called from query for an immediate result and from onComplete. With no summary yet, all
        // three views are emptied rather than left showing another timeframe.
        if (currentSummary != null) {
            setupSummaryTable();
            setupAveragesTable();
            setupSummaryByWorkoutTypeList();

        } else {
            summaryTable.removeAllViews();
            averagesTable.removeAllViews();
            summaryByWorkoutTypeList.removeAllViews();
        }
    }

    /**
     * This and the following interface callbacks are empty. What this screen shows changes only
     * through query and refresh.
     */
    @Override
    public void onSelected(boolean currentlySelected) {
        // NOP
    }

    @Override
    public void setDataModel(WorkoutPresenter workoutPresenter) {
        // NOP
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener workoutViewListener) {
        // NOP
    }

    @Override
    public void setSeriesType(int type) {
        // NOP
    }

    @Override
    public void setDaylightMode(boolean bDaylightMode) {
        // NOP
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean bWorkoutResumed, boolean bWorkoutSegmentChanged) {
        // NOP
    }

    @Override
    public void setOrientation(int orientation) {
        // NOP
    }
}
