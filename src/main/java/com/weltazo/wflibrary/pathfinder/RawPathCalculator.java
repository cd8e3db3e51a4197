/*
 * Bridges path data to a native path finder. initializePathFinding reads maps, cells and
 * connections from Database and passes each set to its native init call, throwing
 * IllegalStateException on any nonzero status. calculatePath gathers the cells currently excluded
 * by time, lets the native search write into a fresh RawPath, and turns an empty cell list into
 * PathNotFoundException.
 */
package com.weltazo.wflibrary.pathfinder;

import com.weltazo.sdk.utils.NativeLibraryLoader;
import com.weltazo.wflibrary.database.Database;

import java.util.List;

public class RawPathCalculator {

  static {
    // Runs once when the class is initialized, so the native library is loaded before any native
    // method below can be called.
    NativeLibraryLoader.loadNativeLibrary("pathfinder");
  }

  private static final String LOG_TAG = RawPathCalculator.class.getSimpleName();
  private static final boolean DEBUG = false;

  public static void initializePathFinding() {
    // Maps, then cells, then connections; the first step that throws skips the later ones.
    initializeMaps();
    initializeCells();
    initializeConnections();
  }

  private static void initializeMaps() {
    final PathMaps maps = Database.getPathMaps();

    int result = initMaps(
        maps.getMapIds(),
        maps.getMapLevels(),
        maps.getCosts());

    if (result != 0) {
      throw new IllegalStateException("Failed to setup path finding");
    }
  }

  private static void initializeCells() {
    final PathCells cells = Database.getPathCells();

    int result = initCells(
        cells.getCellIds(),
        cells.getXCoordinates(),
        cells.getYCoordinates(),
        cells.getMapIds(),
        cells.getLevels());

    if (result != 0) {
      throw new IllegalStateException("Failed to setup path finding");
    }
  }

  private static void initializeConnections() {
    final PathConnections connections = Database.getPathConnections();

    int result = initConnections(
        connections.getFromCellIds(),
        connections.getToCellIds(),
        connections.getCosts());

    if (result != 0) {
      throw new IllegalStateException("Failed to setup path finding");
    }
  }

  public static RawPath calculatePath(long startCellId, long[] endCellIds, int[] levels)
      throws PathNotFoundException {

    final List<Long> excludedCells = Database.getTimeExcludedCells();
    // Copies the list into a primitive array for the native call; a null entry would throw
    // NullPointerException on unboxing.
    final long[] timeExcludedCells = new long[excludedCells.size()];

    for (int i = 0; i < excludedCells.size(); i++) {
      timeExcludedCells[i] = excludedCells.get(i);
    }

    RawPath result = new RawPath();

    calculatePath(startCellId, endCellIds, timeExcludedCells, levels, result);

    // The native call writes cellIds into result, and an empty array here means no route was
    // found.
    if (result.cellIds.length > 0) {
      return result;
    } else {
      throw new PathNotFoundException();
    }
  }

  private static native int initMaps(
      long[] mapIds,
      int[] mapLevels,
      float[] costs);

  private static native int initCells(
      long[] cellIds,
      int[] xCoordinates,
      int[] yCoordinates,
      long[] mapIds,
      int[] levels);

  private static native int initConnections(
      long[] fromCellIds,
      long[] toCellIds,
      float[] costs);

  private static native int calculatePath(
      long startCellId,
      long[] endCellIds,
      long[] timeExcludedCellIds,
      int[] mapLevels,
      RawPath path);

}
