/*
 * Keeps one-line text within its width by measuring it after each layout and stepping the size
 * down one pixel at a time from the largest size set on the view, stopping at about 8 sp.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single line TextView that shrinks its text until it fits the width it is given.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from the layout attributes becomes the upper bound that fitting starts from.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Explicit size changes move that bound; fitText calls super directly so its own shrinking
        // does not.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    private void fitText(int width) {
        if (width <= 0 || getText().length() == 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Each pass starts again from the bound, so text can grow back after it gets shorter; e.g.
        // with a bound of 40 px and text that fits at 34 px, six steps are taken.
        while (size > minSize && paint.measureText(getText().toString()) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // When the fitted size already matches, the view is left untouched.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
