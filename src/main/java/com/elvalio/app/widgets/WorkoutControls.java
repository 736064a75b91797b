/*
 * Builds the workout control bar by inflating a fixed layout into this RelativeLayout and looking
 * up the start, cancel, live-tracking and gear views plus a slide-to-pause seek bar. Each of the
 * four tappable views gets a shared touch listener that dims it while pressed. Callers attach
 * click listeners through the setters or reach views through the getters. refreshViews reads the
 * daylight flag from the Profile singleton, caches it, swaps the background colour and drawables
 * to light or dark variants, and starts the two frame animations. refreshDaylightModeIfChanged
 * compares against that cached flag to redo the work only when the setting has flipped.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.elvalio.app.R;
import com.elvalio.kit.profile.Profile;

public class WorkoutControls extends RelativeLayout {
    // ------------------------- private member variables
    private SeekBar slideToPause;
    private Button startButton;
    private Button cancelButton;
    private ImageView liveTrackingButton;
    private ImageView gearButton;

    /**
     * Daylight setting last applied by refreshViews; refreshDaylightModeIfChanged compares the
     * profile against it to skip redundant redraws.
     */
    private boolean daylightModeEnabled;

    private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Down and move dim the view to 40% opacity, and any other action, such as up or
            // cancel, restores full opacity. Returning false leaves the event unconsumed, so the
            // view's own click handling still runs.
            int action = motionEvent.getAction();
            if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                view.setAlpha(0.4f);
            else
                view.setAlpha(1.0f);
            return false;
        }
    };

    // ------------------------- constructor

    public WorkoutControls(Context context, AttributeSet attrs){
        super(context, attrs);

        // Inflating with this as root attaches the layout's children here, so the findViewById
        // calls below only work after this line.
        View.inflate(context, R.layout.workout_controls, this);

        startButton = (Button)findViewById(R.id.workout_controls_start_button);
        startButton.setOnTouchListener(darkenOnTouchListener);

        cancelButton = (Button)findViewById(R.id.workout_controls_cancel_button);
        cancelButton.setOnTouchListener(darkenOnTouchListener);

        liveTrackingButton = (ImageView) findViewById(R.id.workout_controls_live_tracking_button);
        liveTrackingButton.setOnTouchListener(darkenOnTouchListener);
        // This background is replaced straight away by refreshViews at the end of the constructor,
        // which picks the light or dark variant; the same applies to the gear icon.
        liveTrackingButton.setBackgroundResource(R.drawable.livetracking_animation);

        gearButton = (ImageView) findViewById(R.id.workout_controls_gear_button);
        gearButton.setOnTouchListener(darkenOnTouchListener);
        gearButton.setBackgroundResource(R.drawable.gear_icon);

        slideToPause = (SeekBar)findViewById(R.id.workout_controls_slide_to_pause);

        // Applies the current daylight theme before the view is first shown, and also fills the
        // cached flag.
        refreshViews();
    }

    // ------------------------- getters

    public Button getStartButton(){
        return startButton;
    }

    public Button getCancelButton(){
        return cancelButton;
    }

    public SeekBar getSlideToPause(){
        return slideToPause;
    }

    public ImageView getLiveTrackingButton(){
        return liveTrackingButton;
    }

    // ------------------------- public methods

    public void setStartOnClickListener(View.OnClickListener listener){
        startButton.setOnClickListener(listener);
    }

    public void setCancelOnClickListener(View.OnClickListener listener){
        cancelButton.setOnClickListener(listener);
    }

    public void setLiveTrackingOnClickListener(View.OnClickListener listener){
        liveTrackingButton.setOnClickListener(listener);
    }

    public void setGearOnClickListener(View.OnClickListener listener){
        gearButton.setOnClickListener(listener);
    }

    public void refreshViews(){

        // Caching the flag here keeps refreshDaylightModeIfChanged in step with what is actually
        // drawn.
        daylightModeEnabled = Profile.getInstance(getContext()).isDaylightEnabled();

        int colorWhite = ContextCompat.getColor(getContext(), R.color.elvalio_white);
        int colorBlack = ContextCompat.getColor(getContext(), R.color.elvalio_black);

        setBackgroundColor(daylightModeEnabled ? colorWhite : colorBlack);

        int slideToPauseAnimationId = daylightModeEnabled
                ? R.drawable.workout_controls_slide_to_pause_guide_animation
                : R.drawable.workout_controls_slide_to_pause_guide_animation_dark;
        slideToPause.setBackgroundResource(slideToPauseAnimationId);
        // Starting is posted to the view's queue so it runs after the background swap has taken
        // effect; the cast requires each chosen drawable to be an AnimationDrawable, and the
        // live-tracking block below follows the same pattern.
        slideToPause.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) slideToPause.getBackground();
                animation.start();
            }
        });

        int liveTrackingAnimationId = daylightModeEnabled
                ? R.drawable.livetracking_animation
                : R.drawable.livetracking_animation_dark;
        liveTrackingButton.setBackgroundResource(liveTrackingAnimationId);
        liveTrackingButton.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) liveTrackingButton.getBackground();
                animation.start();
            }
        });

        // The gear drawables are not treated as animations, so no start is posted for them.
        gearButton.setBackgroundResource(daylightModeEnabled
                ? R.drawable.gear_icon
                : R.drawable.gear_icon_dark);
    }

    /**
     * For example, a cached true with the profile now false triggers a full refreshViews, while an
     * unchanged value does nothing, so running animations are not restarted.
     */
    public void refreshDaylightModeIfChanged(){
        boolean daylightMode = Profile.getInstance(getContext()).isDaylightEnabled();
        if(daylightModeEnabled != daylightMode){
            refreshViews();
        }
    }
}
