/*
 * Shows five toggle buttons as a fill-up rating, where choosing a button checks it and every
 * button before it. setup runs after inflation in both constructors, collects the buttons in order
 * and attaches click listeners that redraw the whole row. setRating checks the first rating
 * buttons, and getRating reports the highest checked position, which equals the count when the
 * checks run from the left.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;

public class NotesRatingSelector extends LinearLayout {
    private ToggleButton[] buttonArray = new ToggleButton[5];

    public NotesRatingSelector(Context context) {
        super(context);
        View.inflate(context, R.layout.notes_rating_layout, this);
        setup();
    }

    public NotesRatingSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.notes_rating_layout, this);
        setup();
    }

    /**
     * Click listeners are used here, not check listeners, so the setChecked calls below do not
     * trigger further redraws.
     */
    void setup() {
        buttonArray[0] = (ToggleButton)this.findViewById(R.id.notes_rating_selector_one);
        buttonArray[1] = (ToggleButton)this.findViewById(R.id.notes_rating_selector_two);
        buttonArray[2] = (ToggleButton)this.findViewById(R.id.notes_rating_selector_three);
        buttonArray[3] = (ToggleButton)this.findViewById(R.id.notes_rating_selector_four);
        buttonArray[4] = (ToggleButton)this.findViewById(R.id.notes_rating_selector_five);

        // Checks the clicked button and every button before it, unchecks the rest.
        for (int i=0; i<buttonArray.length; i++){
            buttonArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean finished = false;
                    CompoundButton button = (CompoundButton)v;
                    // The button's own click toggle may have just unchecked it; this puts it back
                    // so that clicking the current top rating keeps it.
                    button.setChecked(true);

                    for (int i=0; i<buttonArray.length; i++){
                        if (button.equals(buttonArray[i])){
                            buttonArray[i].setChecked(true);
                            finished = true;
                        } else {
                            // finished is false until the clicked button is reached, so earlier
                            // buttons get true and later ones false; clicking the third gives
                            // checked, checked, checked, unchecked, unchecked.
                            buttonArray[i].setChecked(!finished);
                        }

                    }
                }
            });
        }
    }

    /**
     * Checks indices 0 to rating - 1 and leaves the higher ones as they are; rating 3 checks the
     * first three, 0 checks none, and 5 or more, or any negative value, checks all five.
     */
    public void setRating(int rating){
        for (int i=0; i<buttonArray.length; i++){
            if(i==rating){
                break;
            }
            buttonArray[i].setChecked(true);
        }
    }

    /**
     * With the first four buttons checked this returns 4; with none checked it returns 0.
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
