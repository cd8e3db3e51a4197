package com.weltazo.sdk;

import com.weltazo.sdk.internal.api.ServerSync;

final class WeltazoApiImpl$2 extends WeltazoApiImpl.BaseTask {

    private final WeltazoApiImpl outer;

    private final long venueId;

    WeltazoApiImpl$2(final WeltazoApiImpl apiImpl, final long venueId) {
        apiImpl.super();
        this.outer = apiImpl;
        this.venueId = venueId;
    }

    @Override
    public final Object performCall() {
        // On failure, the exception has a null cause, so its error code is -1.
        if (!ServerSync.fetchBuildings(venueId)) {
            throw new WeltazoApi.WeltazoApiException(null);
        }
        return null;
    }

}
