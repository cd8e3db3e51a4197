package com.weltazo.wflibrary.directions;

/**
 * Duration of a step as a single long, stored by StepSegment.
 */
public interface Duration {

  long getValue();

}
