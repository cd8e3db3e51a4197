/*
 * Step shape as an encoded string, decoded by StepSegment.decodePolyline.
 */
package com.weltazo.wflibrary.directions;

public interface EncodedPolyline {

  String getPoints();

}
