/*
 * Draws one data series of a workout as a chart inside a ViewPager page. setDataModel and
 * setSeriesType must be called before the view is created, because onCreateView hands the workout
 * and series type to a ChartAdapter and builds the chart only that once. The other WorkoutFragment
 * callbacks do nothing, so a later change of series type takes effect only when the view is
 * created again.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvalio.app.R;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Chart of one data series of a workout.
 */
public class HistoricalChartView extends Fragment implements WorkoutFragment {

    private static final String TAG = "HistoricalChartView";

    private WorkoutPresenter workout;
    private WorkoutView.WorkoutViewListener listener;
    private int seriesType;
    private ChartAdapter chartAdapter;
    private ChartView chart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.workout_historical_chart, container, false);

        chart = (ChartView) view.findViewById(R.id.chart);
        // The container is cast to ViewPager, so this fragment must be hosted directly in one, or
        // the cast throws ClassCastException.
        chart.setViewParent((ViewPager) container);
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setWorkout((Workout)workout);
        // The adapter needs the chart and the workout set before createChart. redrawChart then
        // renders what was built.
        chartAdapter.createChart(seriesType);
        chart.redrawChart();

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
     * The data is historical, so live snapshots are ignored.
     */
    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean goalFlag, boolean live)
    {
        // DO NOTHING

    }
    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener)
    {
        this.listener = listener;
    }


    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;

    }
    @Override
    public void setSeriesType(int type) {
        // Read only in onCreateView, so setting it after the view exists does not change the
        // chart.
        seriesType = type;


    }
    /**
     * This does nothing, so the chart is not rebuilt on refresh.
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
