/*
 * Holds an outdoor route as a list of StepSegments taken from the first route of a Google
 * Directions result. Each step's segments are concatenated for getSegments, and the step distances
 * are summed for getCost. The inherited addSegment is rejected, so steps can only be added through
 * addGoogleSegment or handleGoogleDirectionsResponse.
 */
package com.weltazo.wflibrary.directions;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * An outdoor path built from the steps of a Google Directions response.
 */
@Keep
public class GoogleOutdoorPath extends OutdoorPath {

    private final long id;
    private final String name;
    private final String startName;
    private final String endName;
    private final List<StepSegment> segments = new ArrayList<>();

    public GoogleOutdoorPath(String name, String startName, String endName) {
        // The id is the creation time in milliseconds, so two paths created in the same
        // millisecond share an id.
        this.id = System.currentTimeMillis();
        this.name = name;
        this.startName = startName;
        this.endName = endName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartPointName() {
        return startName;
    }

    public String getEndPointName() {
        return endName;
    }

    public void addGoogleSegment(StepSegment step) {
        segments.add(step);
    }

    public List<StepSegment> getGoogleSegments() {
        // Returns the live list, so changes by the caller alter this path.
        return segments;
    }

    @Override
    public void addSegment(OutdoorSegment segment) {
        // Throws so that plain segments cannot bypass the step structure.
        throw new IllegalStateException("Method is not supported. Use addGoogleSegment instead.");
    }

    @Override
    public List<OutdoorSegment> getSegments() {
        // A new list is built on every call, with each step's segments in step order.
        List<OutdoorSegment> segments = new ArrayList<>();
        for (StepSegment step : getGoogleSegments()) {
            segments.addAll(step.segments);
        }
        return segments;
    }

    public int getCost() {
        int cost = 0;
        for (StepSegment segment : segments) {
            // The cost is the sum of every step's distance, so steps of 120 and 80 give 200; with
            // no steps it is 0.
            cost += segment.distance;
        }
        return cost;
    }

    /**
     * Parses and builds the outdoor path from the API response provided by Google.
     *
     * @param result from Google Directions API.
     */
    public void handleGoogleDirectionsResponse(DirectionsResult result) {
        List<Route> routes = result.getRoutes();
        // With no routes nothing is added; otherwise only the first route's legs are used. Steps
        // are appended to any already stored.
        if (!routes.isEmpty()) {
            for (Leg leg : routes.get(0).getLegs()) {
                for (Step step : leg.getSteps()) {
                    segments.add(new StepSegment(step));
                }
            }
        }
    }

}
