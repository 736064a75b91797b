/*
 * Fragment page of the live workout screen that plots workout snapshots in a chart and shows
 * either a small summary strip or four dashboard widgets beside it. The host must call
 * setDataModel and setSeriesType before the view is created, because setupViews hands the
 * presenter and the series type to a new ChartAdapter at that moment. Snapshots arrive through
 * onActiveWorkoutSnapshot and go to the adapter, which then resizes for the workout's duration and
 * redraws. refresh, which setDaylightMode also calls, recolours the page and either rewrites the
 * summary text or updates the widgets. setOrientation reinflates the layout into the existing root
 * and runs setupViews again.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.DashboardWidgetPrimary;
import com.elvalio.app.widgets.DashboardWidgetPrimaryPrefs;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

public class WorkoutLiveChartView extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutLiveChartView";

    /**
     * Set by the host through setSeriesType. It is read when the chart is created and on every
     * refresh to choose the summary text; values other than 1, 3 and 4 leave both summary texts
     * empty.
     */
    private int seriesType;
    private LinearLayout chartLayout, dashboardLayout;
    /**
     * A layout is expected to hold one summary form: these overview views, or the four
     * chart_dashboard widgets. refresh picks its branch by which of them were found.
     */
    private RelativeLayout chartOverview;
    private ImageView chart_image;
    private TextView chart_bpm, chart_duration;

    private ChartAdapter chartAdapter;
    private ChartView chart;
    private WorkoutView.WorkoutViewListener listener;
    /**
     * Shared with the chart adapter and the dashboard widgets. setupViews casts it to Workout, so
     * a non-null presenter must also be a Workout or the cast throws.
     */
    private WorkoutPresenter workout;

    /**
     * These are set only when a layout with all four dashboard widgets is set up. Each one wraps a
     * single widget together with its slot number, 1 to 4.
     */
    private DashboardWidgetPrimaryPrefs dashboard_1, dashboard_2, dashboard_3, dashboard_4;

    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_chart, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Called from onCreateView and again from setOrientation. Each call builds a fresh
     * ChartAdapter around the chart found in the given view.
     */
    void setupViews(View v) {
        chart = v.findViewById(R.id.chart);
        chartAdapter = new ChartAdapter(getActivity());
        chartAdapter.setChart(chart);
        chartAdapter.setDataMode(0);
        chartAdapter.setWorkout((Workout) workout);
        // The chart is built only after the view, data mode and workout are set, and it uses the
        // series type current at this moment. A later setSeriesType changes only the summary text
        // until setupViews runs again.
        chartAdapter.createChart(seriesType);

        chartLayout = v.findViewById(R.id.chart_layout);
        chartOverview = v.findViewById(R.id.chart_overview);
        chart_image = v.findViewById(R.id.chart_image);
        chart_bpm = v.findViewById(R.id.chart_bpm);
        chart_duration = v.findViewById(R.id.chart_duration);

        DashboardWidgetPrimary widget1 = v.findViewById(R.id.chart_dashboard_1);
        DashboardWidgetPrimary widget2 = v.findViewById(R.id.chart_dashboard_2);
        DashboardWidgetPrimary widget3 = v.findViewById(R.id.chart_dashboard_3);
        DashboardWidgetPrimary widget4 = v.findViewById(R.id.chart_dashboard_4);

        // If any of the four widgets is missing, the dashboard fields keep their earlier values,
        // which are null on the first setup.
        if (widget1 != null && widget2 != null && widget3 != null && widget4 != null) {
            dashboardLayout = v.findViewById(R.id.chart_dashboard_layout);

            dashboard_1 = new DashboardWidgetPrimaryPrefs(widget1, 1);
            dashboard_2 = new DashboardWidgetPrimaryPrefs(widget2, 2);
            dashboard_3 = new DashboardWidgetPrimaryPrefs(widget3, 3);
            dashboard_4 = new DashboardWidgetPrimaryPrefs(widget4, 4);

            dashboard_1.setDataModel(workout);
            dashboard_2.setDataModel(workout);
            dashboard_3.setDataModel(workout);
            dashboard_4.setDataModel(workout);
        }
    }

    public void refresh() {
        // Returns early while the fragment is detached, since the profile lookup and image
        // resource lookup both need the activity.
        if (getActivity() == null) {
            return;
        }

        boolean isDaylightEnabled = Profile.getInstance(getActivity()).isDaylightEnabled();

        // Daylight mode gives a white background with black text; otherwise the background is
        // black and the text is white.
        int overlayColor = (isDaylightEnabled) ? Color.WHITE : Color.BLACK;
        int textColor = (isDaylightEnabled) ? Color.BLACK : Color.WHITE;

        chart.setDaylightMode(isDaylightEnabled);
        chartLayout.setBackgroundColor(overlayColor);

        // The overview branch runs only when all four overview views exist. Otherwise the else
        // branch assumes that the four dashboard widgets were found.
        if (chartOverview != null && chart_image != null && chart_bpm != null && chart_duration != null) {
            chartOverview.setBackgroundColor(overlayColor);

            chart_image.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getActivity(), workout.getWorkoutTypeDef()));
            chart_bpm.setTextColor(textColor);
            chart_duration.setTextColor(textColor);

            String bpm = "";
            String duration = "";
            if (seriesType == 1) {
                // For series type 1, workout type 4 shows the BPM percent with "mhr", types 1, 2
                // and 1024 show the current bpm, and any other type shows the lap pace over the
                // distance title.
                if (workout.getWorkoutType() == 4) {
                    bpm = String.format("%s mhr", workout.getBPMPercent());
                } else if (workout.getWorkoutType() == 1
                        || workout.getWorkoutType() == 2
                        || workout.getWorkoutType() == 1024) {
                    bpm = String.format("%s bpm", workout.getCurrBPM());
                } else {
                    bpm = String.format("%s/%s", workout.getCurrentLapPaceString(), workout.getTotalDistanceTitle());
                }
                duration = StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false);
            } else if (seriesType == 3) {
                // Series types 3 and 4 both show speed in the first field. Type 3 puts total
                // distance in the second field and type 4 puts elapsed time there.
                bpm = String.format("%s %s", workout.getSpeed(), workout.getSpeedTitle());
                duration = String.format("%s %s", workout.getTotalDistance(), workout.getTotalDistanceTitle());
            } else if (seriesType == 4) {
                bpm = String.format("%s %s", workout.getSpeed(), workout.getSpeedTitle());
                duration = StringUtil.formatSeconds(workout.getElapsedSeconds(), false, false);
            }
            chart_bpm.setText(bpm);
            chart_duration.setText(duration);
        } else {
            // Each dashboard pulls its own values from the presenter given in setupViews.
            dashboardLayout.setBackgroundColor(overlayColor);

            dashboard_1.update();
            dashboard_2.update();
            dashboard_3.update();
            dashboard_4.update();
        }
    }

    /**
     * isActive and isNewProfile are ignored. Every snapshot is appended to the adapter's data
     * before the chart is rescaled and redrawn, so each snapshot causes one full redraw.
     */
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isActive, boolean isNewProfile) {
        chartAdapter.addSnapshot(snapshot);

        DebugLog.i(TAG, "Forcing redraw of chart on snapshot");
        chartAdapter.updateChartForWorkoutDuration();
        chartAdapter.redrawChart();
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    public void setDataModel(WorkoutPresenter model) {
        workout = model;
    }

    public void onSelected(boolean isSelected) {}

    /**
     * The argument is not used. refresh reads the daylight setting from the profile itself.
     */
    public void setDaylightMode(boolean isDaylightEnabled) {
        DebugLog.i(TAG, "setDaylightMode");
        refresh();
    }

    /**
     * The orientation value is not used. The fragment's root view must be a LinearLayout. The new
     * layout is inflated into that root, and the inflated views keep their default colours and
     * text until the next refresh.
     */
    public void setOrientation(int orientation) {
        LinearLayout content = (LinearLayout)this.getView();

        if (content != null) {
            content.removeAllViews();

            View.inflate(this.getActivity(), R.layout.workout_live_chart, content);
            setupViews(content);
        }
    }
}
