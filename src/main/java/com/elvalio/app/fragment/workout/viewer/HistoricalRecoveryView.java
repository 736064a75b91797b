/*
 * Shows a finished workout's heart-rate recovery in the layout used for live recovery. The host
 * hands over the presenter and series type through setDataModel and setSeriesType. onCreateView
 * then hides the live-only widgets and fills the chart and the results table once. Snapshots,
 * refresh and the other host callbacks do nothing, so what is shown is fixed until the view is
 * created again.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Heart rate recovery of a finished workout: the recovery chart over the two recovery minutes and
 * the table of the drop after one and two minutes. It uses the live recovery layout with its
 * countdown header hidden and its results table shown.
 */
public class HistoricalRecoveryView extends Fragment implements WorkoutFragment {

    private static final String TAG = "HistoricalRecoveryView";

    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private int seriesType;

    private ChartView chart;
    private ChartAdapter chartAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_recovery, container, false);

        // These four widgets only make sense while a recovery is counting down, so a finished
        // workout hides them all.
        view.findViewById(R.id.workout_live_recovery_bpm_current).setVisibility(View.GONE);
        view.findViewById(R.id.workout_live_recovery_bpm_change).setVisibility(View.GONE);
        view.findViewById(R.id.workout_live_recovery_remaining).setVisibility(View.GONE);
        view.findViewById(R.id.recovery_header).setVisibility(View.GONE);
        // The table is made visible explicitly, whatever the shared layout sets for it.
        view.findViewById(R.id.workout_live_recovery_table).setVisibility(View.VISIBLE);

        // Kept in a field because setupChart, called just below, hands this view to the adapter;
        // it must be assigned before that call.
        chart = (ChartView) view.findViewById(R.id.workout_live_recovery_chart);

        // setDataModel must come before the view is created; without a workout the layout stays
        // empty.
        if (workout != null) {
            setupChart();
            setupResultsTable(view);
        }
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
     * The presenter must be a Workout, or the cast throws.
     */
    private void setupChart() {
        // The chart view, the historical-recovery data mode and the workout are all handed over
        // before createChart builds the series of seriesType; redrawChart then draws it.
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setDataMode(ChartAdapter.CHART_DATAMODE_RECOVERY_HISTORICAL);
        chartAdapter.setWorkout((Workout) workout);
        chartAdapter.createChart(seriesType);
        chartAdapter.redrawChart();
    }

    /**
     * Samples are taken at 0, 60 and 120 s of recovery, as the live view does when recovery ends.
     */
    private void setupResultsTable(View view) {
        // All twelve cells (the title row and both result rows) take the theme's text color, so
        // the table follows the current theme.
        int textColor = FDTheme.getTextColor();
        int[] ids = {
                R.id.title_recovery, R.id.title_percent, R.id.title_range, R.id.title_bpm,
                R.id.recovery_1min, R.id.percent_1min, R.id.range_1min, R.id.bpm_1min,
                R.id.recovery_2min, R.id.percent_2min, R.id.range_2min, R.id.bpm_2min
        };
        for (int id : ids) {
            ((TextView) view.findViewById(id)).setTextColor(textColor);
        }

        int bpm_0 = Math.round(workout.getBPMForRecoveryWithSeconds(0));
        int bpm_1 = Math.round(workout.getBPMForRecoveryWithSeconds(60));
        int bpm_2 = Math.round(workout.getBPMForRecoveryWithSeconds(120));

        // Drop in beats per minute from the start of recovery, made positive so a rise would also
        // show as a plain number; e.g. bpm_0 160 and bpm_1 130 give range_1 30, and the bpm cell
        // reads "160-130".
        int range_1 = Math.abs(bpm_0 - bpm_1);
        int range_2 = Math.abs(bpm_0 - bpm_2);

        // The presenter works out the percentages; they are rounded and shown without sign, e.g.
        // -18.6 becomes "19%".
        int percent_1 = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(60)));
        int percent_2 = Math.abs(Math.round(workout.getPercentForRecoveryWithSeconds(120)));

        ((TextView) view.findViewById(R.id.recovery_1min)).setText(R.string.min_1);
        ((TextView) view.findViewById(R.id.percent_1min)).setText(percent_1 + "%");
        ((TextView) view.findViewById(R.id.range_1min)).setText("" + range_1);
        ((TextView) view.findViewById(R.id.bpm_1min)).setText(bpm_0 + "-" + bpm_1);

        ((TextView) view.findViewById(R.id.recovery_2min)).setText(R.string.min_2);
        ((TextView) view.findViewById(R.id.percent_2min)).setText(percent_2 + "%");
        ((TextView) view.findViewById(R.id.range_2min)).setText("" + range_2);
        ((TextView) view.findViewById(R.id.bpm_2min)).setText(bpm_0 + "-" + bpm_2);
    }

    /**
     * Live snapshots are ignored, because a historical view reads the stored workout only once,
     * when it is created.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean goalFlag, boolean live) {
        // DO NOTHING
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter workout) {
        // Read only in onCreateView, so setting a new model after the view exists leaves the chart
        // and table as they were.
        this.workout = workout;
    }

    /**
     * Read only when the view is created.
     */
    @Override
    public void setSeriesType(int type) {
        this.seriesType = type;
    }

    /**
     * There is nothing to redraw here; the content is rebuilt only when the view is created again.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void setDaylightMode(boolean daylight) {
    }

    @Override
    public void onSelected(boolean selected) {
    }

    @Override
    public void setOrientation(int orientation) {
    }
}
