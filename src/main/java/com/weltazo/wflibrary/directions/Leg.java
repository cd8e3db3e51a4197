/*
 * One leg of a route, made of a list of steps.
 */
package com.weltazo.wflibrary.directions;

import java.util.List;

public interface Leg {

  List<Step> getSteps();
}
