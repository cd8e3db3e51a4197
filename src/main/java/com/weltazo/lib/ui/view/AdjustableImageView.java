/*
 * Sizes an image by its drawable's aspect ratio when adjustViewBounds is on, a drawable is present
 * and only one dimension is fixed exactly by its measure spec. Outside a scrolling ancestor the
 * computed side is capped at its spec size; in every other case ImageView measures itself
 * normally.
 */
package com.weltazo.lib.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    /**
     * Mirrors the value given to setAdjustViewBounds so onMeasure can test it.
     */
    boolean mAdjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyle) {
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
            // Names are crossed: wSize and wMode hold the height spec's size and mode, hSize and
            // hMode the width spec's, so the first branch is the exact-height case.
            int wSize = MeasureSpec.getSize(heightMeasureSpec);
            int hSize = MeasureSpec.getSize(widthMeasureSpec);
            int wMode = MeasureSpec.getMode(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(widthMeasureSpec);

            // Example: height exactly 120 and a 300x100 drawable give width 360; with a width spec
            // size of 200 and no scrolling ancestor the view measures 200x120.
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
                    // Example: width exactly 200 and a 300x100 drawable give height 66 by integer
                    // division, capped by the height spec size.
                    setMeasuredDimension(Math.min(hSize, hSize), Math.min(height, wSize));
                }
            } else {
                // Reached when both specs or neither spec is EXACTLY.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Walks up through ViewGroup parents and returns true at the first one that delays child
     * pressed state; on API levels below 14 it always returns true.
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
