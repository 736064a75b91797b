/*
 * Shows heart-rate recovery after a workout: the current bpm, its change from the maximum, the
 * recovery time left and a live chart, then a table of results at one and two minutes. The host
 * sets the presenter and series type, calls onRecoveryStarted to build the chart adapter, feeds
 * snapshots that reach the chart only once that adapter exists, and calls refresh for the text.
 * onRecoveryComplete hides the countdown and fills the table. setOrientation reinflates the layout
 * and rebuilds the chart.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

@SuppressWarnings("unused")
public class WorkoutLiveRecoveryView extends Fragment implements WorkoutFragment {

    private final static String TAG = "WorkoutLiveRecoveryView";

    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;

    private TextView bpmCurrent;
    private TextView bpmChange;
    private TextView remaining;
    private TableLayout resultsTable;
    private LinearLayout recoveryHeader;
    private ChartView chart;
    /**
     * Null until setupChart runs, from onRecoveryStarted or from setOrientation when a workout is
     * set; snapshots arriving before then are dropped.
     */
    private ChartAdapter chartAdapter;

    private LinearLayout rootLayout;

    private int seriesType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.workout_live_recovery, container, false);
        setupViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds freshly inflated views and colors them from the daylight setting read from Profile at
     * this moment; runs from onCreateView and setOrientation.
     */
    private void setupViews(View view) {

        rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);

        bpmCurrent = (TextView) view.findViewById(R.id.workout_live_recovery_bpm_current);
        bpmChange = (TextView) view.findViewById(R.id.workout_live_recovery_bpm_change);
        remaining = (TextView) view.findViewById(R.id.workout_live_recovery_remaining);
        resultsTable = (TableLayout) view.findViewById(R.id.workout_live_recovery_table);
        recoveryHeader = (LinearLayout) view.findViewById(R.id.recovery_header);

        chart = (ChartView) view.findViewById(R.id.workout_live_recovery_chart);
        boolean daylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        chart.setDaylightMode(daylight);

        int backColor = daylight ? Color.WHITE : Color.BLACK;
        int frontColor = daylight ? Color.BLACK : Color.WHITE;

        rootLayout.setBackgroundColor(backColor);
        bpmCurrent.setTextColor(frontColor);
        bpmChange.setTextColor(frontColor);
        remaining.setTextColor(frontColor);
    }

    /**
     * Builds a new adapter each time, so after setOrientation the new chart view gets its own
     * adapter. The presenter must be a Workout instance for the cast to succeed, and the chart
     * uses the seriesType held at this point.
     */
    private void setupChart() {
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setDataMode(2);
        chartAdapter.setWorkout((Workout) workout);
        chartAdapter.createChart(seriesType);
    }

    public void onRecoveryStarted() {
        setupChart();
    }

    public void onRecoveryComplete() {
        // Besides a workout, this needs the fragment's view to exist, since every cell is looked
        // up through getView.
        if(workout == null) return;

        // The table cells are recolored here, because setupViews and refresh color only the live
        // text.
        int frontColor = Profile.getInstance(getActivity()).isDaylightEnabled() ? Color.BLACK : Color.WHITE;
        ((TextView) getView().findViewById(R.id.title_recovery)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.title_percent)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.title_range)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.title_bpm)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.recovery_1min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.percent_1min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.range_1min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.bpm_1min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.recovery_2min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.percent_2min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.range_2min)).setTextColor(frontColor);
        ((TextView) getView().findViewById(R.id.bpm_2min)).setTextColor(frontColor);

        // Switches from the live display to the results: the countdown and header are hidden and
        // the table is shown.
        remaining.setVisibility(View.GONE);
        recoveryHeader.setVisibility(View.GONE);
        resultsTable.setVisibility(View.VISIBLE);

        // Heart rates at recovery start and after 60 and 120 seconds, rounded; e.g. 160, 135 and
        // 118 give ranges 25 and 42 and the bpm columns "160-135" and "160-118".
        int bpm_0 = Math.round(workout.getBPMForRecoveryWithSeconds(0));
        int bpm_1 = Math.round(workout.getBPMForRecoveryWithSeconds(60));
        int bpm_2 = Math.round(workout.getBPMForRecoveryWithSeconds(120));

        int range_1 = Math.abs(bpm_0 - bpm_1);
        int range_2 = Math.abs(bpm_0 - bpm_2);

        // The sign is dropped after rounding; e.g. a value of -15.6 rounds to -16 and shows as
        // "16%".
        int percent_1 = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(60)));
        int percent_2 = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(120)));

        ((TextView) getView().findViewById(R.id.recovery_1min)).setText(R.string.min_1);
        ((TextView) getView().findViewById(R.id.percent_1min)).setText(percent_1 + "%");
        ((TextView) getView().findViewById(R.id.range_1min)).setText(""+range_1);
        ((TextView) getView().findViewById(R.id.bpm_1min)).setText(bpm_0 + "-" + bpm_1);

        ((TextView) getView().findViewById(R.id.recovery_2min)).setText(R.string.min_2);
        ((TextView) getView().findViewById(R.id.percent_2min)).setText(percent_2 + "%");
        ((TextView) getView().findViewById(R.id.range_2min)).setText(""+range_2);
        ((TextView) getView().findViewById(R.id.bpm_2min)).setText(bpm_0 + "-" + bpm_2);
    }

    @Override
    public void refresh() {
        // Returns without a workout or an activity; it also relies on setupViews having bound
        // chart and the text views.
        if(workout == null) return;
        if(getActivity() == null) return;

        int backColor, frontColor;
        boolean daylight = Profile.getInstance(getActivity()).isDaylightEnabled();
        chart.setDaylightMode(daylight);

        backColor = daylight ? Color.WHITE : Color.BLACK;
        frontColor = daylight ? Color.BLACK : Color.WHITE;

        rootLayout.setBackgroundColor(backColor);
        bpmCurrent.setTextColor(frontColor);
        bpmChange.setTextColor(frontColor);
        remaining.setTextColor(frontColor);

        bpmCurrent.setText(workout.getCurrBPM() + getString(R.string._bpm));
        // The current value minus the maximum, so it is usually negative during recovery; e.g. 130
        // - 165 shows as -35 followed by the bpm suffix.
        bpmChange.setText((int)(workout.getCurrBPMValueAsInt() - workout.getMaxBPM()) + getString(R.string._bpm));

        int recoveryRemaining = workout.getRecoveryTimeRemainingInSeconds();
        remaining.setText(getString(R.string.recovery_) + " " + StringUtil.formatSeconds(recoveryRemaining, true, false));
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isPaused, boolean isPreview) {
        if(chartAdapter == null) {
            return;
        }
        chartAdapter.addSnapshot(snapshot);

        // update chart
        DebugLog.i(TAG, "Forcing redraw of chart on snapshot");
        // Every accepted snapshot causes a full chart redraw right away, after the adapter has
        // taken it and updated the chart for the workout's duration.
        chartAdapter.updateChartForWorkoutDuration();
        chartAdapter.redrawChart();
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;   // do not change displayed data now, when the user changes the series type
    }

    @Override
    public void onSelected(boolean visible) { }

    @Override
    public void setDaylightMode(boolean daylightMode) {
        DebugLog.i(TAG, "setDaylightMode");
        refresh();
    }

    @Override
    public void setOrientation(int orientation) {
        // remove views and recreate layout for new orientation
        LinearLayout rootView = (LinearLayout) getView();
        if(rootView != null) {
            rootView.removeAllViews();
            View.inflate(getActivity(), R.layout.workout_live_recovery, rootView);
            setupViews(rootView);

            if(workout != null) {
                setupChart();
            }
        }
    }
}
