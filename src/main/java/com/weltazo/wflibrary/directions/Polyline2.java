package com.weltazo.wflibrary.directions;

public interface Polyline2 {

  /**
   * Encoded polyline string; StepSegment.decodePolyline decodes it.
   */
  String getPoints();

}
