/*
 * Immutable map cell with its id, map, grid coordinates and portal type, read by Gson or built
 * directly. It is exposed as WFMapContent, where getId and getCellId both return the cell id.
 */
package com.weltazo.wflibrary.content;

import android.graphics.Point;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CellEntity implements WFMapContent {

    private static final long serialVersionUID = 716101508405921661L;

    /**
     * Placeholder with every constructor argument at -1; note that the argument order is cell id,
     * x, y, map id, portal type, not the field order.
     */
    public static final CellEntity NULL = new CellEntity(-1, -1, -1, -1, -1);

    @SerializedName("cell_id") private final long cellId;
    @SerializedName("map_id") private final long mapId;
    @SerializedName("portal_type") private final int portalType;
    @SerializedName("cell_x") private final int x;
    @SerializedName("cell_y") private final int y;
    /**
     * The constructor does not set this, so it stays 0 unless Gson reads exit_type.
     */
    @SerializedName("exit_type") private int exitType;

    public CellEntity(final long cellId, final int x, final int y, final long mapId, final int portalType) {
        this.cellId = cellId;
        this.x = x;
        this.y = y;
        this.mapId = mapId;
        this.portalType = portalType;
    }

    @Override public long getCellId() {
        return cellId;
    }

    /**
     * Returns a new Point on each call, so a caller can change it without affecting the cell.
     */
    @Override public Point getCoordinates() {
        return new Point(x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override public long getMapId() {
        return mapId;
    }

    public int getPortalType() {
        return portalType;
    }

    public int getExitType() {
        return exitType;
    }

    @Override public String toString() {
        return "id=" + cellId + "\nx=" + x + " y=" + y + "\nmapId=" + mapId + "\nportal=" + portalType;
    }

    @Override public long getId() {
        return cellId;
    }

    /**
     * For cell 12 with portal type 3 the title is "12 [3]".
     */
    @Override public String getTitle() {
        return cellId + " [" + portalType + ']';
    }

    @Override public String getDescription() {
        return null;
    }

    @Override public String getDescriptionUrl() {
        return null;
    }
}
