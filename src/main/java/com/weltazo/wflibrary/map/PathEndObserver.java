/*
 * Receives path end, update and failure events for a MapController; when a path ends and the
 * controller has a path-end layer, that layer is read into a local.
 */
package com.weltazo.wflibrary.map;

import com.weltazo.wflibrary.directions.Path;
import com.weltazo.wflibrary.directions.PathUpdateListener;

final class PathEndObserver extends PathUpdateListener {
  final MapController controller;

  PathEndObserver(MapController controller) {
    this.controller = controller;
  }

  @Override
  public void onPathEnd(Path path) {
    if (controller.pathEndListener != null) {
      final MapLayer activeLayer = controller.pathEndListener;
    }
  }

  @Override
  public void onPathUpdated(Path path) {
  }

  @Override
  public void onPathFailed() {

  }
}
