package com.elvalio.app.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks text to the largest size in pixels between the minimum and maximum whose wrapped height
 * fits the view's height at its current width.
 */
public class SizeToFitTextView extends AppCompatTextView {

    /**
     * Caps the bisection loop. For the 26 to 128 range, the gap halves from 102 to under 1 after 7
     * passes, so the cap is not normally reached.
     */
    private static final int BISECTION_LOOP_WATCH_DOG = 30;

    public static final float MAX_TEXT_SIZE = 128.0f;
    public static final float MIN_TEXT_SIZE = 26.0f;

    private boolean mNeedsResize = false;
    private float mTextSize;
    private float mMaxTextSize = MAX_TEXT_SIZE;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;

    private static final String mEllipsis = "...";
    private OnTextResizeListener mTextResizeListener;

    public interface OnTextResizeListener { void onTextResize(TextView textView, float oldSize, float newSize);}

    public SizeToFitTextView(final Context context) {

        this(context, null);
    }

    public SizeToFitTextView(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public SizeToFitTextView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        // mTextSize is the size that resetTextSize restores. It is in pixels because getTextSize
        // returns pixels.
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {

        mNeedsResize = true;

        // Each text change restores mTextSize and flags a refit for the next onLayout.
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        // Only flags the refit; the fit itself runs in onLayout.
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    public void setOnResizeListener(final OnTextResizeListener listener) {

        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize(final float size) {

        super.setTextSize(size);

        // resizeText also comes through here, so mTextSize then holds the last fitted size.
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(final int unit, final float size) {

        super.setTextSize(unit, size);

        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {

        super.setLineSpacing(add, mult);

        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    public void setMaxTextSize(final float maxTextSize) {

        mMaxTextSize = maxTextSize;

        requestLayout();

        invalidate();
    }

    public float getMaxTextSize() {

        return mMaxTextSize;
    }

    public void setMinTextSize(final float minTextSize) {

        mMinTextSize = minTextSize;

        requestLayout();

        invalidate();
    }

    public float getMinTextSize() {

        return mMinTextSize;
    }

    public void setAddEllipsis(final boolean addEllipsis) {

        mAddEllipsis = addEllipsis;
    }

    public boolean getAddEllipsis() {

        return mAddEllipsis;
    }

    public void resetTextSize() {

        // A size of zero or less is ignored.
        if (mTextSize > 0) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        if (changed || mNeedsResize) {

            // Compound padding includes any drawables beside the text.
            final int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            final int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();

            resizeText(widthLimit, heightLimit);
        }

        super.onLayout(changed, left, top, right, bottom);
    }

    public void resizeText() {

        // This overload subtracts plain padding, not compound padding, unlike onLayout.
        final int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        final int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();

        resizeText(widthLimit, heightLimit);
    }

    public void resizeText(int width, int height) {

        final CharSequence text = getText();

        // Do not resize if the view does not have dimensions or there is no text or no mTextSize has been specified
        if (text == null  || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) return;

        // Get the text view's paint object
        final TextPaint textPaint = getPaint();

        // Store the current text size
        final float oldTextSize = textPaint.getTextSize();

         // Get the required text height
        float testTextSize = (mMinTextSize + mMaxTextSize) / 2;
        getTextHeight(text, textPaint, width, testTextSize);

        float high = mMaxTextSize;
        float low = mMinTextSize;

        // Bisect between min and max text size to find the largest size that fits the height
        for (int loop = 1; loop < BISECTION_LOOP_WATCH_DOG && high - low > 1.0f; loop++) {

            final float midTextSize = (high + low) / 2;

            // A size that is too tall becomes the upper bound; otherwise it becomes the lower
            // bound. low therefore moves only to sizes that fit, and the first midpoint for 26 to
            // 128 is 77.
            if (getTextHeight(text, textPaint, width, midTextSize) > height) {
                high = midTextSize;
            } else {
                low = midTextSize;
            }
        }

         // Bisection may have finished with text size too big vertically
        int textHeight = getTextHeight(text, textPaint, width, low);

        // add ellipsis if the text is still too tall at the min text size
        boolean reachMin = (low == mMinTextSize);
        if (mAddEllipsis && reachMin && textHeight > height) {
            final TextPaint tempTextPaint = new TextPaint(textPaint);
            tempTextPaint.setTextSize(low);

            final StaticLayout layout = new StaticLayout(text, tempTextPaint,
                    width, Layout.Alignment.ALIGN_NORMAL,
                    mSpacingMult, mSpacingAdd, false);

            final int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                // The line at y = height is only partly visible, so the last kept line is the one
                // before it. If height falls within line 0, the result is -1 and the text is
                // cleared.
                final int lastLine = layout.getLineForVertical(height) - 1;

                if (lastLine < 0) {
                    setText("");
                } else {
                    int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = tempTextPaint.measureText(mEllipsis);

                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        // Each pass moves end back by one character and remeasures, until the line
                        // plus the ellipsis fits the width.
                        lineWidth = tempTextPaint.measureText(text.subSequence(start, --end + 1).toString());
                    }

                    // setText calls onTextChanged, which resets the size and sets mNeedsResize.
                    // The flag is cleared again at the end of this method.
                    setText(text.subSequence(0, end) + mEllipsis);
                }
            }
        }

        // Apply the new text size and force the stored line spacing
        setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
        // Reapplies the stored spacing through the override, which takes add before mult.
        setLineSpacing(mSpacingAdd, mSpacingMult);

        // Notify the listener if registered
        if (mTextResizeListener != null) {
            // oldSize is the paint's size before this pass; newSize is the fitted size.
            mTextResizeListener.onTextResize(this, oldTextSize, low);
        }

        // Reset force resize flag
        mNeedsResize = false;
    }

    // Set the text size of the text paint object and use a static layout to render text off screen before measuring
    private int getTextHeight(CharSequence source, TextPaint textPaint, int width, float textSize) {

        // Update the text paint object
        final TextPaint textPaintCopy = new TextPaint(textPaint);
        // Measures on a copy so the view's own paint keeps its size.
        textPaintCopy.setTextSize(textSize);

        // Draw using a static layout
        final StaticLayout layout = new StaticLayout(source, textPaintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);

        // This layout includes font padding, unlike the ellipsis layout above, so the two heights
        // can differ.
        return layout.getHeight();
    }
}
