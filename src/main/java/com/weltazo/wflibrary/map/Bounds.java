/*
 * Integer rectangle used to test whether a PointProvider's point lies inside it. contains excludes
 * points on any edge, and each min/max pair may come in either order.
 */
package com.weltazo.wflibrary.map;

final class Bounds {

    final int minX;
    final int minY;

    final int maxX;
    final int maxY;

    public Bounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public final boolean contains(PointProvider item) {
        int itemX = item.getPoint().x;
        int itemY = item.getPoint().y;

        boolean xBetween = isStrictlyBetween(this.minX, this.maxX, itemX);
        boolean yBetween = isStrictlyBetween(this.minY, this.maxY, itemY);

        return xBetween && yBetween;
    }

    private static boolean isStrictlyBetween(int a, int b, int c) {
        // Either order works: with a = 10, b = 2 and c = 5, the second branch checks 2 < 5 < 10
        // and returns true.
        return b > a ? a < c && c < b : b < c && c < a;
    }
}
