/*
 * A CardView that takes every touch event from its children, so touches are handled by the card
 * itself rather than by the views inside it.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RecyclerClickCardView extends CardView {
    public RecyclerClickCardView(Context context) {
        super(context);
    }

    public RecyclerClickCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerClickCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
