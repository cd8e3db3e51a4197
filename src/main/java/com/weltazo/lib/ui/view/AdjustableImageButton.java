/*
 * Measures one side from the other using the drawable's aspect ratio when adjustViewBounds is on,
 * a drawable is set and exactly one measure spec is EXACTLY. The derived side is clamped to its
 * spec size unless an ancestor scrolls, where it is used as computed; every other case falls back
 * to ImageButton's own measuring.
 */
package com.weltazo.lib.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

public class AdjustableImageButton extends ImageButton {

    /**
     * Copy of the flag passed to setAdjustViewBounds, read by onMeasure.
     */
    boolean mAdjustViewBounds;

    public AdjustableImageButton(Context context) {
        super(context);
    }

    public AdjustableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        this.mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (mAdjustViewBounds) {
            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();
            // The w-named values come from the height spec and the h-named ones from the width
            // spec, so the first branch below handles an exact height.
            int wSize = MeasureSpec.getSize(heightMeasureSpec);
            int hSize = MeasureSpec.getSize(widthMeasureSpec);
            int wMode = MeasureSpec.getMode(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(widthMeasureSpec);

            // Example: exact height 100 and a 200x50 drawable give width 400; outside a scrolling
            // parent with a width spec size of 300 the result is 300x100, and Math.min(wSize,
            // wSize) is just wSize.
            if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
                // Height is exact: derive the width from the drawable's aspect ratio
                int width = wSize * drawableWidth / drawableHeight;

                if (this.inScrollingContainer()) {
                    setMeasuredDimension(width, wSize);
                } else {
                    setMeasuredDimension(Math.min(width, hSize), Math.min(wSize, wSize));
                }
            } else if (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY) {
                // Width is exact: derive the height from the drawable's aspect ratio
                int height = hSize * drawableHeight / drawableWidth;

                if (this.inScrollingContainer()) {
                    setMeasuredDimension(hSize, height);
                } else {
                    // Example: exact width 300 and a 200x50 drawable give height 75, kept unless
                    // the height spec size is smaller.
                    setMeasuredDimension(Math.min(hSize, hSize), Math.min(height, wSize));
                }
            } else {
                // Both sides exact or neither exact: no ratio is applied.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * An ancestor counts as scrolling when it reports shouldDelayChildPressedState; below API 14
     * the walk is skipped and true is returned.
     */
    private boolean inScrollingContainer() {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            ViewParent p = getParent();
            while (p != null && p instanceof ViewGroup) {
                if (((ViewGroup) p).shouldDelayChildPressedState()) {
                    return true;
                }
                p = p.getParent();
            }
            return false;
        } else {
            return true;
        }
    }
}
