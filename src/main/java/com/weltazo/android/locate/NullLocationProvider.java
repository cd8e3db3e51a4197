/*
 * A provider with no source of fixes: its last result is always LocationEntity.NULL, and clearing
 * it does nothing.
 */
package com.weltazo.android.locate;

public final class NullLocationProvider extends LocationProvider {
    @Override
    public final LocationEntity getLastResult() {
        return LocationEntity.NULL;
    }

    public NullLocationProvider() {
        super(null, null);
    }

    @Override
    public final boolean isSmartProvider() {
        return false;
    }

    @Override
    public final void clearLastResult() {
    }
}
