/*
 * A route as a list of legs, between result and step.
 */
package com.weltazo.wflibrary.directions;

import java.util.List;

public interface Route {

  List<Leg> getLegs();

}
