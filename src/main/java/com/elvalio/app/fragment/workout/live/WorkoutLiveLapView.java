/*
 * Fragment page of the live workout screen that compares the lap in progress with the last
 * completed lap, showing time, distance and pace or speed for each, plus a button that starts a
 * new lap. Every value is read from the WorkoutPresenter given through setDataModel each time the
 * host calls refresh; onActiveWorkoutSnapshot does nothing here. The lap button hands lap creation
 * to the WorkoutViewListener, so setListener and setDataModel must both be called before the
 * button is pressed. setOrientation reinflates the layout into the existing root and reconnects
 * the views.
 */
package com.elvalio.app.fragment.workout.live;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutPresenter;

public class WorkoutLiveLapView extends Fragment implements WorkoutFragment {
    private static final String TAG = "WorkoutLiveLapView";

    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;

    private LinearLayout mainLayout;
    private TextView previousTime, previousDistance, previousSpeed,
            previousLapTitle;

    private TextView currentTime, currentDistance, currentSpeed;
    private Button lapButton;

    public WorkoutLiveLapView() {
    }

    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_live_lap, container, false);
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

    private void setupViews(View v) {
        currentTime = v.findViewById(R.id.workout_live_lap_current_time);
        currentDistance = v.findViewById(R.id.workout_live_lap_current_distance);
        currentSpeed = v.findViewById(R.id.workout_live_lap_current_speed);
        lapButton = v.findViewById(R.id.workout_live_lap_button);
        // Presses while the workout is not recording are ignored. The listener is called without a
        // null check, so it must be set by then. Lap type 3 is passed on unchanged.
        lapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.i(TAG, "LapButtonClicked");
                if(workout.isRecording()) {
                    listener.startNewLapWithLapType(3);
                }
            }
        });

        previousLapTitle = v.findViewById(R.id.workout_live_lap_previous_lap_title);
        // The title is set in code, so it is restored on every setup, including after
        // setOrientation.
        previousLapTitle.setText(R.string.previous_lap);
        previousTime = v.findViewById(R.id.workout_live_lap_previous_time);
        previousDistance = v.findViewById(R.id.workout_live_lap_previous_distance);
        previousSpeed = v.findViewById(R.id.workout_live_lap_previous_speed);

        mainLayout = v.findViewById(R.id.lap_main_layout);
    }

    public void refresh() {
        DebugLog.i(TAG, "refreshWidgets()");
        // Returns early while detached, since the profile lookup and string formatting need the
        // activity.
        if (getActivity() == null) {
            return;
        }

        // Current lap time is orange in both modes. Every other text is black in daylight mode and
        // light gray at night.
        if(Profile.getInstance(getActivity()).isDaylightEnabled()) {
            mainLayout.setBackgroundColor(Color.WHITE);

            currentTime.setTextColor(ColorUtil.getWidgetColorOrange());
            currentDistance.setTextColor(Color.BLACK);
            currentSpeed.setTextColor(Color.BLACK);

            previousLapTitle.setTextColor(Color.BLACK);
            previousTime.setTextColor(Color.BLACK);
            previousDistance.setTextColor(Color.BLACK);
            previousSpeed.setTextColor(Color.BLACK);
        }
        else {
            mainLayout.setBackgroundColor(Color.BLACK);

            currentTime.setTextColor(ColorUtil.getWidgetColorOrange());
            currentDistance.setTextColor(ColorUtil.getDigifitLightGray());
            currentSpeed.setTextColor(ColorUtil.getDigifitLightGray());

            previousLapTitle.setTextColor(ColorUtil.getDigifitLightGray());
            previousTime.setTextColor(ColorUtil.getDigifitLightGray());
            previousDistance.setTextColor(ColorUtil.getDigifitLightGray());
            previousSpeed.setTextColor(ColorUtil.getDigifitLightGray());
        }

        // The button names the lap that a press would start. With 2 completed splits it reads lap
        // 3 through the lap_no format, and the previous-lap row reads split index 1. With no
        // splits the index is -1 and is passed to the presenter unchanged.
        int newLapNumber = this.workout.getSplitsArray().size() + 1;
        String lapNumberString = String.format(this.getString(R.string.lap_no), newLapNumber);
        lapButton.setText(lapNumberString);

        // Current and previous lap strings
        int lapIndex = this.workout.getSplitsArray().size() - 1;
        currentTime.setText(String.format("%s",  this.workout.getCurrentLapDurationString()));
        previousTime.setText(String.format("%s", this.workout.getDurationStringForLap(lapIndex)));

        // Both distances use the foot pod distance title, whatever the workout type.
        currentDistance.setText(String.format("%s %s",  this.workout.getCurrentLapDistanceString(), workout.getFootPodDistanceTitle()));
        previousDistance.setText(String.format("%s %s", this.workout.getDistanceStringForLap(lapIndex), workout.getFootPodDistanceTitle()));

        // Run, walk and hike workouts show pace with the foot pod speed title. Other workouts show
        // speed with the MPH title, for both the current and the previous lap.
        if (this.workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            currentSpeed.setText(String.format("%s %s",  this.workout.getCurrentLapPaceString(), workout.getFootPodSpeedTitle()));
            previousSpeed.setText(String.format("%s %s", this.workout.getPaceStringForLap(lapIndex), workout.getFootPodSpeedTitle()));
        } else {
            currentSpeed.setText(String.format("%s %s",  this.workout.getCurrentLapSpeedString(), this.workout.getMPHTitle()));
            previousSpeed.setText(String.format("%s %s", this.workout.getSpeedStringForLap(lapIndex),  this.workout.getMPHTitle()));
        }
    }

    @Override
    public void setSeriesType(int seriesType) {}

    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isActive, boolean isNewProfile) {
    }

    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    public void setDataModel(WorkoutPresenter model) {
        this.workout = model;
    }

    public void onSelected(boolean isSelected) {}

    /**
     * This only logs. Colours are applied in refresh from the profile setting, and the argument is
     * not used.
     */
    public void setDaylightMode(boolean isDaylightEnabled) {
        DebugLog.i("WorkoutLiveStatsView", "setDaylightMode; isDaylightEnabled: "+isDaylightEnabled);
    }

    /**
     * The orientation value is not used, and the root view must be a LinearLayout. The rebuilt
     * views stay blank until the next refresh.
     */
    public void setOrientation(int orientation) {
        LinearLayout content = (LinearLayout)this.getView();
        if (content != null) {
            content.removeAllViews();

            View.inflate(this.getActivity(), R.layout.workout_live_lap, content);
            setupViews(content);
        }
    }
}
