/*
 * Draws an indoor map whose frames are prepared off the UI thread. An Invalidator thread, run from
 * startInvalidator until stopInvalidator, advances the MapTransform under viewportLock (overscroll
 * decay, zoom animation, rotation). It then collects tiles, visible eyeshots, path drawables and
 * the saved view into a back list and swaps that list and the view matrix into the front. onDraw
 * runs queued DrawTasks and paints the front list, location marker, eyeshot popup and watermark.
 * Gestures reach the transform and MapController through a handler built by setController or
 * resetViewport; the worker reads controllerRef, so setController must come before
 * startInvalidator.
 */
package com.weltazo.wflibrary.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.LocationState;
import com.weltazo.sdk.SdkResources;
import com.weltazo.sdk.Weltazo;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.content.EyeshotItem;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.directions.AnimatedPathOverlay;
import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.marker.LocationMarkerOverlay;
import com.weltazo.wflibrary.marker.LocationResult;
import com.weltazo.wflibrary.tiler.TileLayer;
import com.weltazo.wflibrary.tiler.TileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class IndoorMapView extends FrameLayout {
  private static final String TAG = IndoorMapView.class.getSimpleName();
  private static final boolean DEBUG = FeatureFlags.enabled && false;

  private PointF centerPoint = DEBUG ? new PointF() : null;
  private Paint debugPaint = DEBUG ? new Paint() : null;
  /**
   * Held weakly so the view does not keep its controller alive; resetViewport, getUserCenter and
   * the invalidator loop check get() for null before use.
   */
  private WeakReference<MapController> controllerRef;

  /**
   * Current viewport transform of the map.
   */
  MapTransform viewport = new MapTransform(Integer.MAX_VALUE,
                                           Integer.MAX_VALUE, 1);
  /** Guards access to {@link #viewport} */
  private final Object viewportLock = new Object();

  /**
   * Produces frames on its own thread; its monitor guards the front item list and view matrix that
   * onDraw reads.
   */
  final Invalidator invalidator = new Invalidator();
  /**
   * DrawTasks queued from any thread and run once, on the UI thread, at the start of the next
   * onDraw that finds the invalidator ready; the list is its own lock.
   */
  private final List<DrawTask> pendingDraws = new ArrayList<>();
  private Thread invalidatorThread;
  MapGestureHandler gestureHandler;
  /**
   * Kept separately so a value set before any gesture handler exists is applied when setController
   * or resetViewport builds one.
   */
  private boolean rotationGestureEnabled = false;
  private final EyeshotPopup eyeshotPopup;
private final Drawable watermark;

  @SuppressLint("NewApi")
  private IndoorMapView(final Context context, AttributeSet attrs,
                        LocationState state) {
    super(context, attrs);

    eyeshotPopup = new EyeshotPopup(context);
    addView(eyeshotPopup,
            new LayoutParams(LayoutParams.MATCH_PARENT,
                             LayoutParams.MATCH_PARENT));

    // Venue config key mapview_background_color holds a hex color without the leading '#', e.g.
    // "336699" becomes "#336699"; a missing config or key falls back to the wf_map_bg drawable,
    // and a malformed value makes Color.parseColor throw IllegalArgumentException.
    Map<String, String> config = Database.getVenue(state.getVenueId()).getConfig();
    if (config != null) {
      String colorValue = config.get("mapview_background_color");
      if (colorValue != null) {
        Log.d(TAG, "overriding background by color #" + colorValue);
        setBackgroundColor(Color.parseColor("#" + colorValue));
      }
      else {
        setBackgroundResource(SdkResources.drawable.wf_map_bg);
      }
    }
    else {
      setBackgroundResource(SdkResources.drawable.wf_map_bg);
    }

    watermark = ContextCompat.getDrawable(context, SdkResources.drawable.wf_watermark);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_NONE, null);
    }
  }

  public IndoorMapView(Context context) {
    // Without a given state the view uses Weltazo.getActiveState(), chaining through the (Context,
    // LocationState) constructor to the private one with null attributes.
    this(context, Weltazo.getActiveState());
  }

  public IndoorMapView(Context context, AttributeSet attrs) {
    this(context, attrs, Weltazo.getActiveState());
  }

  public IndoorMapView(Context context, LocationState state) {
    this(context, null, state);
  }

