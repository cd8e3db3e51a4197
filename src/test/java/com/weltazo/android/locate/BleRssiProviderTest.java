package com.weltazo.android.locate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.weltazo.sdk.Weltazo;
import com.weltazo.wflibrary.scan.BleRssiProvider;
import com.weltazo.wflibrary.scan.DeviceRssi;
import com.weltazo.wflibrary.scan.ScanListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BleRssiProviderTest {

    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return condition.call();
    }

    @Test
    public void tenSilentSecondsBroadcastNoBleSeenAndTheWakeUpResumesScanning() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Weltazo.with(app);
        BleRssiProvider provider = new BleRssiProvider(app);
        final AtomicInteger published = new AtomicInteger();
        provider.register(new ScanListener() {
            @Override
            public void consume(List<DeviceRssi> result) {
                published.incrementAndGet();
            }
        });
        final BleRssiProvider.ScanThread thread = provider.scanThread;

        assertTrue(waitFor(() -> thread.getState() == Thread.State.WAITING, 15000));
        boolean sent = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.weltazo.android.NO_BLE_SEEN".equals(intent.getAction());
        }
        assertTrue(sent);

        final int before = published.get();
        synchronized (thread.waitLock) {
            thread.waitLock.notify();
        }
        assertTrue(waitFor(() -> published.get() > before, 5000));
        provider.dispose();
    }
}
