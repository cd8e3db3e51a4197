package com.weltazo.sdk;

final class WeltazoApiImpl$CallbackDispatcher$2 implements Runnable {

    final WeltazoApiImpl.CallbackDispatcher this$0;
    final WeltazoApi.ApiListener val$listener;
    final Object val$result;

    WeltazoApiImpl$CallbackDispatcher$2(final WeltazoApiImpl.CallbackDispatcher dispatcher, final WeltazoApi.ApiListener listener, final Object result)
    {
        super();
        this$0 = dispatcher;
        val$listener = listener;
        val$result = result;
    }

    /**
     * Calls onResult on whichever thread runs this. The listener must be non-null by then.
     */
    @Override
    public final void run()
    {
        val$listener.onResult(val$result);
    }
}
