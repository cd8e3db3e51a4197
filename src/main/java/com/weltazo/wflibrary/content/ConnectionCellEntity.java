/*
 * Gson-only record of a link from one cell to a connected cell through a node, with a cost; it has
 * no constructor, so any absent key leaves its field at 0.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ConnectionCellEntity {

    @SerializedName("cell_id") private long cellId;
    @SerializedName("node_id") private long nodeId;
    @SerializedName("connected_cell_id") private long connectionCell;
    @SerializedName("cost") private double cost;

    public long getCellId() {
        return cellId;
    }

    public long getNodeId() {
        return nodeId;
    }

    public long getConnectedCell() {
        return connectionCell;
    }

    public double getCost() {
        return cost;
    }
}
