package com.weltazo.sdk;

import com.weltazo.sdk.internal.api.ServerSync;

final class WeltazoApiImpl$1 extends WeltazoApiImpl.BaseTask {

    private final WeltazoApiImpl outer;

    WeltazoApiImpl$1(final WeltazoApiImpl apiImpl) {
        apiImpl.super();
        this.outer = apiImpl;
    }

    /**
     * Uses the context held by the enclosing API implementation.
     */
    @Override
    protected final Object performCall() {
        return ServerSync.initSdk(this.outer.context);
    }

}
