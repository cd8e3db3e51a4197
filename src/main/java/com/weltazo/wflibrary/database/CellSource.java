package com.weltazo.wflibrary.database;

import com.weltazo.wflibrary.content.CellEntity;
import com.weltazo.wflibrary.content.ConnectionCellEntity;
import com.weltazo.wflibrary.content.ExitCellEntity;
import com.weltazo.wflibrary.content.ScheduleEntity;

import java.util.List;

/**
 * Each list (cells, exits, schedules, connections) comes with its own update-flag getter.
 */
public interface CellSource {
  /**
   * Retrieves the current cell update flag.
   *
   * @return the update flag
   */
  long getCellUpdateFlag();

  /**
   * Retrieves the list of cells
   *
   * @return the list of cell entities
   */
  List<CellEntity> getCells();

  /**
   * Update flag for the exit list, like getCellUpdateFlag.
   */
  long getExitUpdateFlag();

  List<ExitCellEntity> getExits();

  long getSchelUpdateFlag();

  List<ScheduleEntity> getSchedules();

  long getConnUpdateFlag();

  List<ConnectionCellEntity> getConnections();
}
