/*
 * Carries one time slot for a node, parsed from node_id, start_time and end_time; the times stay
 * raw strings and are never parsed or checked here.
 */
package com.weltazo.wflibrary.content;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ScheduleEntity {
    @SerializedName("node_id")
    private long nodeId;
    @SerializedName("start_time")
    private String start;
    @SerializedName("end_time")
    private String end;

    public long getNodeId() {
        return nodeId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
