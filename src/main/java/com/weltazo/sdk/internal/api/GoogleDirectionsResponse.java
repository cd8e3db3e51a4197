/*
 * Gson model of a Directions JSON reply, adapted to the library's DirectionsResult interfaces.
 * Routes nest legs, and legs nest steps, with bounds, distance, duration and encoded polyline
 * objects along the way. Each nested class implements its matching interface, so callers can walk
 * from routes to legs to steps without seeing these concrete types. Java generics are invariant,
 * so the list getters copy the parsed lists into new ArrayLists typed by the interface. Because of
 * the copy, a caller editing a returned list leaves the parsed response untouched.
 */
package com.weltazo.sdk.internal.api;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.weltazo.wflibrary.directions.DirectionsResult;
import com.weltazo.wflibrary.directions.OutdoorPoint;
import com.weltazo.wflibrary.directions.EncodedPolyline;

import java.util.ArrayList;
import java.util.List;

@Keep
class GoogleDirectionsResponse implements DirectionsResult {
	/**
	 * The raw status string from the reply, which getStatus returns as is.
	 */
	@SuppressWarnings("unused")
	@SerializedName("status")
	private String status;

	@SuppressWarnings("unused")
	@SerializedName("routes")
	private List<Route> routes;

	/**
	 * Builds a new list on each call, so repeated calls give distinct lists holding the same Route
	 * objects.
	 */
	@Override
	public List<com.weltazo.wflibrary.directions.Route> getRoutes() {
		List<com.weltazo.wflibrary.directions.Route> result = new ArrayList<>();
		result.addAll(routes);
		return result;
	}

	public String getStatus() {
		return status;
	}


	/**
	 * Corners of the area a route covers, given as southwest and northeast points.
	 */
	@Keep
	public static class Bounds {
		@SuppressWarnings("unused")
		@SerializedName("southwest")
		private OutdoorPoint southwest;

		@SuppressWarnings("unused")
		@SerializedName("northeast")
		private OutdoorPoint northeast;

		public OutdoorPoint getNortheast() {
			return northeast;
		}

		public OutdoorPoint getSouthwest() {
			return southwest;
		}
	}

	/**
	 * Holds both forms the reply gives: text for display, and value as a number, which the
	 * Directions service states in metres.
	 */
	@Keep
	public static class Distance implements com.weltazo.wflibrary.directions.Distance {
		@SuppressWarnings("unused")
		@SerializedName("text")
		private String text;

		@SuppressWarnings("unused")
		@SerializedName("value")
		private long value;

		public String getText() {
			return text;
		}

		@Override
		public long getValue() {
			return value;
		}
	}

	/**
	 * The same text and value pair as Distance; for durations the service gives value in seconds.
	 */
	@Keep
	public static class Duration implements com.weltazo.wflibrary.directions.Duration {
		@SuppressWarnings("unused")
		@SerializedName("text")
		private String text;

		@SuppressWarnings("unused")
		@SerializedName("value")
		private long value;

		public String getText() {
			return text;
		}

		@Override
		public long getValue() {
			return value;
		}
	}

	/**
	 * A full route: its ordered legs, its bounding box and a simplified polyline of the whole
	 * path.
	 */
	@Keep
	public static class Route implements com.weltazo.wflibrary.directions.Route {
		@SuppressWarnings("unused")
		@SerializedName("legs")
		private List<Leg> legs;

		@SuppressWarnings("unused")
		@SerializedName("bounds")
		private Bounds bounds;

		@SuppressWarnings("unused")
		@SerializedName("overview_polyline")
		private Polyline overviewPolyline;

		public Bounds getBounds() {
			return bounds;
		}

		@Override
		public List<com.weltazo.wflibrary.directions.Leg> getLegs() {
			List<com.weltazo.wflibrary.directions.Leg> result = new ArrayList<>();
			// Copies into an interface-typed list, since a List of the concrete Leg cannot be
			// returned as a list of the interface type.
			result.addAll(legs);
			return result;
		}

		public Polyline getOverviewPolyline() {
			return overviewPolyline;
		}
	}

	@Keep
	public static class Leg implements com.weltazo.wflibrary.directions.Leg {
		@SuppressWarnings("unused")
		@SerializedName("steps")
		private List<Step> steps;

		@SuppressWarnings("unused")
		@SerializedName("end_location")
		private OutdoorPoint endLocation;

		@SuppressWarnings("unused")
		@SerializedName("start_location")
		private OutdoorPoint startLocation;

		@SuppressWarnings("unused")
		@SerializedName("end_address")
		private String endAddress;

		@SuppressWarnings("unused")
		@SerializedName("start_address")
		private String startAddress;

		@SuppressWarnings("unused")
		@SerializedName("duration")
		private Duration duration;

		@SuppressWarnings("unused")
		@SerializedName("distance")
		private Distance distance;

		/**
		 * Returned under the interface types, which hides the concrete Distance and Duration
		 * classes.
		 */
		public com.weltazo.wflibrary.directions.Distance getDistance() {
			return distance;
		}

		public com.weltazo.wflibrary.directions.Duration getDuration() {
			return duration;
		}

		public String getEndAddress() {
			return endAddress;
		}

		public OutdoorPoint getEndLocation() {
			return endLocation;
		}

		public String getStartAddress() {
			return startAddress;
		}

		public OutdoorPoint getStartLocation() {
			return startLocation;
		}


		@Override
		public List<com.weltazo.wflibrary.directions.Step> getSteps() {
			List<com.weltazo.wflibrary.directions.Step> result = new ArrayList<>();
			result.addAll(steps);
			return result;
		}
	}

	/**
	 * points holds the encoded polyline as text, and nothing here decodes it.
	 */
	@Keep
	public static class Polyline implements EncodedPolyline {
		@SuppressWarnings("unused")
		@SerializedName("points")
		private String points;

		@Override
		public String getPoints() {
			return points;
		}
	}

	/**
	 * One instruction within a leg, with its travel mode, end points, own polyline, HTML
	 * instruction text, duration and distance.
	 */
	@Keep
	public static class Step implements com.weltazo.wflibrary.directions.Step {
		@SuppressWarnings("unused")
		@SerializedName("travel_mode")
		private String travelMode;

		@SuppressWarnings("unused")
		@SerializedName("start_location")
		private OutdoorPoint startLocation;

		@SuppressWarnings("unused")
		@SerializedName("end_location")
		private OutdoorPoint endLocation;

		@SuppressWarnings("unused")
		@SerializedName("polyline")
		private Polyline polyline;

		/**
		 * The instruction text arrives with HTML markup, and getHtmlInstructions returns it
		 * unaltered.
		 */
		@SuppressWarnings("unused")
		@SerializedName("html_instructions")
		private String htmlInstructions;

		@SuppressWarnings("unused")
		@SerializedName("duration")
		private Duration duration;

		@SuppressWarnings("unused")
		@SerializedName("distance")
		private Distance distance;

		@Override
		public com.weltazo.wflibrary.directions.Distance getDistance() {
			return distance;
		}

		@Override
		public com.weltazo.wflibrary.directions.Duration getDuration() {
			return duration;
		}

		@Override
		public OutdoorPoint getEndLocation() {
			return endLocation;
		}

		@Override
		public String getHtmlInstructions() {
			return htmlInstructions;
		}

		@Override
		public EncodedPolyline getPolyline() {
			return polyline;
		}

		@Override
		public OutdoorPoint getStartLocation() {
			return startLocation;
		}

		public String getTravelMode() {
			return travelMode;
		}
	}
}
