/*
 * Draws one indoor route segment as arrow shapes that march along its path, with bitmap markers at
 * the start and end chosen by point type, and sends taps to a PathListener. The constructor picks
 * the markers and measures the path. Each draw scales a shared arrow outline by the reciprocal of
 * the map scale read from matrixValues and moves a shared dash offset forward by the elapsed time.
 * handleTap tests the markers first and then points sampled along the path. matrixValues is only
 * read here, under a lock on the array itself.
 */
package com.weltazo.wflibrary.directions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathDashPathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.BitmapOverlay;
import com.weltazo.wflibrary.map.Overlay;

/**
 * Path overlay that draws an indoor segment as animated arrows, with markers at its ends.
 */
public class AnimatedPathOverlay implements Overlay {

  /**
   * Arrow outline in unscaled units: tip at the origin, 24 long and 16 high, with a notch at x=16.
   */
  private static final android.graphics.Path arrowPath;
  /**
   * Shared by every instance, and every constructor sets its color, so all overlays draw with one
   * paint.
   */
  private static final Paint paint;
  private static final CornerPathEffect cornerEffect;

  /**
   * Static animation clock: each draw, from any instance, advances dashOffset by the time since
   * the last draw of any instance.
   */
  private static long lastFrameTime;
  private static float dashOffset;

  static {
    arrowPath = new android.graphics.Path();
    arrowPath.moveTo(0, 0);
    arrowPath.lineTo(8, -8);
    arrowPath.lineTo(24, -8);
    arrowPath.lineTo(16, 0);
    arrowPath.lineTo(24, 8);
    arrowPath.lineTo(8, 8);

    // Rounds the path's corners with radius 20; draw applies it before dashing.
    cornerEffect = new CornerPathEffect(20);

    paint = new Paint();

    lastFrameTime = SystemClock.uptimeMillis();
    dashOffset = 0;
  }

  private final android.graphics.Path path;
  private final PathMeasure measure;
  private final IndoorSegment segment;
  private final RectF bounds = new RectF();
  private final Rect boundsRect = new Rect();
  // Reusable scratch objects.
  private final Matrix matrix = new Matrix();
  private final android.graphics.Path scaledPath = new android.graphics.Path();
  /**
   * Types not matched in the constructor's switches keep this placeholder, so handleTap can call
   * hitTest without a null check.
   */
  public BitmapOverlay startMarker = BitmapOverlay.NO_BITMAP;
  public BitmapOverlay endMarker = BitmapOverlay.NO_BITMAP;
  /**
   * Map transform values, used to scale the arrows and to hit-test the markers.
   */
  public final float[] matrixValues = new float[9];
  private PathListener listener = null;

  public AnimatedPathOverlay(Context context, GraphicsPath path, IndoorSegment segment) {
    paint.setColor(ContextCompat.getColor(context, SdkResources.color.wf_path));
    this.segment = segment;
    // Every transition type shares the dark portal icon, an outdoor portal uses the light one, and
    // START_ICON has its own icon.
    switch (this.segment.getStartPointType()) {
      case BUILDING_PORTAL:
      case ESCALATOR:
      case STAIRS:
      case ELEVATOR:
      case RAMP:
        this.startMarker = new BitmapOverlay(context, SdkResources.drawable.ic_portal_dark_shadow);
        this.startMarker.setPosition(this.segment.getStartPoint().getPoint());
        break;
      case OUTDOOR_PORTAL:
        this.startMarker = new BitmapOverlay(context, SdkResources.drawable.ic_portal_light_shadow);
        this.startMarker.setPosition(this.segment.getStartPoint().getPoint());
        break;
      case START_ICON:
        this.startMarker = new BitmapOverlay(context, SdkResources.drawable.wf_path_start_point);
        this.startMarker.setPosition(this.segment.getStartPoint().getPoint());
        break;
    }
    switch (this.segment.getEndPointType()) {
      case BUILDING_PORTAL:
      case ESCALATOR:
      case STAIRS:
      case ELEVATOR:
      case RAMP:
        this.endMarker = new BitmapOverlay(context, SdkResources.drawable.ic_portal_dark_shadow);
        this.endMarker.setPosition(this.segment.getEndPoint().getPoint());
        break;
      case OUTDOOR_PORTAL:
        this.endMarker = new BitmapOverlay(context, SdkResources.drawable.ic_portal_light_shadow);
        this.endMarker.setPosition(this.segment.getEndPoint().getPoint());
        break;
      case END_ICON:
        this.endMarker = new BitmapOverlay(context, SdkResources.drawable.ic_marker_path_end);
        this.endMarker.setPosition(this.segment.getEndPoint().getPoint());
        break;
      // At the end, a WAYPOINT reuses the start-point icon.
      case WAYPOINT:
        this.endMarker = new BitmapOverlay(context, SdkResources.drawable.wf_path_start_point);
        this.endMarker.setPosition(this.segment.getEndPoint().getPoint());
        break;
    }
    this.path = path;
    // Measured as an open path, not forced closed; handleTap samples positions from this measure.
    this.measure = new PathMeasure(path, false);
    // Starts as an unscaled copy of the arrow; draw overwrites it every frame.
    this.scaledPath.set(arrowPath);
  }

