/*
 * Inflates a layout of five toggle buttons and makes them act as one single-choice group, read and
 * written as a 1-based number. Both constructors inflate first and then call setup, which gathers
 * the buttons in order and gives each a listener that unchecks the others once it becomes checked.
 * setRating checks one button and lets that listener clear the rest. getRating scans for a checked
 * button and returns its position plus one, or zero if none is checked.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;

public class NotesIntensitySelector extends LinearLayout {

    /**
     * Position i in this array stands for value i + 1 in setRating and getRating.
     */
    private ToggleButton[] buttonArray = new ToggleButton[5];

    public NotesIntensitySelector(Context context) {
        super(context);
        // setup finds the buttons among the children added here, so inflation must come first.
        View.inflate(context, R.layout.notes_intensity_layout, this);
        setup();
    }

    public NotesIntensitySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.notes_intensity_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton)this.findViewById(R.id.notes_intensity_selector_one);
        buttonArray[1] = (ToggleButton)this.findViewById(R.id.notes_intensity_selector_two);
        buttonArray[2] = (ToggleButton)this.findViewById(R.id.notes_intensity_selector_three);
        buttonArray[3] = (ToggleButton)this.findViewById(R.id.notes_intensity_selector_four);
        buttonArray[4] = (ToggleButton)this.findViewById(R.id.notes_intensity_selector_five);

        // Only one button may be checked at a time; checking one unchecks the others.
        for (int i=0; i<buttonArray.length; i++) {
            buttonArray[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton button, boolean isChecked) {
                    // The unchecks made below re-enter this listener with isChecked false, which
                    // does nothing, so the sweep goes only one level deep.
                    if (isChecked){
                        for(int i=0; i<buttonArray.length; i++){
                            if (!button.equals(buttonArray[i])){
                                buttonArray[i].setChecked(false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Example: rating 3 checks index 2, and its listener clears the rest. A rating of 0 or above 5
     * matches no index and leaves the current choice unchanged.
     */
    public void setRating(int rating){
        for (int i=0; i<buttonArray.length; i++){
            if (i == (rating-1)){
                buttonArray[i].setChecked(true);
            }
        }
    }

    /**
     * Later matches overwrite earlier ones, so the highest checked position wins; with index 1
     * checked this returns 2.
     */
    public int getRating(){
        int rating = 0;

        for (int i=0; i<buttonArray.length; i++){
            if (buttonArray[i].isChecked()){
                rating = i+1;
            }
        }

        return rating;
    }

}
