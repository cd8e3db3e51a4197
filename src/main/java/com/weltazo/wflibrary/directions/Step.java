/*
 * One step: start and end points, distance, duration, HTML instructions and encoded shape.
 */
package com.weltazo.wflibrary.directions;

public interface Step {

  Distance getDistance();

  Duration getDuration();

  OutdoorPoint getEndLocation();

  String getHtmlInstructions();

  EncodedPolyline getPolyline();

  OutdoorPoint getStartLocation();

}
