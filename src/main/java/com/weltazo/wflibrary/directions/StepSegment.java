/*
 * Turns one Step into an outdoor segment from its start location to its end location. It keeps the
 * step's parsed instructions, distance and duration, and splits its encoded polyline into
 * consecutive sub-segments held in segments.
 */
package com.weltazo.wflibrary.directions;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public final class StepSegment extends OutdoorSegment {

  final List<OutdoorSegment> segments = new ArrayList<>();
  long distance;
  private Spanned instructions;
  private long duration;

  public StepSegment(Step step) {
    super(step.getStartLocation(), step.getEndLocation());
    // Div tags become span tags preceded by a space, so former blocks join into one line separated
    // by spaces.
    this.instructions = Html.fromHtml(
        step.getHtmlInstructions().replaceAll("<div ", " <span ").replaceAll("</div>", "</span>"));
    this.distance = step.getDistance().getValue();
    this.duration = step.getDuration().getValue();
    List<OutdoorPoint> points = decodePolyline(step.getPolyline().getPoints());
    this.addSegments(points);
  }

  private static List<OutdoorPoint> decodePolyline(String encoded) {
    List<OutdoorPoint> poly = new ArrayList<>();
    int index = 0;
    int len = encoded.length();
    int lat = 0;
    int lng = 0;

    // Each value is a run of 5-bit chunks, each a character minus 63. A chunk of 0x20 or more
    // means more follow. Chunks are packed low bits first.
    while (index < len) {
      int b;
      int shift = 0;
      int result = 0;
      b = encoded.charAt(index++) - 63;
      result |= (b & 0x1F) << shift;
      shift += 5;
      while (b >= 0x20) {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1F) << shift;
        shift += 5;
      }
      // The low bit marks sign: a result of 4 gives +2, 3 gives ~1 = -2. The deltas add up to
      // absolute values.
      int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lat += dlat;

      shift = 0;
      result = 0;
      do {
        b = encoded.charAt(index++) - 63;
        result |= (b & 0x1F) << shift;
        shift += 5;
      } while (b >= 0x20);
      int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lng += dlng;

      // Coordinates are stored times 1E5, so a total of 3850000 becomes 38.5.
      OutdoorPoint p = new OutdoorPoint((lat / 1E5), (lng / 1E5));
      poly.add(p);
    }

    return poly;
  }

  /**
   * Pairs consecutive points, so n points give n-1 segments, and zero or one point gives none.
   */
  private void addSegments(List<OutdoorPoint> pts) {
    OutdoorPoint b, a = null;
    for (OutdoorPoint p : pts) {
      if (a == null) {
        a = p;
      } else {
        b = p;
        OutdoorSegment segment = new OutdoorSegment(a, b);
        this.segments.add(segment);
        a = b;
      }
    }
  }
}
