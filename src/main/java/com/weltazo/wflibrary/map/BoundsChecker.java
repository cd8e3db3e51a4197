/*
 * Answers whether an integer x, y point lies inside some bounds.
 */
package com.weltazo.wflibrary.map;

public interface BoundsChecker {
    boolean isWithinBounds(int x, int y);
}
