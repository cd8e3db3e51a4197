/*
 * Opens its log file lazily on the first logLocation call and appends each item to it, flushing
 * after every write; dispose closes the writer.
 */
package com.weltazo.android;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.weltazo.wflibrary.support.Disposable;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends recorded map locations to a log file on external storage.
 */
public class LocationLogger implements Disposable {

    private static final String TAG = LocationLogger.class.getSimpleName();

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH-mm-ss");

    private PrintWriter writer;
    private boolean loggerOpened = false;

    public LocationLogger() {
    }

    @Override
    public synchronized void dispose() {
        IoUtils.close(writer);
    }

    final void logLocation(String item) {
        // Only the first call tries to open the file: loggerOpened is set even when storage is not
        // mounted or opening throws, and in those cases writer stays null and every later item is
        // dropped.
        if (!loggerOpened) {
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String parentDir =
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/Weltazo/logs/location/";
                    File dir = new File(parentDir);
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }
                    Date now = new Date();
                    // One file per logger, named location_log_ plus the date, an underscore, the
                    // hyphenated time and .txt; FileWriter opens it in append mode, so a reused
                    // name adds to the existing file.
                    String fileName =
                        "location_log_" + DATE_FORMAT.format(now) + "_" + TIME_FORMAT.format(now) + ".txt";
                    File file = new File(dir, fileName);
                    writer = new PrintWriter(new FileWriter(file, true));
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to open scan logger", e);
            }
            loggerOpened = true;
        }
        // Skips the write once the writer has reported an error; flush pushes each item to the
        // file at once.
        if (writer != null && !writer.checkError()) {
            writer.write(item);
            writer.flush();
        }
    }
}
