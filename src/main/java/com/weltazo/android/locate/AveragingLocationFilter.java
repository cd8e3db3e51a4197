/*
 * Smooths successive location fixes with a moving average: each call pushes the fix into a window
 * of recent fixes and returns a fix whose x, y and probability are the window means, while the
 * cell, map and two totals come from the newest fix.
 */
package com.weltazo.android.locate;

import java.util.LinkedList;

class AveragingLocationFilter implements LocationFilter {
    private static final String LOG_TAG;
    /**
     * Static, so one size applies to every filter instance; it defaults to 3.
     */
    private static int windowSize;
    private final LinkedList<LocationEntity> window = new LinkedList<LocationEntity>();

    static {
        LOG_TAG = AveragingLocationFilter.class.getSimpleName();
        AveragingLocationFilter.windowSize = 3;
    }

    public static void setWindowSize(final int windowSize) {
        AveragingLocationFilter.windowSize = windowSize;
    }

    @Override
    public final LocationEntity filter(final LocationEntity locationEntity) {
        this.window.addFirst(locationEntity);
        // At most one entry is dropped per call, so after the size is lowered the window shrinks
        // by one entry per call.
        if (this.window.size() > AveragingLocationFilter.windowSize) {
            this.window.removeLast();
        }
        float sumX = 0.0f;
        float sumY = 0.0f;
        float sumProbability = 0.0f;
        for (final LocationEntity entry : this.window) {
            sumX += entry.xCoordinate;
            sumY += entry.yCoordinate;
            sumProbability += entry.probability;
        }
        final float averageX = sumX / this.window.size();
        final float averageY = sumY / this.window.size();
        final float averageProbability = sumProbability / this.window.size();
        final LocationEntity newest = this.window.getFirst();
        // Casting truncates toward zero: x values 10, 20 and 31 average to 20.33 and become 20.
        return new LocationEntity(newest.cellId, (int)averageX, (int)averageY, averageProbability, newest.mapId, newest.totalExitCellProbability, newest.totalBestMapProbability);
    }

    @Override
    public void dispose() {
    }
}
