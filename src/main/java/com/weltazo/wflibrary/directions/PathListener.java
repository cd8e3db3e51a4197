/*
 * Callbacks AnimatedPathOverlay.handleTap makes for segment, portal and outdoor-portal taps.
 */
package com.weltazo.wflibrary.directions;

interface PathListener {

  boolean onSegmentTap(IndoorSegment segment);

  void onPortalSelected(IndoorSegment segment, IndoorPoint indoorPoint);

  void onOutdoorPortal();
}
