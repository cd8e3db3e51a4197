/*
 * Draws a popup background as one closed path: a rounded rectangle with a triangular tip on its
 * bottom or top edge. The tip side comes from tipPosition and its horizontal place from tipOffset;
 * onRotationChanged updates both and redraws. getPadding reserves the tip's height on that same
 * side, so content stays inside the body. Each draw rebuilds the path from the current bounds.
 */
package com.weltazo.wflibrary.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.weltazo.sdk.R;

/**
 * Popup background with rounded corners and a tip pointing at an anchor, drawn without shadow.
 */
public final class PopupTipDrawable extends Drawable implements MapRotationListener {

    private final RectF cornerRect;

    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint outlinePaint;
    private final Path path = new Path();

    /**
     * The tip sizes and corner radius come from dimension resources in pixels and do not change
     * after construction.
     */
    private final int tipHeight;
    private final int tipWidth;
    private final float cornerRadius;

    /**
     * 0 puts the tip on the bottom edge pointing down; any other value puts it on the top edge
     * pointing up.
     */
    private int tipPosition;

    /**
     * x of the tip's apex, measured from the left edge of the bounds.
     */
    private int tipOffset;

    public PopupTipDrawable(Context context, int tipPosition) {
        this.tipPosition = tipPosition;

        Resources res = context.getResources();
        cornerRadius = res.getDimensionPixelSize(R.dimen.wf_corners);
        tipHeight = res.getDimensionPixelSize(R.dimen.wf_eyeshot_popup_tip_height);
        tipWidth = res.getDimensionPixelSize(R.dimen.wf_eyeshot_popup_tip_width);

        int fillColor = ContextCompat.getColor(context, R.color.wf_map_button_bg_normal);
        int strokeColor = ContextCompat.getColor(context, R.color.wf_btn_map_divider);
        float strokeWidth = res.getDimensionPixelSize(R.dimen.wf_divider_bold);

        // One 2r by 2r rectangle is moved to each corner in turn in draw, so no rectangle is
        // allocated per frame.
        cornerRect = new RectF(0, 0, cornerRadius * 2, cornerRadius * 2);

        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Copies the stroke paint's color and style but with width 0, a hairline; alpha and color
        // filter are kept in step with the other paints.
        outlinePaint = new Paint(strokePaint);
        outlinePaint.setStrokeWidth(0);
    }

    @Override
    public final void onRotationChanged(int rotation, int anchorY) {
        tipPosition = rotation;
        // The floor keeps the tip's left base clear of the left corner arc: with cornerRadius 8
        // and tipWidth 10, an anchorY of 5 becomes 18, so the base starts at x 8, where the arc
        // ends.
        tipOffset = Math.max(anchorY, (int) (cornerRadius + tipWidth));
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect dst = getBounds();

        int w = dst.width();
        int h = dst.height();

        // The path is reused and rebuilt on every draw from the current bounds.
        path.reset();

        // position 0: tip below the content, pointing down; otherwise above, pointing up
        if (tipPosition == 0) {
            // Body spans y 0 to h - tipHeight; the path starts at the lower left, runs along the
            // bottom out to the tip apex at y h, then goes round the right, top and left edges.
            path.moveTo(0, h - tipHeight - cornerRadius);
            cornerRect.offsetTo(0, h - tipHeight - cornerRadius * 2);
            // Path.arcTo with forceMoveTo false joins the current point to the arc's start with a
            // straight line, so the straight edges between corners need no explicit lineTo.
            path.arcTo(cornerRect, 180f, -90f);
            path.lineTo(tipOffset - tipWidth, h - tipHeight);
            path.lineTo(tipOffset, h);
            path.lineTo(tipOffset + tipWidth, h - tipHeight);
            path.lineTo(w - cornerRadius, h - tipHeight);
            cornerRect.offsetTo(w - cornerRadius * 2, h - tipHeight - cornerRadius * 2);
            path.arcTo(cornerRect, 90f, -90f);
            path.lineTo(w, cornerRadius);
            cornerRect.offsetTo(w - cornerRadius * 2, 0);
            path.arcTo(cornerRect, 0f, -90f);
            path.lineTo(cornerRadius, 0);
            cornerRect.offsetTo(0, 0);
            path.arcTo(cornerRect, 270f, -90f);
            path.lineTo(0, h - tipHeight - cornerRadius);
        } else {
            // Body spans y tipHeight to h; the tip rises from the top edge to y 0 between the
            // right and left top corners.
            path.moveTo(0, h - cornerRadius);
            cornerRect.offsetTo(0, h - cornerRadius * 2);
            path.arcTo(cornerRect, 180f, -90f);
            path.lineTo(tipOffset - tipWidth, h);
            cornerRect.offsetTo(w - cornerRadius * 2, h - cornerRadius * 2);
            path.arcTo(cornerRect, 90f, -90f);
            path.lineTo(w, tipHeight + cornerRadius);
            cornerRect.offsetTo(w - cornerRadius * 2, tipHeight);
            path.arcTo(cornerRect, 0f, -90f);
            path.lineTo(tipOffset + tipWidth, tipHeight);
            path.lineTo(tipOffset, 0);
            path.lineTo(tipOffset - tipWidth, tipHeight);
            path.lineTo(cornerRadius, tipHeight);
            cornerRect.offsetTo(0, tipHeight);
            path.arcTo(cornerRect, 270f, -90f);
            path.lineTo(0, h - cornerRadius);
        }

        // The stroke is drawn after the fill so the border sits on top of the fill's edge.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public final void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        outlinePaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        strokePaint.setColorFilter(cf);
        fillPaint.setColorFilter(cf);
        outlinePaint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        // Only the stroke paint's alpha is checked; setAlpha sets all paints alike, so it stands
        // for the whole drawable.
        return strokePaint.getAlpha() == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean getPadding(@NonNull Rect padding) {
        // The padding matches the side where draw places the tip, and returning true tells the
        // view to apply it.
        if (tipPosition == 0) {
            padding.set(0, 0, 0, tipHeight);
        } else {
            padding.set(0, tipHeight, 0, 0);
        }

        return true;
    }
}
