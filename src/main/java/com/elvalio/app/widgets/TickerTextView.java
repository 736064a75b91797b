package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line text view whose text runs from right to left across it, over and over, once
 * startScroll() is called; short texts run as well as long ones.
 */
public class TickerTextView extends TextView {

    /**
     * Time for the text to move one pixel.
     */
    private static final int MILLIS_PER_PIXEL = 12;

    private Scroller scroller;
    private boolean scrolling;

    public TickerTextView(Context context) {
        super(context);
        init();
    }

    public TickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine();
        setHorizontallyScrolling(true);
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
    }

    /**
     * Starts the text, or restarts it from the right edge. Before the view is laid out the start
     * waits for its width.
     */
    public void startScroll() {
        scrolling = true;
        post(new Runnable() {
            @Override
            public void run() {
                runOnce();
            }
        });
    }

    /**
     * One pass: from just beyond the right edge until the text's end has left on the left.
     */
    private void runOnce() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int textWidth = (int) getPaint().measureText(getText().toString());
        int distance = width + textWidth;
        if (distance <= 0) {
            return;
        }
        scroller.startScroll(-width, 0, distance, 0, distance * MILLIS_PER_PIXEL);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrolling && scroller.isFinished()) {
            runOnce();
        }
    }
}