@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
  super.onSizeChanged(w, h, oldw, oldh);

  // The watermark is drawn at half its intrinsic size in the bottom-left corner with an 8 dp
  // margin; e.g. a 200x80 drawable, density 2 and h = 1000 give width 100, height 40, margin 16
  // and bounds (16, 944, 116, 984).
  int width = (int) (watermark.getIntrinsicWidth() / 2f);
  int height = (int) (watermark.getIntrinsicHeight() / 2f);
  DisplayMetrics metrics = new DisplayMetrics();
  DisplayCompat.getDisplay(getContext()).getMetrics(metrics);

  int margin = (int) (8 * metrics.density);
  watermark.setBounds(margin, h-height-margin, width+margin, h-margin);

  // Re-centers on the followed user after a resize; getUserCenter returns null when not following
  // or without a location, and setCenter ignores null.
  setCenter(getUserCenter());
}

  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int measuredWidth = getMeasuredWidth();
    int measuredHeight = getMeasuredHeight();
    // MapScaleConfig is a shared singleton, so the measured size goes there for its fit-scale
    // computation and also to the current viewport; resetViewport later supplies the map size to
    // the same config.
    MapScaleConfig scaleConfig = MapScaleConfig.getInstance();
    scaleConfig.viewWidth = measuredWidth;
    scaleConfig.viewHeight = measuredHeight;
    scaleConfig.updateFitScale();
    viewport.setViewSize(measuredWidth, measuredHeight);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    return super.onSaveInstanceState();
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    super.onRestoreInstanceState(state);
  }

  final synchronized void startInvalidator() {
    if (invalidatorThread == null) {
      invalidatorThread = new Thread(invalidator, Invalidator.class.getSimpleName());
      invalidatorThread.start();
    }
  }

  final synchronized void stopInvalidator() {
    if (invalidatorThread != null) {
      // Interrupting either trips the Thread.interrupted() check or aborts the sleep, ending
      // run(); clearing the field lets a later startInvalidator create a fresh thread.
      invalidatorThread.interrupt();
      invalidatorThread = null;
    }
  }

  void setController(final MapController controller) {
    controllerRef = new WeakReference<>(controller);
    // The scroll and zoom listeners below read the viewport field on each call, while
    // flingListener and touchPointListener are bound to the MapTransform object present now.
    MapGestureHandler.Builder builder = new MapGestureHandler.Builder(getContext());
    builder.tapListener = controller;
    builder.doubleTapListener = controller;
    builder.scrollListener = new MapGestureHandler.ScrollListener() {
      @Override public void onScroll(final float distanceX, final float distanceY) {
        viewport.onScroll(distanceX, distanceY);
        controller.onScroll(distanceX, distanceY);
      }
    };
    builder.flingListener = viewport;
    builder.zoomInListener = new MapGestureHandler.ZoomInListener() {
      @Override public boolean zoomIn(float amount, float focalX, float focalY) {
        // While the map follows the user, pinch zoom pivots on the view center rather than the
        // fingers' focal point, keeping the centered position in place.
        boolean result = controller.isFollowingUser() ? viewport.zoomIn(amount,
                                                                        getWidth() / 2f,
                                                                        getHeight() / 2f)
                                                      : viewport.zoomIn(amount, focalX, focalY);
        viewport.getScale();
        controller.pollListener();
        return result;
      }

      @Override public boolean endZoomIn() {
        boolean result = viewport.endZoomIn();
        viewport.getScale();
        controller.pollRotation();
        return result;
      }
    };
    builder.rotateListener = new MapGestureHandler.RotateListener() {
      @Override public boolean rotate(float amount, float focalX, float focalY) {
        // Each rotate event lowers the stored map rotation by the gesture amount (passing false),
        // then forwards the increment and focal point to controller.rotate.
        controller.setMapRotation(controller.getMapRotation() - amount, false);
        controller.rotate(amount, focalX, focalY);
        return true;
      }

      @Override
      public boolean endRotate() {
        controller.stopRotate();
        return false;
      }
    };
    builder.touchPointListener = viewport;

    gestureHandler = builder.build();
    gestureHandler.setEnabled(rotationGestureEnabled);
    setOnTouchListener(gestureHandler);

    // Clearing first keeps the controller's zoom listener registered once even if this method runs
    // repeatedly.
    viewport.unregisterAll();
    viewport.register(controller.zoomListener);
    viewport.viewListener = controller;
  }

  /**
   * Replaces the transform with one sized for a new map; returns without changes if the controller
   * has been collected.
   */
  final void resetViewport(int mapWidth, int mapHeight) {
    MapController controller = controllerRef.get();
    if (controller == null) return;

    MapScaleConfig scaleConfig = MapScaleConfig.getInstance();
    scaleConfig.mapWidth = mapWidth;
    scaleConfig.mapHeight = mapHeight;
    scaleConfig.updateFitScale();
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The swap happens under viewportLock so the invalidator never advances a half-built
    // transform; the current view size is set here because onMeasure only updates whichever
    // transform exists when it runs.
    synchronized (viewportLock) {
      viewport = new MapTransform(mapWidth, mapHeight, metrics.density);
      viewport.setViewSize(this.getWidth(), this.getHeight());
    }

    // The handler is rebuilt because its fling and touch-point listeners point at the old
    // MapTransform object; without this they would keep feeding the discarded transform.
    MapGestureHandler.Builder builder = new MapGestureHandler.Builder(getContext());
    builder.tapListener = controller;
    builder.doubleTapListener = controller;
    builder.scrollListener = new MapGestureHandler.ScrollListener() {
      @Override public void onScroll(final float distanceX, final float distanceY) {
        viewport.onScroll(distanceX, distanceY);
        controller.onScroll(distanceX, distanceY);
      }
    };
    builder.flingListener = viewport;
    builder.zoomInListener = new MapGestureHandler.ZoomInListener() {
      @Override public boolean zoomIn(float amount, float focalX, float focalY) {
        boolean result = controller.isFollowingUser() ? viewport.zoomIn(amount,
                                                                        getWidth() / 2f,
                                                                        getHeight() / 2f)
                                                      : viewport.zoomIn(amount, focalX, focalY);
        viewport.getScale();
        controller.pollListener();
        return result;
      }

      @Override public boolean endZoomIn() {
        boolean result = viewport.endZoomIn();
        viewport.getScale();
        controller.pollRotation();
        return result;
      }
    };
    builder.rotateListener = new MapGestureHandler.RotateListener() {
      @Override public boolean rotate(float amount, float focalX, float focalY) {
        controller.setMapRotation(controller.getMapRotation() - amount, false);
        controller.rotate(amount, focalX, focalY);
        return true;
      }

      @Override
      public boolean endRotate() {
        controller.stopRotate();
        return false;
      }
    };
    builder.touchPointListener = viewport;

    gestureHandler = builder.build();
    gestureHandler.setEnabled(rotationGestureEnabled);
    setOnTouchListener(gestureHandler);

    // The zoom listener and viewListener are attached to the new transform.
    viewport.unregisterAll();
    viewport.register(controller.zoomListener);
    viewport.viewListener = controller;
  }

  public EyeshotPopup getEyeshotPopup() {
    return eyeshotPopup;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until the invalidator thread has produced at least one frame; after it
    // stops, ready is false again.
    if (!invalidator.ready) return;

    // Runs all queued tasks before drawing
    synchronized (pendingDraws) {
      for (DrawTask pendingDraw : pendingDraws) {
        pendingDraw.execute();
      }
      // Cleared under the same lock as the iteration, so a task added concurrently waits and lands
      // in the next batch instead of being lost or run twice.
      pendingDraws.clear();
    }

    MapController controller = controllerRef.get();
    LocationMarkerOverlay locationMarker = controller.locationManager;

    // Holding the invalidator's monitor keeps the worker from swapping item lists or changing
    // viewMatrix mid-draw.
    synchronized (invalidator) {
      int count = canvas.save();

      canvas.concat(invalidator.viewMatrix);

      for (Overlay item : invalidator.currentItems) {
        if (item instanceof EyeshotItem) {
          EyeshotItem eyeshotItem = (EyeshotItem) item;
          eyeshotItem.applyMatrix(invalidator.viewMatrix);
          eyeshotItem.draw(canvas);
        }
        else if (item instanceof AnimatedPathOverlay) {
          AnimatedPathOverlay pathOverlay = (AnimatedPathOverlay) item;
          synchronized (pathOverlay.matrixValues) {
            // The path overlay keeps its own copy of the matrix values, written and read under
            // that array's lock.
            invalidator.viewMatrix.getValues(pathOverlay.matrixValues);
          }
          pathOverlay.draw(canvas);

          float invScale;
          float degrees;
          synchronized (pathOverlay.matrixValues) {
            // Start and end markers are counter-scaled by the inverse map scale about their own
            // centers, so they keep a fixed on-screen size: at scale 2, invScale is 0.5 and a
            // 40-unit marker still covers 40 screen pixels. They are also rotated by the matrix's
            // rotation angle about the same centers.
            invScale = 1 / MatrixUtils.getScale(pathOverlay.matrixValues);
            degrees = MatrixUtils.getRotationDegrees(pathOverlay.matrixValues);
          }

          int state;
          Rect bounds;

          // Each marker gets its own save and restore so its rotate and scale do not carry into
          // later items.
          state = canvas.save();
          bounds = pathOverlay.startMarker.getBounds();
          canvas.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY());
          canvas.scale(invScale, invScale, bounds.exactCenterX(), bounds.exactCenterY());
          pathOverlay.startMarker.draw(canvas);
          canvas.restoreToCount(state);

          state = canvas.save();
          bounds = pathOverlay.endMarker.getBounds();
          canvas.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY());
          canvas.scale(invScale, invScale, bounds.exactCenterX(), bounds.exactCenterY());
          pathOverlay.endMarker.draw(canvas);
          canvas.restoreToCount(state);
        }
        else {
          item.draw(canvas);
        }
      }

      // This must rotate with the current position rotation
      float rotation = Weltazo.isLocalActive() ? controller.headingManager.getHeading() : 0;
      Matrix matrix = invalidator.viewMatrix;
      // Rotation and matrix values are written under the marker's matrix lock, the same array its
      // values are copied into.
      synchronized (locationMarker.matrix) {
        locationMarker.rotation = rotation;
        matrix.getValues(locationMarker.matrix);
      }
      locationMarker.draw(canvas);

      if (DEBUG) {
        centerPoint.set(getWidth() / 2, getHeight() / 2);
        viewport.onCenterChanged(centerPoint);
        debugPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerPoint.x, centerPoint.y, 15 / viewport.getScale(), debugPaint);
      }

      // Restoring here returns the canvas to screen coordinates, so the watermark below ignores
      // pan, zoom and rotation.
      canvas.restoreToCount(count);

      // Passed while still holding the invalidator lock, so the popup uses the same matrix the
      // items were drawn with.
      eyeshotPopup.setMartix(invalidator.viewMatrix);
    }

    eyeshotPopup.invalidate();
    watermark.draw(canvas);
  }

  /**
   * Callable from any thread; the task runs on the UI thread during the next onDraw that draws.
   */
  final void addPendingDraw(DrawTask item) {
    synchronized (pendingDraws) {
      pendingDraws.add(item);
    }
  }

  /**
   * Returns the current center point of the map view in the local coordinate system.
   */
  public Point getPositionOnMap() {
    return viewport.getCenterPoint();
  }

  public final void setCenter(Point newCenter) {
    if (newCenter == null) return;
    // Null is ignored; the integer point is converted to a PointF for the transform.
    viewport.setCenter(new PointF(newCenter));
  }

  /**
   * Sets whether the user can rotate the map by using gestures.
   */
  public void setRotationGestureEnabled(boolean enabled) {
    rotationGestureEnabled = enabled;
    // The handler may not exist yet; the flag is then applied when setController or resetViewport
    // builds it.
    if (gestureHandler != null) gestureHandler.setEnabled(enabled);
  }

  /**
   * Returns a copy of the current transformation matrix from the local coordinate system to the viewport system.
   */
  public Matrix getViewMatrix() {
    return new Matrix(viewport.getMatrix());
  }

  public int getZoomLevel() {
    return viewport.getZoomLevel();
  }

  /**
   * Returns the center of the map region currently visible on the display area.
   */
  public Point getCenterOfVisibleRegion() {
    Rect dst = new Rect();
    // The visible map rectangle comes from the transform and its integer center is returned, e.g.
    // a rect from (100, 50) to (301, 250) gives (200, 150).
    viewport.computeVisibleRect(dst);
    return new Point(dst.centerX(), dst.centerY());
  }

  /**
   * Sets the position in pixels and zoom level on the map.
   */
  public void setMapPosition(int x, int y, float zoom) {
    // Ignored until the view has a size, and for zoom 0; zoom multiplies viewport.baseScale, e.g.
    // baseScale 0.5 and zoom 4 give scale 2, applied by scaleTo with (x, y) as its point.
    if (this.getWidth() == 0 || this.getHeight() == 0 || zoom == 0f) return;

    float scale = viewport.baseScale * zoom;
    viewport.scaleTo(scale, new PointF(x, y));
  }

  @Nullable Point getUserCenter() {
    MapController controller = controllerRef.get();
    // Returns null when the controller is gone, the map is not following the user, or no location
    // result has arrived.
    if (controller == null || !controller.isFollowingUser()) return null;

    LocationResult lastResult = controller.locationManager.lastResult;
    return lastResult != null ? lastResult.coordinates : null;
  }

  /**
   * One animated zoom by a total ratio over 300 ms. Its startTime, lastFrameTime, endTime and
   * interpolator are set only by Invalidator.setAnimation, which must run before applyStep.
   */
  final class ZoomAnimation {
    private final long durationMs = 300L;
    long startTime;
    long lastFrameTime;
    long endTime;
    Interpolator interpolator;
    private final float zoomDelta;
    private float appliedZoom = 0f;
    private boolean completed = false;

    ZoomAnimation(float ratio) {
      // Stored as a delta so a ratio of 1 means no zoom; ratio 2 gives zoomDelta 1.
      zoomDelta = ratio - 1;
    }

    public final boolean isFinished() {
      synchronized (this) {
        // True once a step at or after the end time has been applied.
        return completed;
      }
    }

    /**
     * Each step zooms about the view center by the gap between the interpolated target and what
     * has been applied. With zoomDelta 1, at 150 ms progress is 0.5,
     * AccelerateDecelerateInterpolator gives 0.5, and if 0.2 was applied the step factor is 1.3.
     */
    final void applyStep(MapTransform vp, long now) {
      synchronized (this) {
        if (!isFinished()) {
          if (now >= lastFrameTime) {
            float progress = (now-startTime) / (float) durationMs;
            float ratio = interpolator.getInterpolation(progress) * zoomDelta - appliedZoom;
            boolean changed = vp.zoomIn(1 + ratio, getWidth()/2f, getHeight()/2f);
            // When zoomIn reports a change, lastFrameTime jumps to endTime, so later steps wait
            // until now reaches endTime; otherwise it follows now.
            lastFrameTime = changed ? endTime : now;
            appliedZoom = appliedZoom + ratio;
            // A step at or past endTime has progress of at least 1 and marks the animation
            // finished.
            if (now >= endTime) completed = true;
          }
        }
      }
    }
  }

  public interface DrawTask {
    void execute();
  }

  class Invalidator implements Runnable {
    /**
     * Back buffer filled only by the worker thread between swaps, so it needs no lock.
     */
    private ArrayList<Overlay> nextItems = new ArrayList<>();
    // guarded by this
    private ArrayList<Overlay> currentItems = new ArrayList<>();

    private final Matrix viewMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Worker-side copies taken under viewportLock so item collection can run after that lock is
     * released.
     */
    private final Matrix pendingMatrix = new Matrix();
    private final Rect visibleRect = new Rect();

    private final long frameDelayMs;
    boolean ready = false;
    private boolean running = false;

    private ZoomAnimation animation = null;

    Invalidator() {
      if (FeatureFlags.enabled) {
        Log.d(TAG, "Invalidator is set to have 35fps");
      }
      // 1000 ms / 35 fps
      frameDelayMs = (long) Math.ceil(28.571428571428573);
    }

    /**
     * Finishes any running animation and starts the given one.
     *
     * @param newAnimation the animation to start
     */
    public final void setAnimation(ZoomAnimation newAnimation) {
      synchronized (this) {
        // The running animation is completed by stepping it at its end time, which applies its
        // remaining zoom before the new one starts.
        if (animation != null) {
          ZoomAnimation oldAnimation = animation;
          oldAnimation.applyStep(viewport, oldAnimation.endTime);
        }

        animation = newAnimation;
        // Times use uptimeMillis, the same clock run() passes to applyStep.
        newAnimation.startTime = SystemClock.uptimeMillis();
        newAnimation.lastFrameTime = newAnimation.startTime;
        newAnimation.endTime = newAnimation.startTime + newAnimation.durationMs;
        newAnimation.interpolator = new AccelerateDecelerateInterpolator();
      }
    }

    @Override
    public void run() {
      running = true;
      while (running && !Thread.interrupted()) {
        MapController controller = controllerRef.get();
        // No frame is built while the controller is collected; ready keeps its previous value.
        if (controller == null) continue;

        ready = true;
        synchronized (viewportLock) {
          MapTransform imViewport = viewport;
          // Overscroll of at least 0.0001 on either axis is scrolled back and halved each frame;
          // an overscroll of 8 scrolls 8, 4, 2 and so on, about 16 in total over 17 frames, until
          // both fall below the threshold.
          if (!(imViewport.overscrollX < 0.0001f) ||
              !(imViewport.overscrollY < 0.0001f)) {
            imViewport.onScroll(imViewport.overscrollX, imViewport.overscrollY);
            imViewport.overscrollX *= 0.5f;
            imViewport.overscrollY *= 0.5f;
          }

          synchronized (this) {
            if (animation != null) {
              if (animation.isFinished()) {
                animation = null;
              }
              else {
                // Time is clamped to endTime so a late frame finishes the animation at progress 1
                // instead of beyond it.
                animation.applyStep(viewport, Math.min(animation.endTime, SystemClock.uptimeMillis()));
              }
            }
          }
          // The controller's rotation is applied every frame, then refresh and the matrix copy
          // capture the result.
          viewport.rotate(controller.getMapRotation());
          viewport.refresh();

          pendingMatrix.set(viewport.getMatrix());
          viewport.computeVisibleRect(visibleRect);
        }

        // tiles
        int zoomLevel = viewport.getZoomLevel();
        Rect screenRect = visibleRect;
        List<Overlay> items = nextItems;

        TileManager tm = TileManager.getInstance();
        Context context = controller.mapView.getContext();
        long mapId = controller.currentMap.getId();
        // TileManager keeps one shared layer; when the displayed map changes, the old layer's
        // tiles are cleared and a new layer is built from the database.
        if (tm.currentLayer == null || tm.currentLayer.mapId != mapId) {
          if (tm.currentLayer != null) tm.currentLayer.clearTiles();
          tm.currentLayer = new TileLayer(context, Database.getMap(mapId));
        }
        items.addAll(tm.currentLayer.collectTiles(new ArrayList(), screenRect, zoomLevel));

        // eyeshots
        EyeshotItem oldHighlight = null;
        EyeshotPopup popup = controller.mapView.getEyeshotPopup();
        EyeshotItem currentHighlight = popup.getEyeshot();
        // The popup is hidden when it shows an eyeshot that is not the layer's selected item and
        // is not visible in the layer's visibleRect after collectVisible; without an eyeshot
        // layer, any shown eyeshot is hidden. E.g. popup on A, selection B, A off screen: hidden.
        boolean clearSelection = currentHighlight != null;
        EyeshotLayer eyeshotLayer = controller.eyeshotManager;
        if (eyeshotLayer != null) {
          oldHighlight = eyeshotLayer.selectedItem;
          clearSelection = clearSelection && (oldHighlight == null || !currentHighlight.equals(oldHighlight));
          eyeshotLayer.collectVisible(screenRect, items);
          if (clearSelection && eyeshotLayer.isVisibleIn(currentHighlight, eyeshotLayer.visibleRect)) {
            clearSelection = false;
          }
        }
        if (clearSelection) {
          controller.hideEyeshotPopup();
        }

        // user selected paths
        long currentMapId = controller.currentMap.getId();
        Path[] paths = controller.paths;
        if (paths != null) {
          for (Path path : paths) {
            path.getIndoorPath().getDrawables(currentMapId, screenRect, items);
          }
        }

        // The saved view is drawn only on the map whose id matches its locationId.
        if (controller.savedView != null && controller.savedView.locationId == currentMapId) {
          items.add(controller.savedView);
        }

        // The lists swap roles instead of being reallocated, and the matrix is updated in the same
        // locked block, so onDraw always pairs items with the matrix they were collected for.
        synchronized (this) {
          ArrayList<Overlay> old = currentItems;
          currentItems = nextItems;
          nextItems = old;
          nextItems.clear();
          viewMatrix.set(pendingMatrix);
          viewMatrix.getValues(matrixValues);
        }

        // Schedules onDraw on the UI thread from this worker.
        IndoorMapView.this.postInvalidate();
        try {
          Thread.sleep(frameDelayMs);
        }
        catch (InterruptedException e) {
          // Catching the interrupt clears the thread's interrupt flag, so running is what stops
          // the loop.
          running = false;
        }
      }
      running = false;
      // Cleared so onDraw draws nothing after the thread ends.
      ready = false;
    }
  }
}
