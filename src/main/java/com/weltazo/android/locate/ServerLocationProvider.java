/*
 * Polls a location server on a background thread, which the constructor starts, once per locator
 * refresh interval, and publishes each result to registered consumers. The last good fix is cached
 * under the object's lock and replayed to each new consumer. A failed poll publishes null: the
 * first two failures republish the cached fix, and every third failure broadcasts a fallback
 * intent instead. A successful poll does not reset that count. The thread stops when the last
 * consumer unregisters or on unregisterAll.
 */
package com.weltazo.android.locate;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.sdk.internal.api.ServerSync;

import retrofit.RetrofitError;

public class ServerLocationProvider extends LocationProvider {
    private static final String LOG_TAG;
    private final Context context;
    private final InitLocationState.Locator locator;
    private LocationEntity lastEntity;
    private int fallbackCount;
    private LocatorThread locatorThread;

    static {
        LOG_TAG = ServerLocationProvider.class.getSimpleName();
    }

    public ServerLocationProvider(final Context context, final InitLocationState initLocationState, final InitLocationState.Locator locator) {
        super(context, initLocationState);
        this.lastEntity = LocationEntity.NULL;
        this.fallbackCount = 0;
        this.locatorThread = null;
        this.locator = locator;
        this.context = context.getApplicationContext();
        // Always true here, so polling starts before any consumer registers.
        if (this.locatorThread == null) {
            (this.locatorThread = new LocatorThread(this.locator, initLocationState.getVenueId())).start();
        }
    }

    @Override
    public LocationEntity getLastResult() {
        return this.getLastEntity();
    }

    @Override
    public void register(final LocationConsumer locationConsumer) {
        super.register(locationConsumer);
        // lastEntity starts as LocationEntity.NULL, so a consumer that registers before the first
        // successful poll receives that entity.
        if (this.lastEntity != null) {
            this.publishTo(locationConsumer, this.lastEntity);
        }
    }

    @Override
    public void unregister(final LocationConsumer locationConsumer) {
        super.unregister(locationConsumer);
        // Nothing in this class restarts the thread, so the provider stays idle after the last
        // consumer leaves.
        if (this.noConsumers()) {
            this.stopLocatorThread();
        }
    }

    @Override
    public void unregisterAll() {
        super.unregisterAll();
        this.stopLocatorThread();
    }

    @Override
    public void publishToAll(final LocationEntity locationEntity) {
        if (locationEntity == null) {
            // Example: failures one and two republish the cached fix, and the third sends the
            // broadcast without publishing and resets the count to 0.
            if (this.fallbackCount < 2) {
                ++this.fallbackCount;
                super.publishToAll(this.getLastEntity());
            } else {
                if (FeatureFlags.enabled) {
                    Log.w(ServerLocationProvider.LOG_TAG, "Falling back to self-reporting!");
                }
                final Intent intent = new Intent();
                intent.setAction("com.weltazo.SERVER_LOCATOR_FALLBACK");
                this.context.sendBroadcast(intent);
                this.fallbackCount = 0;
            }
        } else {
            // Locked like getLastEntity and clearLastResult so that readers on other threads see
            // the update.
            synchronized (this) {
                this.lastEntity = locationEntity;
            }
            super.publishToAll(locationEntity);
        }
    }

    private void stopLocatorThread() {
        if (this.locatorThread != null) {
            this.locatorThread.interruptThread();
            this.locatorThread = null;
        }
    }

    private synchronized LocationEntity getLastEntity() {
        return this.lastEntity;
    }

    @Override
    public synchronized void clearLastResult() {
        this.lastEntity = LocationEntity.NULL;
    }

    private class LocatorThread extends Thread {
        private final InitLocationState.Locator locator;
        private final long intervalMillis;
        private final long venueId;

        public LocatorThread(final InitLocationState.Locator locator, final long venueId) {
            super(LocatorThread.class.getSimpleName());
            this.locator = locator;
            // The refresh value is in seconds: 5 becomes 5000 ms.
            this.intervalMillis = locator.refresh * 1000L;
            this.venueId = venueId;
        }

        private synchronized void interruptThread() {
            this.interrupt();
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(10);
            try {
                // An interrupt either ends the loop at this check or, during sleep, throws
                // InterruptedException, which also exits the loop.
                while (!this.isInterrupted()) {
                    final long elapsedRealtime = SystemClock.elapsedRealtime();
                    LocationEntity entity = null; // a failed poll publishes null: the fallback count
                    try {
                        entity = ServerSync.fetchLocationEntity(this.locator, this.venueId);
                    } catch (RetrofitError e) {
                        Log.w(LOG_TAG, "Location server poll failed", e);
                    }
                    ServerLocationProvider.this.publishToAll(entity);
                    // Sleeps only for what remains of the interval: with 5000 ms and a 1200 ms
                    // poll, it sleeps 3800 ms. A poll that takes longer than the interval is
                    // followed at once by the next poll.
                    final long elapsed = SystemClock.elapsedRealtime() - elapsedRealtime;
                    if (this.intervalMillis > elapsed) {
                        Thread.sleep(this.intervalMillis - elapsed);
                    }
                }
            } catch (InterruptedException ex) {
            }
            // Clears the provider's reference once the loop ends.
            ServerLocationProvider.this.stopLocatorThread();
        }
    }
}
