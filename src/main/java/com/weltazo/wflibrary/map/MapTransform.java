package com.weltazo.wflibrary.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.tiler.TileUtils;

/**
 * A class which computes the transformation between map and screen.
 */
class MapTransform extends BaseScaleTracker implements
        MapGestureHandler.ZoomInListener,
        MapGestureHandler.ScrollListener,
        MapGestureHandler.FlingListener,
        PointFListener {

    static final String TAG = MapTransform.class.getSimpleName();

    /**
     * The trailing false keeps debug logging off even when feature flags are enabled; remove it to
     * trace transform updates.
     */
    static final boolean DEBUG = FeatureFlags.enabled && false;

    /**
     * The velocity at the extent, used for bounce effect.
     */
    float overscrollX, overscrollY;

    /**
     * The translation offset of the base scale.
     */
    private final PointF translation = new PointF();

    /**
     * The rotation center, in map coordinates.
     */
    private final PointF rotationCenter = new PointF();

    /**
     * Rotation angle, in degrees.
     */
    private float rotationAngle;

    /**
     * The zoom level inferred from {@link #scale}.
     */
    private int zoomLevel;

    /**
     * The current scaling factor.
     */
    private float scale;

    private PointF lastCenter = null;

    /**
     * The view size available for rendering the map.
     */
    private int viewWidth, viewHeight;

    /**
     * The map image size.
     */
    final int mapWidth, mapHeight;

    /**
     * The base scale.
     */
    final float baseScale;

    /**
     * A transformation matrix used in rendering the map.
     */
    private final Matrix matrix;

    /**
     * A transformation matrix used internally.
     */
    private final Matrix rotateMatrix, zoomMatrix, inverseMatrix;

    /**
     * The object pool for rectangles.
     */
    private final RectFPool rectPool = new RectFPool();

    /**
     * The object pool for matrices.
     */
    private final MatrixPool matrixPool = new MatrixPool();

    /**
     * The pending center to apply.
     */
    private PointF pendingCenter;

    /**
     * The listener for the zoom changes.
     */
    MapZoomListener viewListener;

    /**
     * The map size and base scale are fixed for the life of the transform; only scale, rotation
     * and translation change afterwards. setScale runs before these fields are set, but it reads
     * only the shared scale config.
     */
    MapTransform(int mapWidth, int mapHeight, float baseScale) {
        if (DEBUG) {
            Log.d(TAG, "new matrix");
        }

        // The initial scale
        setScale(1f);

        // Map dimension
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;

        // The base scale
        this.baseScale = baseScale;

        // the view matrix
        this.matrix = matrixPool.acquire();

        // The zoom matrix
        this.zoomMatrix = matrixPool.acquire();

        // The rotate matrix
        this.rotateMatrix = matrixPool.acquire();

        // The inverse of the view matrix
        this.inverseMatrix = matrixPool.acquire();
        // Keeps inverseMatrix consistent with matrix, so view-to-map conversions made before the
        // first updateMatrix still use the inverse of the current matrix.
        matrix.invert(inverseMatrix);
    }

    /**
     * Gets the current transform from map to view.
     *
     * @return the view matrix
     */
    public final synchronized Matrix getMatrix() {
        // Returns the live matrix, not a copy; it changes whenever the transform updates.
        return matrix;
    }

    /**
     * Loads the transform from the instance state.
     *
     * @param state the instance state
     */
    public final synchronized void restoreState(Bundle state) {
        if (DEBUG) {
            Log.d(TAG, "load state");
        }

        // load zoom factor
        float[] values = state.getFloatArray("matrix:scale");
        // The state must come from saveState; a bundle without these keys yields null arrays and
        // setValues fails.
        zoomMatrix.setValues(values);

        // clamp scale to the valid limits
        float x = MatrixUtils.getScale(values);
        // Clamped against the current scale limits, which may differ from those in force when the
        // state was saved.
        if (x < MapScaleConfig.getInstance().minScale) {
            x = MapScaleConfig.getInstance().minScale;
        } else if (x > MapScaleConfig.getInstance().getMaxZoom()) {
            x = MapScaleConfig.getInstance().getMaxZoom();
        }
        setScale(x);
        // Rescales around the stored translation point, so the translation entries stay unchanged.
        // A saved scale of 8 with a max of 4 gives a factor of 0.5.
        if (x != MatrixUtils.getScale(values)) {
            zoomMatrix.postScale(x / MatrixUtils.getScale(values), x / MatrixUtils.getScale(values),
                    values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }

        // load rotation matrix
        values = state.getFloatArray("matrix:rotations");
        // Rotation is restored before scrolling because scrollTo rebuilds the matrix from
        // rotateMatrix, translation and zoomMatrix.
        rotateMatrix.setValues(values);
        rotationAngle = state.getFloat("matrix:rotationAngle");
        // When the view already has a size, the rebuild in scrollTo replaces this restored center
        // with the current view center.
        rotationCenter.x = state.getFloat("matrix:rotationX");
        rotationCenter.y = state.getFloat("matrix:rotationY");

        // load translation
        scrollTo(state.getFloat("matrix:translationX"),
                state.getFloat("matrix:translationY"));

    }

    /**
     * Saves the transform into the instance state.
     *
     * @param state the instance state
     */
    public final synchronized void saveState(Bundle state) {
        if (DEBUG) {
            Log.d(TAG, "save state");
        }

        // save zoom factor
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // These keys must match those read in restoreState.
        state.putFloatArray("matrix:scale", values);

        // save rotation
        values = new float[9];
        rotateMatrix.getValues(values);
        state.putFloatArray("matrix:rotations", values);
        state.putFloat("matrix:rotationAngle", rotationAngle);
        state.putFloat("matrix:rotationX", rotationCenter.x);
        state.putFloat("matrix:rotationY", rotationCenter.y);

        // save translation
        state.putFloat("matrix:translationX", translation.x);
        state.putFloat("matrix:translationY", translation.y);
    }

    /**
     * Sets the dimension of the view available for rendering the map.
     *
     * @param width the view width
     * @param height the view height
     */
    public final synchronized void setViewSize(int width, int height) {
        if (DEBUG) {
            Log.d(TAG, "view size: " + width + ", " + height);
        }

        this.viewWidth = width;
        this.viewHeight = height;

        // A center requested before the view had a size is applied now, together with the scale
        // recorded at that time.
        if (pendingCenter != null) {
            scaleTo(scale, pendingCenter);
        }

        // update the matrix
        updateMatrix(true);
    }

    /**
     * Gets the nearest zoom level of the scale.
     *
     * @return the zoom level
     */
    public final synchronized int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Compute the visible map region, in pixels.
     *
     * @param rect the result rectangle
     */
    public final synchronized void computeVisibleRect(Rect rect) {
        // Before the view has a size this maps a zero-size rectangle, so the result is only the
        // padding around one point.
        RectF temp = rectPool.acquire();

        // The exact rectangle
        temp.set(0, 0, viewWidth, viewHeight);

        // Map to map coordinates
        inverseMatrix.mapRect(temp);

        // The padding for the zoom level
        int gridSize = TileUtils.getPadding(zoomLevel);

        // Add some padding
        temp.left = temp.left - gridSize;
        temp.top = temp.top - gridSize;
        temp.right = temp.right + gridSize;
        temp.bottom = temp.bottom + gridSize;

        // Each edge is rounded to the nearest integer.
        temp.round(rect);
        rectPool.release(temp);
    }

    /**
     * Maps the point in place through the given matrix.
     */
    private static void mapPoint(Matrix matrix, PointF point) {
        float[] values = new float[]{point.x, point.y};
        matrix.mapPoints(values);
        point.set(values[0], values[1]);
    }

    /**
     * Rotate to the specified angle.
     *
     * @param degrees the rotation angle, in degrees
     * @return true if the rotation angle has changed
     */
    public final synchronized boolean rotate(float degrees) {
        // no change
        if (Math.abs(rotationAngle - degrees) < 0.01f) {
            // Changes under 0.01 degrees leave the transform untouched.
            return false;
        }

        // update the matrix
        updateMatrix(true);

        // updateMatrix(true) has just moved rotationCenter to the current view center. The old
        // angle rotated about this new pivot differs from rotateMatrix, which holds the old angle
        // about the old pivot, only in its translation. Adding that difference to translation
        // keeps the map still while the pivot moves.
        float[] values;

        // compute the translation
        Matrix matrix = matrixPool.acquire();
        matrix.setRotate(rotationAngle, rotationCenter.x, rotationCenter.y);

        // Record the change due to the rotation center
        values = new float[9];
        matrix.getValues(values);
        float dx = -values[Matrix.MTRANS_X];
        float dy = -values[Matrix.MTRANS_Y];
        matrixPool.release(matrix);

        values = new float[9];
        rotateMatrix.getValues(values);
        dx += values[Matrix.MTRANS_X];
        dy += values[Matrix.MTRANS_Y];

        // apply translation
        translation.offset(dx, dy);

        // apply rotation
        rotateMatrix.reset();
        rotationAngle = degrees;
        // Near-zero angles leave rotateMatrix as identity. The matrix is not rebuilt here, so the
        // new angle shows only after the next updateMatrix.
        if (Math.abs(degrees) > 0.0001f) {
            if (DEBUG) {
                Log.d(TAG, "rotate: [" + rotationCenter.x + ", " + rotationCenter.y + "] angle: " + degrees);
            }
            rotateMatrix.setRotate(degrees, rotationCenter.x, rotationCenter.y);
        }

        return true;
    }

    // SCROLL
    @Override
    public final synchronized void onScroll(float distanceX, float distanceY) {

        // Apply translation change
        float dx = distanceX / scale;
        float dy = distanceY / scale;
        // Screen distance becomes map distance because translation is applied before the zoom. At
        // scale 2, a 100 pixel drag moves translation by 50.
        translation.offset(dx, dy);

        if (DEBUG) {
            Log.d(TAG, "scroll: [" + distanceX + ", " + distanceY + "] scale: " + scale);
            Log.d(TAG, "translation: [" + translation.x + ", " + translation.y + "]");
        }

        // Update the matrix
        updateMatrix(true);
    }

    /*
     * Sets the translation to the specified offset.
     */
    private synchronized void scrollTo(float dx, float dy) {
        translation.set(dx, dy);

        if (DEBUG) {
            Log.d(TAG, "scroll to: [" + translation.x + ", " + translation.y + "]");
        }

        // Update the matrix
        updateMatrix(true);
    }

    // ZOOM
    @Override
    public final synchronized boolean zoomIn(float s, float x, float y) {
        // viewListener is called without a null check, so it must be set before zoom gestures
        // arrive.
        boolean retVal = false;

        // Keep track of the current scale
        viewListener.zoomIn(scale, x, y);
        // zoom is the unclamped target scale. Listeners receive it before the limits are applied,
        // so published values can lie outside the limits.
        float zoom = scale * s;
        if (DEBUG) {
            Log.d(TAG, "zoom: " + s + " [" + x + ", " + y + "]");
            Log.d(TAG, "unbound scale = " + zoom);
        }

        // Publish the current scale
        publishToAll(zoom);

        // Bound the zoom to the valid zoom limits
        if (zoom < MapScaleConfig.getInstance().minScale) {
            // Revert to the most zoomed-out value
            s = MapScaleConfig.getInstance().minScale / scale;
            // s is reduced so that scale * s lands exactly on the limit. Scale 2, s 3 and a max of
            // 4 give s = 2.
            retVal = true;
        } else if (zoom > MapScaleConfig.getInstance().getMaxZoom()) {
            // Revert to the most zoomed-in value
            s = MapScaleConfig.getInstance().getMaxZoom() / scale;
            retVal = true;
        }

        // Keep track of the actual scale
        setScale(scale * s);

        // Apply the zoom change
        zoomMatrix.postScale(s, s, x, y);
        // Only zoomMatrix changes here; matrix and inverseMatrix reflect this zoom after refresh
        // or another updateMatrix call. Returns true when the zoom hit a limit.
        return retVal;
    }

    @Override
    public final boolean endZoomIn() {
        viewListener.stopZoomIn();
        return true;
    }

    /**
     * Scales to the specified scale.
     *
     * @param scale the scale to zoom at
     * @param center the map coordinate of the zoom center
     */
    public final synchronized void scaleTo(float scale, PointF center) {

        // Bound scale to the valid limits
        if (scale < MapScaleConfig.getInstance().minScale) {
            scale = MapScaleConfig.getInstance().minScale;
        } else if (scale > MapScaleConfig.getInstance().getMaxZoom()) {
            scale = MapScaleConfig.getInstance().getMaxZoom();
        }

        if (DEBUG) {
            Log.d(TAG, "scale to " + scale +
                    " at: [" + center.x + ", " + center.y + "]");
        }

        // Record the scale
        setScale(scale);

        // Set the base scale and translation
        if (viewWidth != 0 && viewHeight != 0) {
            // This block runs only when the view has a size. Otherwise only the scale is recorded,
            // and setViewSize reapplies it only if a pending center exists. The reset drops any
            // pivot translation left by earlier zooms; the matrix is brought up to date so that
            // setCenter measures the offset under the new scale, then positions the map.
            zoomMatrix.reset();
            zoomMatrix.setScale(scale, scale);
            updateMatrix(false);

            // The center after scaling
            setCenter(center);
        }
    }

    private synchronized void setScale(float s) {
        this.scale = s;

        // Update the zoom level
        float oneDp = MapScaleConfig.getInstance().oneDp;
        float halfDp = MapScaleConfig.getInstance().halfDp;
        // Level 2 at or above oneDp, level 1 at or above halfDp, otherwise level 0.
        zoomLevel = (s >= oneDp) ? 2 : (s >= halfDp) ? 1 : 0;

        if (DEBUG) {
            Log.d(TAG, "set scale: " + s + " zoom level: " + zoomLevel);
        }
    }

    public final synchronized float getScale() {
        return scale;
    }

    @Override
    public Float getLastResult() {
        return null;
    }

    @Override
    public void clearLastResult() {

    }

    /**
     * Keeps a tenth of the fling velocity. updateMatrix resets each axis to zero when the view
     * center crosses the map edge on that axis.
     */
    @Override
    public final void onFling(float velocityX, float velocityY) {

        // Set the overscroll velocity used for the bounce effect
        overscrollX = velocityX / 10f;
        overscrollY = velocityY / 10f;
    }

    /**
     * Updates the transformation matrix.
     */
    public final synchronized void refresh() {
        // Leaves the rotation center where it is, unlike scroll, rotate and resize updates.
        updateMatrix(false);
    }

    /**
     * Updates the transformation matrix.
     */
    private synchronized void updateMatrix(boolean updateCenter) {
        // Does nothing until setViewSize gives a non-zero size. Translation changes made meanwhile
        // still apply on the next update.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // Compose rotation, translation and zoom
        Matrix temp = matrixPool.acquire();
        Matrix temp2 = matrixPool.acquire();

        // The composition order is rotate, then translate, then zoom, so translation is in
        // rotated, unzoomed map units.
        temp.preConcat(rotateMatrix);
        temp.postTranslate(translation.x, translation.y);
        temp.postConcat(zoomMatrix);

        temp.invert(temp2);

        // the center, translated to the map coordinates
        PointF center = new PointF(viewWidth / 2f, viewHeight / 2f);
        // The view center in map coordinates, under the current transform before any correction.
        mapPoint(temp2, center);

        RectF rect = rectPool.acquire();
        rect.set(0, 0, mapWidth, mapHeight);

        float deltaLeft = 0f;
        float deltaRight = 0f;

        float deltaTop = 0f;
        float deltaBottom = 0f;

        // Keep the view center inside the map bounds
        if (center.x < rect.left) {
            // Only the view center is held inside the map; the view edges may still show space
            // past it. With mapWidth 1000 and a center at x 1100, deltaRight is 100.
            deltaLeft = center.x - rect.left;
            overscrollX = 0;
        } else if (center.x > rect.right) {
            deltaRight = center.x - rect.right;
            overscrollX = 0;
        }

        if (center.y < rect.top) {
            deltaTop = center.y - rect.top;
            overscrollY = 0;
        } else if (center.y > rect.bottom) {
            deltaBottom = center.y - rect.bottom;
            overscrollY = 0;
        }

        if (deltaLeft != 0f || deltaRight != 0f || deltaTop != 0f || deltaBottom != 0f) {
            float[] deltaValues = new float[]{
                    deltaLeft + deltaRight,
                    deltaTop + deltaBottom,
            };
            temp.mapVectors(deltaValues);
            // mapVectors applies rotation and zoom but no translation; dividing by scale turns the
            // result back into translation units.
            translation.offset(deltaValues[0] / scale, deltaValues[1] / scale);
        }

        // apply full transform
        Matrix transform = matrixPool.acquire();
        transform.preConcat(rotateMatrix);
        transform.postTranslate(translation.x, translation.y);
        transform.postConcat(zoomMatrix);

        matrix.set(transform);
        matrixPool.release(transform);
        matrix.invert(inverseMatrix);

        // Compute the new rotation center
        if (updateCenter) {
            // The rotation pivot is the view center expressed in map coordinates.
            rotationCenter.set(viewWidth / 2f, viewHeight / 2f);
            mapPoint(inverseMatrix, rotationCenter);

            if (DEBUG) {
                Log.d(TAG, "new center: " + rotationCenter.x + ", " + rotationCenter.y);
            }
        }

        matrixPool.release(temp);
        matrixPool.release(temp2);
        rectPool.release(rect);
    }

    /*
     * Maps the view coordinate to map coordinates.
     */
    @Override
    public final synchronized void onCenterChanged(PointF point) {
        // Converts the view point to map coordinates in place, through the current inverse matrix.
        mapPoint(inverseMatrix, point);
    }

    public final synchronized android.graphics.Point getCenterPoint() {
        // Both the shift and the int cast truncate, so a width of 1081 gives 540.
        float[] coordinate = new float[]{viewWidth >> 1, viewHeight >> 1};
        inverseMatrix.mapPoints(coordinate);
        return new android.graphics.Point((int) coordinate[0], (int) coordinate[1]);
    }

    /**
     * Sets the map center.
     *
     * @param center the map coordinate
     */
    public final synchronized void setCenter(PointF center) {
        if (DEBUG) {
            Log.d(TAG, "center at: [" + center.x + ", "
                    + center.y + "] " + (pendingCenter != null ? "CACHE" : "NEW"));
        }

        // Without a view size the center is stored and setViewSize applies it later; a later call
        // replaces the stored center.
        if (viewWidth != 0 && viewHeight != 0) {
            pendingCenter = null;

            // Compute the current map center
            PointF v = new PointF(viewWidth / 2f, viewHeight / 2f);

            // Compute the viewport coordinates with a static matrix
            onCenterChanged(v);
            // This is the offset from the requested center to the current one, in map coordinates.
            // It is rotated by the current angle so it matches the frame in which translation is
            // applied.
            float dx = v.x - center.x;
            float dy = v.y - center.y;

            // rotation angle in radian
            float theta = rotationAngle * (float) Math.PI / 180;

            // The translation
            translation.offset(
                    (float) (dx * Math.cos(theta) + dy * -Math.sin(theta)),
                    (float) (dx * Math.sin(theta) + dy * Math.cos(theta)));

            // Update the matrix
            updateMatrix(true);
        } else {
            pendingCenter = new PointF(center.x, center.y);
            if (DEBUG) {
                Log.d(TAG, "center at: await view size");
            }
        }
    }
}
