/*
 * Distance of a step as a single long, stored by StepSegment.
 */
package com.weltazo.wflibrary.directions;

public interface Distance {

  long getValue();

}
