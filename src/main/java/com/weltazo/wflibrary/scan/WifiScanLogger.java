/*
 * Appends each Wi-Fi scan result as a line of current milliseconds and comma-joined entries to a
 * timestamped file on external storage, then passes the results to the scanner's listeners. The
 * writer is opened in append mode only when storage is mounted and the log directory exists or can
 * be made. Otherwise it stays null and results are only forwarded. dispose closes the writer
 * before the scanner itself is disposed.
 */
package com.weltazo.wflibrary.scan;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.weltazo.wflibrary.file.TimestampedFileName;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Extension of the regular WiFi scanner that also logs all its scans to a file.
 */
public class WifiScanLogger extends WifiScanner {
  private static final String logTag = WifiScanLogger.class.getSimpleName();
  private static final File logDir = new File(Environment.getExternalStorageDirectory()
                                                  .getAbsolutePath() + "/Weltazo/logs/wifi/");

  @Nullable
  private PrintWriter writer;

  @Override
  public void publishToAll(List<DeviceRssi> scanResult) {
    try {
      // checkError also flushes earlier appended lines, and logging stops once any write has
      // failed.
      if (writer != null && !writer.checkError()) {
        writer.append(String.valueOf(System.currentTimeMillis()) + ","
                          + TextUtils.join(",", scanResult) + "\n");
      }
    } catch (Exception e) {
      Log.e(logTag, "Unable to write scan results to log file", e);
    } finally {
      // Forwarding happens even if logging throws.
      super.publishToAll(scanResult);
    }
  }

  public WifiScanLogger(Context context) {
    super(context);
    try {
      //noinspection ConstantConditions
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        if (!logDir.exists()) {
          if (!logDir.mkdirs()) {
            writer = null;
            return;
          }
        }
        File outputFile = new File(logDir, TimestampedFileName.withTimestamp("scan_log"));
        writer = new PrintWriter(new FileWriter(outputFile, true));
      }
    } catch (IOException e) {
      Log.e(logTag, "Unable to open scan logger", e);
    }
  }

  @Override
  public synchronized void dispose() {
    IoUtils.close(writer);
    super.dispose();
  }
}
