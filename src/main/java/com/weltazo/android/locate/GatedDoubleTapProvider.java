/*
 * A tap provider that ignores taps while the provider is disabled and immediately hands each newly
 * registered consumer the last stored fix.
 */
package com.weltazo.android.locate;

public final class GatedDoubleTapProvider extends DoubleTapProvider {
    @Override
    public final void consume(final TapEvent tapEvent) {
        this.handleTap(tapEvent);
    }

    @Override
    public final void register(final LocationConsumer locationConsumer) {
        super.register(locationConsumer);
        // The default lastEntity is LocationEntity.NULL, so a consumer that registers before any
        // tap receives that entity.
        if (this.lastEntity != null) {
            locationConsumer.consume(this.lastEntity);
        }
    }

    @Override
    public final void handleTap(final TapEvent tapEvent) {
        if (this.isEnabled()) {
            super.handleTap(tapEvent);
        }
    }

    @Override
    public final boolean isSmartProvider() {
        return false;
    }
}
