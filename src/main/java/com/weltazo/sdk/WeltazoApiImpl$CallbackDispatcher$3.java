package com.weltazo.sdk;

final class WeltazoApiImpl$CallbackDispatcher$3 implements Runnable {
    final WeltazoApiImpl.CallbackDispatcher this$0;
    final WeltazoApi.ApiListener val$listener;
    final int val$errorCode;

    WeltazoApiImpl$CallbackDispatcher$3(final WeltazoApiImpl.CallbackDispatcher dispatcher, final WeltazoApi.ApiListener listener, final int errorCode)
    {
        super();
        this$0 = dispatcher;
        val$listener = listener;
        val$errorCode = errorCode;
    }

    /**
     * Delivers the captured code, for example 7 or -1. The listener must be non-null.
     */
    @Override
    public final void run()
    {
        val$listener.onError(val$errorCode);
    }
}
