/*
 * Places one spot of a map on screen: it holds a cell, a point in map coordinates, the facilities,
 * coupons and media found there, and an optional view that shows them. attachView creates the
 * view, and applyMatrix copies the map's current transform; both recompute the bounds. draw then
 * paints the view inside those bounds, counter-scaled and rotated by the map's rotation. Code in
 * this class locks on the matrix and on the bounds whenever it reads or writes them.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;

import com.weltazo.sdk.ServiceProvider;
import com.weltazo.sdk.utils.MatrixUtils;
import com.weltazo.wflibrary.database.Database;
import com.weltazo.wflibrary.map.Overlay;
import com.weltazo.wflibrary.map.PointProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class EyeshotItem implements WFItem, PointProvider, Overlay {

    private static final String TAG = EyeshotItem.class.getSimpleName();

    /**
     * Nine values in the order used by android.graphics.Matrix getValues. The array passed to the
     * constructor is stored, not copied, and getMatrix hands out that same array.
     */
    @NonNull protected final float[] matrix;
    protected final Point position = new Point();

    /**
     * Facilities are a Set, so facilities that are equal by equals are kept once; coupons and
     * media are lists and keep duplicates.
     */
    public final Set<WFFacility> facilities = new HashSet<>();
    public final List<WFCoupon> coupons = new ArrayList<>();
    public final List<WFMedia> mediaList = new ArrayList<>();
    public CellEntity cell;
    public View view;

    private final Rect bounds = new Rect();
    private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

    public EyeshotItem(@NonNull final float[] matrix) {
        this.matrix = matrix;
    }

    @SuppressWarnings("unused")
    protected EyeshotItem(final Parcel source) {
        // Reads the cell id, x and y in the same order that writeToParcel writes them. Java
        // evaluates arguments left to right, which keeps that order.
        this(Database.getCellEntity(source.readLong()), source.readInt(), source.readInt());
    }

    /**
     * The first element that the iterator yields picks the cell and position, and an empty set
     * throws IllegalArgumentException. Every element, including that first one, is then sorted
     * into the three collections by type; any other type is ignored.
     */
    public EyeshotItem(final Set<WFMapContent> contentSet) {
        this();
        final Iterator<WFMapContent> iterator = contentSet.iterator();
        if (iterator.hasNext()) {
            final WFSubContent mapContent = iterator.next();
            this.cell = Database.getCellEntity(mapContent.getCellId());
            final Point point = mapContent.getCoordinates();
            this.position.set(point.x, point.y);
        } else {
            throw new IllegalArgumentException("contentSet must contain at least one value.");
        }
        for (final WFSubContent content : contentSet) {
            if (content instanceof WFFacility) {
                facilities.add((WFFacility) content);
            } else if (content instanceof WFCoupon) {
                coupons.add((WFCoupon) content);
            } else if (content instanceof WFMedia) {
                mediaList.add((WFMedia) content);
            }
        }
    }

    /**
     * Loads the facilities and active coupons at this exact point of the cell's map; the media
     * list stays empty.
     */
    public EyeshotItem(final CellEntity cell, final int x, final int y) {
        this();
        this.cell = cell;
        facilities.addAll(Database.getFacilitiesAtLocation(cell.getMapId(), x, y));
        coupons.addAll(Database.getCouponDatabase().getActiveCouponsAt(cell.getMapId(), x, y));

        this.position.set(x, y);
    }

    /**
     * Starts from a zero matrix with unit scale on both axes, because updateBounds and draw divide
     * by the scale read from it.
     */
    public EyeshotItem() {
        this(new float[9]);
        matrix[Matrix.MSCALE_X] = 1;
        matrix[Matrix.MSCALE_Y] = 1;
    }

    protected final void clearContents() {
        facilities.clear();
        coupons.clear();
        mediaList.clear();
    }

    public final void setGravity(final int gravity) {
        this.gravity = gravity;
        updateBounds();
    }

    public final void applyMatrix(final Matrix matrix) {
        synchronized (this.matrix) {
            matrix.getValues(this.matrix);
        }
        updateBounds();
    }

    public boolean isContentVisible() {
        return ServiceProvider.getOptions().isShowingContent();
    }

    /**
     * Creates the view at most once, and only while content is visible; later calls do nothing
     * while a view exists.
     */
    public final void attachView(@NonNull final EyeshotViewCreator creator) {
        if (isContentVisible() && view == null) {
            this.view = creator.createView(this);
            updateBounds();
        }
    }

    /**
     * Works on a copy of the bounds and a snapshot of the view field. The canvas moves to the
     * top-left of the bounds, rotates about their center by the map's rotation and scales by the
     * inverse of the map scale before the view draws. It is then restored so that later drawing
     * starts from its earlier state.
     */
    @Override public final void draw(final Canvas canvas) {
        final Rect contentRect;
        synchronized (bounds) {
            contentRect = new Rect(bounds);
        }
        final View v = view;
        if (v != null) {
            final float scale;
            final float rotation;
            synchronized (matrix) {
                scale = 1f / MatrixUtils.getScale(matrix);
                rotation = MatrixUtils.getRotationDegrees(matrix);
            }
            final int saveCount = canvas.save();
            canvas.translate(contentRect.left, contentRect.top);
            canvas.rotate(rotation, contentRect.width() / 2, contentRect.height() / 2);
            canvas.scale(scale, scale);
            v.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override public Point getPoint() {
        return position;
    }

    /**
     * Returns the live Rect, not a copy; the lock covers only the read of the reference.
     */
    @Override
    public final Rect getBounds() {
        synchronized (bounds) {
            return bounds;
        }
    }

    /**
     * Does nothing until a view is attached, so until then the bounds stay empty; an unmeasured
     * view gives zero size. Example: a 100 by 40 view at map scale 2 gives 50 by 20. At position
     * (300, 200) with the default centered gravity, the bounds become (275, 190, 325, 210); with
     * LEFT and TOP they become (300, 200, 350, 220).
     */
    private void updateBounds() {
        final View v = this.view;
        if (v != null) {
            final int contentWidth;
            final int contentHeight;
            synchronized (matrix) {
                final float scale = MatrixUtils.getScale(matrix);
                contentWidth = (int) (v.getMeasuredWidth() / scale);
                contentHeight = (int) (v.getMeasuredHeight() / scale);
            }
            synchronized (bounds) {
                bounds.set(0, 0, contentWidth, contentHeight);
                Point p = getPoint();
                bounds.offset(p.x, p.y);
                // Gravity.LEFT, RIGHT, TOP and BOTTOM are multi-bit masks, and each test needs all
                // of a mask's bits. CENTER_HORIZONTAL or CENTER_VERTICAL alone matches none of
                // them, so such an axis falls through to centering.
                bounds.offset((gravity & Gravity.LEFT) == Gravity.LEFT ? 0
                                  : ((gravity & Gravity.RIGHT) == Gravity.RIGHT ? -bounds.width()
                                      : -bounds.width() / 2),
                              (gravity & Gravity.TOP) == Gravity.TOP ? 0
                                  : ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? -bounds.height()
                                      : -bounds.height() / 2));
            }
        }
    }

    @Override public int hashCode() {
        return Long.valueOf(cell.getCellId()).hashCode();
    }

    /**
     * Equal only for exactly the same class with the same cell id and position, so a
     * CellEyeshotItem never equals a base item at the same spot.
     */
    @Override public boolean equals(Object o) {
        if (o != null) {
            if (o == this) {
                return true;
            }
            if (o.getClass().equals(getClass())) {
                final EyeshotItem other = (EyeshotItem) o;
                final Point ownPosition = getPoint();
                final Point otherPosition = other.getPoint();
                return other.cell.getCellId() == cell.getCellId()
                        && otherPosition.x == ownPosition.x && otherPosition.y == ownPosition.y;
            }
        }
        return false;
    }

    public long getMapId() {
        return cell.getMapId();
    }

    public final float[] getMatrix() {
        return matrix;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes only the cell id and position. When the item is read back, its contents are reloaded,
     * and its view, gravity and matrix start from their defaults.
     */
    @Override public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(cell.getCellId());
        final Point point = getPoint();
        dest.writeInt(point.x);
        dest.writeInt(point.y);
    }

    public static final Parcelable.Creator<EyeshotItem> CREATOR = new Parcelable.Creator<EyeshotItem>() {
        @Override public EyeshotItem createFromParcel(final Parcel in) {
            return new EyeshotItem(in);
        }
        @Override public EyeshotItem[] newArray(final int size) {
            return new EyeshotItem[size];
        }
    };
}
