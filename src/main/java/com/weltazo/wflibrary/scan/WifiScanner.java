package com.weltazo.wflibrary.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans only while at least one listener is registered. Each batch of results is published from a
 * background thread.
 */
public class WifiScanner extends ScanIntervalPolicy {
  private static final String logTag = WifiScanner.class.getSimpleName();

  private final WeakReference<Context> contextRef;
  private final WifiManager wifiManager;

  // Non-null only while scanning.
  @Nullable
  private ScanThread scanThread;

  @Nullable
  private ScanResultReceiver receiver;

  @Override
  public List<DeviceRssi> getLastResult() {
    return null;
  }

  /* Scanning starts with the first consumer and stops once no consumers are left. */
  @Override
  public synchronized void register(ScanListener consumer) {
    super.register(consumer);
    // Only the step from zero to one listener starts scanning; later registrations share the
    // running thread.
    if (size() == 1 && scanThread == null) {
      startScanning();
    }
  }

  @Override
  public synchronized void unregister(ScanListener consumer) {
    super.unregister(consumer);
    // Scanning stops only when the last listener leaves.
    if (noConsumers()) {
      stopScanning();
    }
  }

  public WifiScanner(Context context) {
    contextRef = new WeakReference<>(context);
    wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  @Override
  public void dispose() {
    super.dispose();
    stopScanning();
  }

  @Override
  public void unregisterAll() {
    super.unregisterAll();
    if (noConsumers()) {
      stopScanning();
    }
  }

  private synchronized void startScanning() {
    assert scanThread == null && receiver == null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
    // Desired interval in milliseconds, 1000 if unset.
    long desiredSamplingInterval = prefs.getLong("scan_period", 1000L);

    receiver = new ScanResultReceiver();
    contextRef.get().registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // The lower bound is the thread's own 500 ms, not getMinInterval(). With the default max, a
    // preference of 200 becomes 500 and one of 9000 becomes 5000.
    scanThread = new ScanThread(wifiManager, getMaxInterval());
    // Clamp the desired interval to the thread's allowed range.
    if (desiredSamplingInterval < scanThread.minInterval) {
      scanThread.interval = scanThread.minInterval;
    } else if (desiredSamplingInterval > scanThread.maxInterval) {
      scanThread.interval = scanThread.maxInterval;
    } else {
      scanThread.interval = desiredSamplingInterval;
    }
    scanThread.start();
  }

  private synchronized void stopScanning() {
    if (receiver != null) {
      try {
        contextRef.get().unregisterReceiver(receiver);
      } catch (Exception e) {
        Log.e(logTag, "Receiver was not registered and we tried to unregister it");
      }
    }
    if (scanThread != null) {
      scanThread.cancel();
    }
    // Cleared even if unregistering failed, so the next first listener starts from a clean state.
    scanThread = null;
    receiver = null;
  }

  private synchronized void wakeScanThread() {
    if (scanThread != null) {
      // notify() requires the thread's monitor. It ends the wait(maxInterval) in run() early, so
      // the next scan is requested as soon as listeners are done.
      synchronized (scanThread) {
        scanThread.notify();
      }
    }
  }

  @Override
  public void clearLastResult() {
  }

  // --------------- The following deal with the nitty-gritty details -----------------

  private final class ScanResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      Log.v(logTag, "onReceive");
      final List<DeviceRssi> rssiList = new ArrayList<>();
      List<ScanResult> results = wifiManager.getScanResults();
      // When no result list is returned, nothing is published and the scan thread is not woken.
      // The next scan then waits for the maxInterval timeout.
      if (results != null) {
        for (ScanResult scanResult : results) {
          // Keeps only levels from -120 up to -1; zero, positive and lower readings are dropped.
          if (scanResult.level < 0 && scanResult.level >= -120) {
            rssiList.add(new DeviceRssi(scanResult.BSSID, scanResult.level));
          }
        }
        // we have RSSI values. Let's notify and get out of here.
        Thread thread = new Thread(logTag + ":NotifyThread") {
          @Override
          public final void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            WifiScanner.this.publishToAll(rssiList);
            // Now we can ask for another scan once we're done notifying everyone.
            wakeScanThread();
          }
        };
        // Publishing runs on its own thread, so onReceive returns without waiting for listeners.
        thread.start();
      }
    }
  }

  /**
   * This thread kicks off an asynchronous scan every
   * interval milliseconds. It doesn't actually wait for scan results
   * to be ready and collect them, that's what the BroadcastReceiver is for.
   * <p>
   * Use the wakeScanThread method to start the next scan (once currently
   * available RSSI values have been sampled). Use start() and cancel() to
   * (obviously) start and stop this thread.
   */
  private static final class ScanThread extends Thread {
    private final WifiManager wifiManager;
    volatile long interval;  // interval cannot be final since we change it using a
    // preference element

    final long minInterval;  // Kept package private so that
    final long maxInterval;  // WifiScanner can access it.

    // Updated after each scan request.
    private long lastScanTime = 0;
    private long elapsed = 0;

    public ScanThread(WifiManager wifiManager, long maxInterval) {
      this.wifiManager = wifiManager;
      minInterval = 500;
      // Starts at the minimum; startScanning() sets the clamped value right after construction.
      interval = minInterval;
      this.maxInterval = maxInterval;
    }

    /**
     * Only interrupts. run() ends at its loop check or when sleep or wait throws
     * InterruptedException.
     */
    private synchronized void cancel() {
      interrupt();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void run() {
      try {
        while (!Thread.currentThread().isInterrupted()) {
          // lastScanTime starts at 0, so the first pass scans at once. For example, with an
          // interval of 1000 and 300 ms since the last scan, it sleeps 700 ms.
          elapsed = System.currentTimeMillis() - lastScanTime;
          if (elapsed < interval) {
            sleep(interval - elapsed);
          }
          synchronized (this) {
            Log.v(logTag, "Scan: " + (System.currentTimeMillis() - lastScanTime));
            wifiManager.startScan();
            lastScanTime = System.currentTimeMillis();
            // since the system may toss out scanning requests,
            // in case we don't get a callback in the next
            // maxInterval, let's come back again.
            wait(maxInterval);
          }
        }
      } catch (InterruptedException e) {
        // Nothing to do, we return.
      }
    }
  }
}
