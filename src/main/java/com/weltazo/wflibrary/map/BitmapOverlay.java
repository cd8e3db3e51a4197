/*
 * Wraps a bitmap drawable as a map overlay. It draws at the drawable's bounds, can be centered on
 * a point, and answers taps with a hit-box shrunk by the view scale. A null drawable, as in
 * NO_BITMAP, makes drawing a no-op, hit tests false and bounds empty.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import com.weltazo.sdk.utils.MatrixUtils;

public class BitmapOverlay implements Overlay {

    public static final BitmapOverlay NO_BITMAP = new BitmapOverlay(null);

    /**
     * Set once setPosition places the drawable; hitTest then centers the hit-box vertically
     * instead of anchoring it to the bottom edge.
     */
    private boolean anchorTop = false;

    public final BitmapDrawable drawable;

    private BitmapOverlay(BitmapDrawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            this.drawable.setAntiAlias(true);
            this.drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
        }
    }

    public BitmapOverlay(Context context, @DrawableRes int drawableId) {
        this((BitmapDrawable) ContextCompat.getDrawable(context, drawableId));
    }

    public final void setPosition(android.graphics.Point position) {
        if (drawable != null) {
            anchorTop = true;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Centers the intrinsic-size bounds on the point, e.g. a 40x60 bitmap at (100,100)
            // gets bounds (80,70)-(120,130).
            int left = position.x - (width / 2);
            int top = position.y - (height / 2);
            drawable.setBounds(left, top, left + width, top + height);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (drawable != null && drawable.getBitmap() != null) {
            // Prevent draw if the bitmap is recycled
            synchronized (this) {
                // Drawing a recycled bitmap throws, so recycling is rechecked under the lock just
                // before drawing.
                if (!drawable.getBitmap().isRecycled()) {
                    drawable.draw(canvas);
                }
            }
        }
    }

    public final boolean hitTest(android.graphics.Point point, float[] matrix) {
        if (drawable != null) {
            // This is the invisible hit-box.
            // Unless positioned, the hit-box is at the bottom instead of the center
            Rect rect = drawable.getBounds();
            boolean anchorTop = this.anchorTop;

            // The hit-box size, adjusted by the scale
            float scale = MatrixUtils.getScale(matrix);
            // The hit-box is the bounds divided by the scale, e.g. 40x60 bounds at scale 2 give a
            // 20x30 box centered horizontally; without setPosition its bottom sits on the bounds'
            // bottom.
            int halfWidth = (int) (rect.width() / scale);
            int halfHeight = (int) (rect.height() / scale);

            // The hit-box rectangle
            int left = rect.centerX() - (halfWidth / 2);
            int right = left + halfWidth;

            int top, bottom;
            if (anchorTop) {
                top = rect.centerY() - (halfHeight / 2);
                bottom = top + halfHeight;
            } else {
                bottom = rect.bottom;
                top = bottom - halfHeight;
            }
            Rect hitRect = new Rect(left, top, right, bottom);

            // If the click coordinate is within the hit-box
            if (hitRect.contains(point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Rect getBounds() {
        // copyBounds hands out a new Rect, so callers cannot move the drawable through the
        // returned value.
        return drawable == null ? new Rect(0, 0, 0, 0) : drawable.copyBounds();
    }
}