  @Override
  public final Rect getBounds() {
    // Recomputed on each call into one reused Rect, so a caller that keeps the bounds must copy
    // them.
    this.path.computeBounds(this.bounds, false);
    this.bounds.round(this.boundsRect);
    return this.boundsRect;
  }

  @Override
  @SuppressLint("DrawAllocation")
  public final void draw(Canvas canvas) {
    final long uptimeMillis = android.os.SystemClock.uptimeMillis();
    final long dt = uptimeMillis - lastFrameTime;
    final float scale;
    synchronized (this.matrixValues) {
      // Scale is the reciprocal of the map scale, so arrows keep one on-screen size: a map scale
      // of 2 gives 0.5, halving the outline in path units.
      scale = 1 / MatrixUtils.getScale(this.matrixValues);
      matrix.reset();
      matrix.postScale(scale, scale);
      arrowPath.transform(matrix, this.scaledPath);
    }
    // Spacing between arrow stamps, 36 units times scale, e.g. 18 at scale 0.5.
    float arrowWidth = 18 * scale * 2;
    float stdAdvanceRate = 0.06f;
    // Advances 0.06 units per millisecond times scale: a 16 ms frame at scale 1 moves 0.96.
    dashOffset += dt * stdAdvanceRate * scale;
    // A new effect is built each frame because the dash phase is fixed when the effect is built.
    PathDashPathEffect dashEffect = new PathDashPathEffect(this.scaledPath, arrowWidth, dashOffset,
        PathDashPathEffect.Style.ROTATE);
    // The outer dash effect is applied after the inner corner effect, so arrows follow the rounded
    // path.
    ComposePathEffect effect = new ComposePathEffect(dashEffect, cornerEffect);
    paint.setPathEffect(effect);

    lastFrameTime = uptimeMillis;
    canvas.drawPath(this.path, paint);
  }

  /**
   * Only one marker is checked per tap, start first. A portal type hands the listener the point
   * before or after the segment. An outdoor portal calls onOutdoorPortal. A WAYPOINT start or
   * END_ICON end returns true only if its cell has facilities. A WAYPOINT end returns true without
   * a callback. Any other case falls through to the path test.
   */
  public final boolean handleTap(Point point, PathListener listener) {
    boolean result = false;
    synchronized (this.matrixValues) {
      if (this.startMarker.hitTest(point, this.matrixValues)) {
        IndoorPoint previousPoint;
        switch (this.segment.getStartPointType()) {
          case BUILDING_PORTAL:
          case ESCALATOR:
          case STAIRS:
          case ELEVATOR:
          case RAMP:
            previousPoint = ((IndoorPoint) this.segment.getPreviousPoint());
            listener.onPortalSelected(this.segment, previousPoint);
            return true;
          case OUTDOOR_PORTAL:
            listener.onOutdoorPortal();
            return true;
          case WAYPOINT:
            if (Database.hasFacilitiesAtCell(this.segment.getStartPoint().getCell().getCellId())) {
              return true;
            }
            break;
        }
      } else if (this.endMarker.hitTest(point, this.matrixValues)) {
        IndoorPoint nextPoint;
        switch (this.segment.getEndPointType()) {
          case BUILDING_PORTAL:
          case ESCALATOR:
          case STAIRS:
          case ELEVATOR:
          case RAMP:
            nextPoint = ((IndoorPoint) this.segment.getNextPoint());
            listener.onPortalSelected(this.segment, nextPoint);
            return true;
          case OUTDOOR_PORTAL:
            listener.onOutdoorPortal();
            return true;
          case END_ICON:
            if (Database.hasFacilitiesAtCell(this.segment.getEndPoint().getCell().getCellId())) {
              return true;
            }
            break;
          case WAYPOINT:
            this.segment.getEndPoint().getCell();
            return true;
        }
      }
    }
    // Samples floor(len / 40) evenly spaced points. A tap within 20 on both axes of a sample is a
    // hit. For len 100 the samples fall at 0 and 50. A path under 40 long has no samples and never
    // hits.
    float len = this.measure.getLength();
    int stepCount = (int) (len / 40);
    float[] pos = new float[2];
    for (int i = 0; i < stepCount; i++) {
      if (this.measure.getPosTan(i * len / stepCount, pos, null)
          && Math.abs(pos[0] - point.x) < 20 && Math.abs(pos[1] - point.y) < 20) {
        result = true;
        break;
      }
    }
    // On a path hit, the listener's answer becomes the result.
    if (result) {
      result = listener.onSegmentTap(this.segment);
    }
    return result;
  }

}
