/*
 * Turns seven weather toggle buttons into a single-choice group whose selection is reported as a
 * number from 1 to 7, or 0 when nothing is selected. Both constructors inflate the layout, then
 * setup collects the buttons in id order and gives each a check listener that clears the other six
 * whenever it becomes checked. That listener also logs the current rating after every state
 * change. setRating checks one button and leaves exclusivity to the listener, while getRating
 * reads the checked position back.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

public class NotesWeatherSelector extends LinearLayout {

    /**
     * Log tag for the debug output written by the check listener.
     */
    private final static String TAG = "NotesWeatherSelector";

    /**
     * Seven slots, one per weather id in setup; slot i maps to rating i + 1.
     */
    private ToggleButton[] buttonArray = new ToggleButton[7];

    public NotesWeatherSelector(Context context) {
        super(context);
        View.inflate(context, R.layout.notes_weather_layout, this);
        setup();
    }

    public NotesWeatherSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.notes_weather_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_one);
        buttonArray[1] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_two);
        buttonArray[2] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_three);
        buttonArray[3] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_four);
        buttonArray[4] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_five);
        buttonArray[5] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_six);
        buttonArray[6] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_seven);

        // Only one button may be checked at a time; checking one unchecks the others.
        for (int i=0; i<buttonArray.length; i++){
            buttonArray[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, boolean isChecked) {
                    // The unchecks below come back here with false and skip this loop, so there is
                    // no deeper recursion.
                    if (isChecked){
                        for(int i=0; i<buttonArray.length; i++){
                            if (!button.equals(buttonArray[i])){
                                buttonArray[i].setChecked(false);
                            }
                        }
                    }

                    // Logs on unchecks as well, so switching from one button to another writes one
                    // line for the old button and one for the new.
                    DebugLog.i(TAG, "getRating(): " + getRating());
                }
            });
        }

    }

    /**
     * Example: rating 7 checks index 6. A rating of 0 or above 7 changes nothing.
     */
    public void setRating(int rating) {
        for (int i=0; i<buttonArray.length; i++) {
            if (i == (rating - 1)) {
                buttonArray[i].setChecked(true);
            }
        }
    }

    /**
     * Returns the highest checked index plus one, or 0 when no button is checked.
     */
    public int getRating() {
        int rating = 0;

        for (int i=0; i<buttonArray.length; i++) {
            if (buttonArray[i].isChecked()) {
                rating = i+1;
            }
        }

        return rating;
    }

}
