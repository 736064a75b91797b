/*
 * Shows a full-window countdown dialog before a workout begins. The constructor inflates the
 * layout and wires the pause/resume, start-now, dismiss and info views to private handlers, each
 * dimmed while pressed. It fills the temperature and weather icon only when the given workout
 * reports weather. Three of the handlers forward taps to an optional delegate, while the info
 * handler shows a hint snackbar itself. The countdown text, tap instructions and a count value are
 * pushed in from outside; the dialog only stores and displays them and runs no timer of its own.
 */
package com.elvalio.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.ActiveWorkout;

import java.util.Locale;

public class WorkoutCountdownAlert extends Dialog {
    private static final String TAG = "WorkoutCountdownAlert";

    // ------------------------- private member variables

    private TextView countdownDisplay;
    private TextView pauseResumeText;
    private TextView startNowText;
    private ImageView dismissButton;
    private ImageView infoButton;

    private TextView temperature;
    private ImageView weatherIcon;

    /**
     * Only stored for callers through the getter and setter; nothing else in this class reads or
     * changes it.
     */
    private int countDownCount;

    // ------------------------- private member variables

    private WorkoutCountdownAlertDelegate delegate;

    private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Dims to 40% during down and move and restores on anything else; returning false lets
            // the click listeners below still fire.
            int action = motionEvent.getAction();
            if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                view.setAlpha(0.4f);
            else
                view.setAlpha(1.0f);
            return false;
        }
    };

    // ------------------------- constructor

    public WorkoutCountdownAlert(Context context, int themeResourceId, ActiveWorkout activeWorkout){
        super(context, themeResourceId);

        // Must come before setContentView, because window features can no longer be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.workout_countdown_alert_dialog);

        countdownDisplay = (TextView)findViewById(R.id.workout_countdown_display);

        pauseResumeText = (TextView)findViewById(R.id.workout_countdown_pause_resume);
        pauseResumeText.setOnTouchListener(darkenOnTouchListener);
        pauseResumeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPauseResume();
            }
        });

        startNowText = (TextView)findViewById(R.id.workout_countdown_start_now);
        startNowText.setOnTouchListener(darkenOnTouchListener);
        startNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartNow();
            }
        });

        dismissButton = (ImageView)findViewById(R.id.workout_countdown_dismiss_button);
        dismissButton.setOnTouchListener(darkenOnTouchListener);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDismiss();
            }
        });

        infoButton = (ImageView)findViewById(R.id.workout_countdown_info_button);
        infoButton.setOnTouchListener(darkenOnTouchListener);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInfoButton();
            }
        });

        temperature = (TextView)findViewById(R.id.workout_countdown_temperature);
        weatherIcon = (ImageView)findViewById(R.id.workout_countdown_weather_icon);

        // Without weather, the two views keep whatever the layout gives them. For a temperature of
        // 21 the label reads 21°, with the number printed as is and no unit conversion here.
        if(activeWorkout.hasWeather()) {
            int temp = activeWorkout.getTemperature();
            weatherIcon.setImageResource(activeWorkout.getWeatherIcon());
            temperature.setText(String.format(Locale.getDefault(), "%d°", temp));
        }
    }

    // ------------------------- public methods

    @Override
    public void onBackPressed() {
        // If the dialog is cancelable, the base call already closes it and forceStop's isShowing
        // check skips a second dismiss; otherwise forceStop is what closes it. The delegate is not
        // told in either case.
        super.onBackPressed();
        forceStop();
    }

    public void forceStop(){
        DebugLog.i(TAG, "forceStop()");

        // The isShowing guard means extra calls do nothing beyond logging.
        if(isShowing())
            dismiss();
    }

    public void setDelegate(WorkoutCountdownAlertDelegate delegate){
        this.delegate = delegate;
    }

    private void onPauseResume() {
        // With no delegate set, taps are ignored; the start-now and dismiss handlers below follow
        // the same rule.
        if(null != delegate)
            delegate.onPauseResumeTapped();
    }

    private void onStartNow() {
        if(null != delegate)
            delegate.onStartNowTapped();
    }

    private void onDismiss() {
        if(null != delegate)
            delegate.onDismissAlertTapped();
    }

    private void onInfoButton() {

        // Hint in a snackbar, tinted with the theme accent color:
        String hintText = getContext().getString(R.string.hint_you_can_modify_the_quickstart_countdown_time_from_the_activity_options_etc);
        SpannableStringBuilder styledHint = new SpannableStringBuilder().append(hintText);
        // The span runs from 0 to the string's length, so it covers every character;
        // exclusive-exclusive bounds mean text inserted at either edge would not inherit the
        // colour.
        styledHint.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, hintText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Anchored on the start-now view, from which Snackbar looks up a parent to show in.
        Snackbar.make(startNowText, styledHint, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The label is shown verbatim, so callers do any formatting of the remaining time.
     */
    public void setCountdownDisplay(String label){
        DebugLog.i(TAG, "setDisplay: " + label);
        countdownDisplay.setText(label);
    }

    public void setTapInstructionsText(String text){
        pauseResumeText.setText(text);
    }

    public int getCountdownCount(){
        return countDownCount;
    }

    public void setCountdownCount(int count){
        countDownCount = count;
    }

    // ------------------------- nested classes

    public interface WorkoutCountdownAlertDelegate {
        /**
         * Each method is called on the UI thread from a click listener; none is called for back
         * presses or forceStop.
         */
        void onStartNowTapped();
        void onPauseResumeTapped();
        void onDismissAlertTapped();
    }
}
