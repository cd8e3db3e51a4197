/*
 * Deferred draw task that, when it runs, makes the controller follow the user with animation if
 * following is on, and otherwise centers the map view on the point fixed at construction.
 */
package com.weltazo.wflibrary.map;

import android.graphics.Point;

final class FollowOrCenterTask implements IndoorMapView.DrawTask {
  final MapController controller;
  final int pointX, pointY;

  FollowOrCenterTask(MapController controller, int pointX, int pointY) {
    this.controller = controller;
    this.pointX = pointX;
    this.pointY = pointY;
  }

  @Override
  public void execute() {
    if (controller.isFollowingUser()) {
      controller.userFollower.followUser(true);
    } else {
      controller.mapView.setCenter(new Point(pointX, pointY));
    }
  }
}
