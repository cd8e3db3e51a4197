package com.weltazo.sdk;

/**
 * Task returned by ApiDelegate.init.
 */
final class Weltazo$ApiDelegate$1 extends Weltazo.ApiDelegate.TaskDelegate {

    private final Weltazo.ApiDelegate outer;

    Weltazo$ApiDelegate$1(final Weltazo.ApiDelegate apiDelegate, final WeltazoApi.ApiTask task) {
        apiDelegate.super(task);
        this.outer = apiDelegate;
    }

    @Override
    public final Object call() throws WeltazoApi.WeltazoApiException {
        return applyInitState();
    }

    // stores the initialized location as init state and makes it the active state
    private LocationState applyInitState() throws WeltazoApi.WeltazoApiException {
        // If the wrapped init throws, the exception propagates and no state changes.
        final InitLocationState state = (InitLocationState) super.call();
        // A null result clears the venue flag.
        Weltazo.sInstance.isVenueInitialized.set(state != null);
        synchronized (Weltazo.sInstance.stateMutex) {
            final StateManager stateManager = Weltazo.sInstance.stateManager;
            // Unregistered first so the previous init object stops writing "state:init".
            if (stateManager.initState != null) {
                stateManager.initState.unregister();
            }
            stateManager.initState = state;
            if (state != null) {
                state.register(stateManager);
            }
        }
        // Called outside the block; setActiveState takes the mutex itself. A null state clears the
        // active state.
        Weltazo.setActiveState(state);
        return state;
    }

}
