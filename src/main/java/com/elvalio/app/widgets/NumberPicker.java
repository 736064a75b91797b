/*
 * Provides a bounded integer field with increment and decrement buttons that wrap around at the
 * ends of the range, optional zero padding, and press-and-hold repetition. The number lives in the
 * value field, and every change goes through setValueTextWithValue to update the text field. A
 * long press sets a direction flag and posts a RepetetiveUpdater, which steps once and reposts
 * itself every REPEAT_DELAY milliseconds. A touch listener clears the flag on release or cancel,
 * which ends the chain. Both constructors must find the views before initValueEditText and
 * initOnClickListeners run, since both use them.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;

import java.util.Locale;

public class NumberPicker extends LinearLayout {
    /**
     * Milliseconds between repeated steps while a button is held, about twenty steps a second.
     */
    private final long REPEAT_DELAY = 50;

    private Button increment;
    private Button decrement;
    private TextView unitsText;
    private EditText valueText;

    private int minimum = 0;
    /**
     * With the defaults the range is 0 to 99, and each constructor resets the value to 0 through
     * initValueEditText.
     */
    private int maximum = 99;
    private int value = 0;
    /**
     * Set only by the second constructor or the setter, so the XML constructor leaves padding off.
     */
    private boolean shouldPadWithZero;

    /**
     * Created in the constructor, so repeat steps run on the looper of the thread that built the
     * view.
     */
    private Handler repeatUpdateHandler;
    private boolean autoIncrement;
    private boolean autoDecrement;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        repeatUpdateHandler = new Handler();
        autoIncrement = false;
        autoDecrement = false;

        View.inflate(context, R.layout.number_picker, this);
        increment =  (Button)   findViewById(R.id.inc_button);
        decrement =  (Button)   findViewById(R.id.dec_button);
        unitsText = (TextView) findViewById(R.id.units_text);
        valueText =  (EditText) findViewById(R.id.value_text);

        initValueEditText();
        initOnClickListeners();
    }

    public NumberPicker(Context context, boolean shouldPadWithZero) {
        super(context);
        repeatUpdateHandler = new Handler();
        autoIncrement = false;
        autoDecrement = false;

        View.inflate(context, R.layout.number_picker, this);
        increment =  (Button)   findViewById(R.id.inc_button);
        decrement =  (Button)   findViewById(R.id.dec_button);
        unitsText = (TextView) findViewById(R.id.units_text);
        valueText =  (EditText) findViewById(R.id.value_text);
        this.shouldPadWithZero = shouldPadWithZero;

        initValueEditText();
        initOnClickListeners();
    }

    private void initValueEditText() {
        value = 0;
        setValueTextWithValue(value);
        valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void initOnClickListeners() {
        increment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increment();
            }
        });

        increment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoIncrement = true;
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                // Returning false leaves the long press unconsumed, so releasing the button also
                // delivers a click and one more step.
                return false;
            }
        });

        increment.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // Clearing the flag stops the chain at the updater's next run; returning false
                // lets the button handle the touch normally.
                if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement ){
                    autoIncrement = false;
                }
                return false;
            }
        });

        decrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decrement();
            }
        });

        decrement.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                autoDecrement = true;
                repeatUpdateHandler.post( new RepetetiveUpdater() );
                return false;
            }
        });

        decrement.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && autoDecrement ){
                    autoDecrement = false;
                }
                return false;
            }
        });
    }

    /**
     * Wraps at the top: with range 0 to 99, 99 becomes 0. A value above maximum, possible after
     * setRange narrows the range, matches neither branch and stays as it is.
     */
    public void increment() {
        if (value < maximum)
            value++;
        else if (value == maximum)
            value = minimum;
        setValueTextWithValue(value);
    }

    /**
     * Wraps at the bottom: with range 0 to 99, 0 becomes 99.
     */
    public void decrement() {
        if (value > minimum)
            value--;
        else if (value == minimum)
            value = maximum;
        setValueTextWithValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamps only above: with maximum 59, setValue(75) stores 59. Negative input is ignored, and
     * values between 0 and minimum are accepted.
     */
    public void setValue(int newValue) {
        if (newValue > maximum)
            newValue = maximum;

        if (newValue >= 0) {
            value = newValue;
            setValueTextWithValue(value);
        }
    }

    public void setValueTextWithValue(int newValue){
        // Example: 7 shows as 07 when padding is on. Locale.US fixes the digit format regardless
        // of the device locale.
        if (shouldPadWithZero && newValue < 10){
            valueText.setText(String.format(Locale.US, "0%d", newValue));
        } else {
            valueText.setText(Integer.toString(newValue));
        }
    }

    /**
     * Changes neither the current value nor the text shown.
     */
    public void setRange(int min, int max) {
        minimum = min;
        maximum = max;
    }

    public void setMaxInputLength(int maxLength){
        InputFilter[] FilterArray = new InputFilter[1];
        // Replaces any filters already on the field with this one length limit.
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        valueText.setFilters(FilterArray);
    }

    public void setUnitsText(String unitsString) {
        unitsText.setText(unitsString);
    }

    /**
     * Each run makes one step and schedules a new instance. The chain stops once both flags are
     * false, and autoIncrement is checked first if both are set.
     */
    class RepetetiveUpdater implements Runnable {
        @Override
        public void run() {
            if( autoIncrement ){
                increment();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            } else if( autoDecrement ){
                decrement();
                repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
            }
        }
    }

    public boolean getShouldPadWithZero() {
        return shouldPadWithZero;
    }

    /**
     * The text shown is not redrawn here; the new setting applies at the next value update.
     */
    public void setShouldPadWithZero(boolean shouldPadWithZero) {
        this.shouldPadWithZero = shouldPadWithZero;
    }
}
