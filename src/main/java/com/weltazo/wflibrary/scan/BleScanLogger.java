/*
 * Wraps the BLE scanner so that each scan result is appended as one line to a timestamped file on
 * external storage before it goes on to listeners. The file is opened only when storage is mounted
 * and the log directory exists or can be made. Otherwise the writer stays null and results are
 * only forwarded. dispose closes the writer, then disposes the scanner.
 */
package com.weltazo.wflibrary.scan;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.weltazo.wflibrary.file.TimestampedFileName;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Extension of the regular BLE scanner that also logs all its scans to a file.
 */
public class BleScanLogger extends BleRssiProvider {
  private static final String logTag = BleScanLogger.class.getSimpleName();
  private static final File logDir = new File(Environment.getExternalStorageDirectory()
                                                  .getAbsolutePath() + "/Weltazo/logs/ble/");

  private final PrintWriter writer;

  @Override
  public void publishToAll(List<DeviceRssi> scanResult) {
    try {
      if (writer != null && !writer.checkError()) {
        // Each line is the current time in milliseconds followed by the results joined with
        // commas.
        writer.write(String.valueOf(System.currentTimeMillis()) + ","
                         + TextUtils.join(",", scanResult) + '\n');
        writer.flush();
      }
    } catch (Exception e) {
      Log.e(logTag, "Unable to write scan results to log file", e);
    } finally {
      // Placed in finally so listeners get the results even when logging throws.
      super.publishToAll(scanResult);
    }
  }

  public BleScanLogger(Context context) {
    super(context);
    PrintWriter printWriter = null;
    try {
      //noinspection ConstantConditions
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        if (!logDir.exists()) {
          if (!logDir.mkdirs()) {
            // The finally block still runs and leaves writer null.
            return;
          }
        }
        File outputFile = new File(logDir, TimestampedFileName.withTimestamp("scan_log"));
        printWriter = new PrintWriter(new FileWriter(outputFile, true));
      }
    } catch (IOException e) {
      Log.e(logTag, "Unable to open scan logger", e);
    } finally {
      writer = printWriter;
    }
  }

  @Override
  public synchronized void dispose() {
    try {
      if (writer != null) {
        writer.close();
      }
    } finally {
      super.dispose();
    }
  }
}
