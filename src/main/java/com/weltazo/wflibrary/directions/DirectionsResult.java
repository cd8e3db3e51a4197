/*
 * Top level of directions data: the list of routes it holds.
 */
package com.weltazo.wflibrary.directions;

import java.util.List;

public interface DirectionsResult {

  List<Route> getRoutes();

}
