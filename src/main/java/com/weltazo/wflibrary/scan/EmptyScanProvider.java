package com.weltazo.wflibrary.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides null results on request and passes an empty scan list to each new listener.
 */
public final class EmptyScanProvider extends ScanIntervalPolicy {
    @Override
    public final List<DeviceRssi> getLastResult() {
        // Returns null, not an empty list.
        return null;
    }

    @Override
    public final void clearLastResult() {
        // Nothing to do here
    }

    @Override
    public final void register(ScanListener eventConsumer) {
        // Each new listener gets one empty list at once and nothing afterwards.
        super.register(eventConsumer);
        // Pass a blank DeviceRssi list to the listener
        eventConsumer.consume(new ArrayList<DeviceRssi>());
    }
}
