package com.weltazo.wflibrary.directions;

import android.graphics.Point;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.WFMapContent;
import com.weltazo.wflibrary.database.Database;

/**
 * Represents a point on a map (cell + coordinate on a floor).
 * This point is used in the path calculation.
 */
@Keep
public class IndoorPoint implements DirectionsPoint {
    private final CellEntity cell;
    private final Point point;

    /**
     * The cell is loaded from the Database and the point is that cell's own coordinates, so no
     * separate position is needed.
     */
    public IndoorPoint(long cellId) {
        this.cell = Database.getCellEntity(cellId);
        this.point = cell.getCoordinates();
    }

    public IndoorPoint(int x, int y, long cellId) {
        this(new Point(x, y), cellId);
    }

    public IndoorPoint(Point point, long cellId) {
        this.point = point;
        this.cell = Database.getCellEntity(cellId);
    }

    /**
     * Try to create a indoor point from a WFMapContent. Returns {@code null} if content
     * has not valid coordinates.
     *
     * @param content content to create indoor point from.
     * @return indoor point if creation was successful.
     */
    public static IndoorPoint create(@NonNull WFMapContent content) {
        Point point = content.getCoordinates();

        // A negative x or y marks content with no valid position, and zero counts as valid. For
        // example, (0, 7) gives a point and (-1, 7) gives null.
        if (point.x >= 0 && point.y >= 0)
        {
            return new IndoorPoint(point.x, point.y, content.getCellId());
        }
        else
        {
            return null;
        }
    }

    /**
     * Get the cell {@link CellEntity} of this point.
     */
    public CellEntity getCell() {
        return cell;
    }

    /**
     * Get the coordinate {@link Point} of this point.
     */
    public Point getPoint() {
        return point;
    }

    @Override
    public long getMapId() {
        return cell.getMapId();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == this.getClass()) {
                IndoorPoint p = (IndoorPoint)obj;

                // Cells are compared by reference, not equals(), so two points match only when
                // they hold the same CellEntity object.
                if (p.cell == this.cell && p.point.x == this.point.x && p.point.y == this.point.y) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Only the coordinates are hashed, which keeps this consistent with equals. Points (2, 3)
        // and (3, 2) both hash to 5.
        return point.x + point.y;
    }
}
