/*
 * Builds a dialog from the split-alert layout, keeps its four text views, and schedules a
 * dismissal ten seconds after creation. The close button and onDestroy both cancel that pending
 * callback. The setup methods write into views that exist only after onCreateDialog has run.
 * showNow executes the show transaction at once so those views can be filled right after it
 * returns.
 */
package com.elvalio.app.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutPresenter;

/**
 * Pop-up dialog alert shown when the user completes a lap during a workout.
 * Dismisses itself after a timeout.
 */
public class WorkoutAlert extends DialogFragment {

    private TextView lap;
    private TextView time;
    private TextView detail1;
    private TextView distance;
    /**
     * Holds the auto-dismiss callback so that the close button and onDestroy can remove it.
     */
    private Handler handler;

    /**
     * Ten seconds, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog built below supplies the container.
        View view = inflater.inflate(R.layout.workout_alert_split, null);

        lap         = (TextView) view.findViewById(R.id.workout_alert_split_lap);
        time        = (TextView) view.findViewById(R.id.workout_alert_split_time);
        detail1     = (TextView) view.findViewById(R.id.workout_alert_split_detail);
        distance    = (TextView) view.findViewById(R.id.workout_alert_split_distance);

        handler = new Handler();
        // The timer starts when the dialog is created, not when it becomes visible. It may fire
        // after the screen has saved its state, so the dismissal allows state loss.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, DEFAULT_TIMEOUT);

        view.findViewById(R.id.workout_alert_split_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // Cancels the timed dismissal first so it cannot run after the user has closed
                    // the dialog.
                    handler.removeCallbacksAndMessages(null);
                }

                dismiss();
            }
        });

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Touches outside the dialog leave it open; the close button or the timeout closes it.
        alertDialog.setCanceledOnTouchOutside(false);

        if (alertDialog.getWindow() != null) {
            // A transparent window lets the layout's own background and shape show instead of the
            // default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        return alertDialog;
    }

    @Override
    public void onDestroy() {
        // A pending auto-dismiss must not reach a fragment that is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    public void showNow(FragmentManager fm, String tag) {
        super.show(fm, tag);
        // Runs the show transaction right away so the dialog and its views are built before a
        // setup method touches them.
        fm.executePendingTransactions();
    }

    public void setUpSplitAlert(int lapNumber, WorkoutPresenter workoutPresenter) {
        // lapNumber is 1-based; the presenter calls use lapNumber - 1, so lap 3 reads index 2.
        lap.setText(String.format(getActivity().getString(R.string.lap_d), lapNumber));
        time.setText(workoutPresenter.getDurationStringForLap(lapNumber - 1));

        String detailText;

        // Run, walk and hike types show pace for the lap; every other type shows speed.
        if (workoutPresenter.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            detailText = String.format("%s %s",
                    workoutPresenter.getPaceStringForLap(lapNumber - 1),
                    workoutPresenter.getFootPodSpeedTitle());
            detail1.setText(detailText);
        } else {
            detailText = String.format("%s %s",
                    workoutPresenter.getSpeedStringForLap(lapNumber - 1),
                    workoutPresenter.getAvgMPHTitle());
            detail1.setText(detailText);
        }

        // For workout types 1 and 4 the heart-rate text replaces the pace or speed line, and it is
        // read from the last entry of the splits array instead of lapNumber - 1.
        if (workoutPresenter.getWorkoutType() == 1
                || workoutPresenter.getWorkoutType() == 4) {
            detailText = String.format("%s %s",
                    workoutPresenter.getBPMStringForLap(workoutPresenter.getSplitsArray().size() - 1),
                    workoutPresenter.getAvgBPMTitle());
            detail1.setText(detailText);
        }

        detail1.setTextColor(ColorUtil.getWidgetColorOrange());
        distance.setText(String.format("%s %s",
                workoutPresenter.getDistanceStringForLap(lapNumber - 1),
                workoutPresenter.getTotalDistanceTitle()));
    }

    /**
     * Fills the views with fixed sample values and needs no presenter.
     */
    public void setUpSplitAlertDemo() {
        lap.setText("LAP DEMO");
        time.setText("0:07:30");
        detail1.setText("7:30 /mi");
        detail1.setTextColor(ColorUtil.getWidgetColorOrange());
        distance.setText(String.format("1.00 mi"));
    }

    public void setUpZoneChangeAlert(ActiveWorkout workout) {
    }
}
