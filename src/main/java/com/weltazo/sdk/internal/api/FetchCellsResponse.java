/*
 * Gson target for the cell fetch, which carries four separately versioned sections: cells, exits,
 * connections and schedules. Each section has its own update flag, and CellSource serves the
 * sections and flags. The four flags pair one to one with the four time parameters of
 * VenueRestService.fetchCells, whose fixed query asks for cell, connection and exit data. Every
 * list getter turns a missing key into an immutable empty list, so callers can iterate without
 * null checks but must not add to that fallback.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.ConnectionCellEntity;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.ScheduleEntity;
import com.weltazo.wflibrary.database.CellSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
class FetchCellsResponse implements CellSource {

	/**
	 * Each flag is a long read straight from the JSON, and a missing key leaves it at 0.
	 */
	@SuppressWarnings("unused")
	@SerializedName("wf_cell_update_flag")
	private long cellUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_exit_update_flag")
	private long exitUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_conn_update_flag")
	private long connUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("wf_sched_update_flag")
	private long schelUpdateFlag;

	@SuppressWarnings("unused")
	@SerializedName("cells")
	private ArrayList<CellEntity> cells;

	@SuppressWarnings("unused")
	@SerializedName("exits")
	private ArrayList<ExitCellEntity> exits;

	@SuppressWarnings("unused")
	@SerializedName("connections")

	private ArrayList<ConnectionCellEntity> connections;
	@SuppressWarnings("unused")
	@SerializedName("schedules")
	private ArrayList<ScheduleEntity> schedules;

	@Override
	public long getCellUpdateFlag() {
		return cellUpdateFlag;
	}

	@Override
	public long getExitUpdateFlag() {
		return exitUpdateFlag;
	}

	@Override
	public long getConnUpdateFlag() {
		return connUpdateFlag;
	}

	@Override
	public long getSchelUpdateFlag() {
		return schelUpdateFlag;
	}

	@Override
	public List<CellEntity> getCells() {
		return cells == null ? Collections.<CellEntity>emptyList() : cells;
	}

	@Override
	public List<ExitCellEntity> getExits() {
		return exits == null ? Collections.<ExitCellEntity>emptyList() : exits;
	}

	@Override
	public List<ConnectionCellEntity> getConnections() {
		return connections == null ? Collections.<ConnectionCellEntity>emptyList() : connections;
	}

	@Override
	public List<ScheduleEntity> getSchedules() {
		return schedules == null ? Collections.<ScheduleEntity>emptyList() : schedules;
	}
}
