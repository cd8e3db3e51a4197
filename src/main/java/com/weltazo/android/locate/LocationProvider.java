/*
 * Base for location providers that publish LocationEntity results to registered consumers and can
 * also append each published result to a log file on external storage. The constructor reads the
 * stored user logging preference only when the provider is smart and the init state has tracing
 * on, while setLoggingEnabled can switch logging later either way. The log writer is opened either
 * at construction or lazily on the first publish after logging is on. Writing never blocks
 * delivery, and dispose closes the writer after the superclass releases its consumers.
 */
package com.weltazo.android.locate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.InitLocationState;
import com.weltazo.wflibrary.file.TimestampedFileName;
import com.weltazo.wflibrary.support.ConsumerPublisher;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

@Keep
public abstract class LocationProvider extends ConsumerPublisher<LocationEntity, LocationConsumer> {

    private static final String LOG_TAG = LocationProvider.class.getSimpleName();
    private static final String LOG_DIR_PATH = "/Weltazo/logs/provider/";

    private PrintWriter logStream;
    private boolean isEnabled = true;
    private boolean traceEnabled = false;
    private boolean loggingEnabled = false;
    private boolean logFileCreated = false;

    /**
     * isSmartProvider is a virtual call, so a subclass override decides this before the subclass
     * constructor body has run.
     */
    public LocationProvider(Context context, InitLocationState state) {
        if (isSmartProvider() && state.isTraceEnabled()) {
            traceEnabled = state.isTraceEnabled();
            if (FeatureFlags.enabled) Log.d(LOG_TAG, "Trace enabled: " + traceEnabled);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            loggingEnabled = prefs.getBoolean("weltazo:user_enabled_logging", false);
            if (FeatureFlags.enabled) Log.d(LOG_TAG, "Logging enabled: " + loggingEnabled);
            if (loggingEnabled && ! logFileCreated) {
                initLoggingEnvironment();
            }
        }
    }

    /**
     * If external storage is not mounted, no writer is created but logFileCreated is still set, so
     * later publishes don't retry. If the directory can't be created, the method returns before
     * setting the flag, so the next publish tries again. If opening the file throws, logStream
     * stays null and nothing is ever written.
     */
    private void initLoggingEnvironment() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File logDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    LOG_DIR_PATH);
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    return;
                }
            }

            File logFile = new File(logDir, TimestampedFileName.withTimestamp("provider"));
            try {
                // Append mode, so a name collision extends the existing file instead of truncating
                // it.
                logStream = new PrintWriter(new FileWriter(logFile, true));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        logFileCreated = true;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        if (FeatureFlags.enabled) Log.d(LOG_TAG, "Logging changed:" + loggingEnabled);
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isTraceEnabled() {
        if (FeatureFlags.enabled) Log.d(LOG_TAG, "Get trace enabled: " + traceEnabled);
        return traceEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Always true here; a subclass returning false skips the trace and logging setup in the
     * constructor.
     */
    public boolean isSmartProvider() {
        return true;
    }

    @Override
    public void publishToAll(LocationEntity data) {
        // Opens the log lazily when logging was enabled after construction through
        // setLoggingEnabled.
        if (!logFileCreated && loggingEnabled) {
            initLoggingEnvironment();
        }
        try {
            // checkError flushes and reports any earlier write failure. Once the flag is set it
            // stays set, so logging stops for the rest of this provider's life.
            if (logStream != null && !logStream.checkError() && loggingEnabled) {
                logStream.write(toLogString(data));
                logStream.flush();
            }
        } catch (Exception e) {
            if (FeatureFlags.enabled) Log.e(LOG_TAG, "Unable to write locator results to log file", e);
        } finally {
            // The finally block hands the entity to consumers whether the log write succeeded, was
            // skipped or threw.
            super.publishToAll(data);
        }
    }

    /**
     * One comma-separated line per result: wall-clock millis, x, y, mapId. For example, x=120,
     * y=45, mapId=7 gives "<millis>,120,45,7".
     */
    private static String toLogString(LocationEntity entity) {
        StringBuilder builder = new StringBuilder();
        builder.append(System.currentTimeMillis());
        builder.append(',').append(entity.xCoordinate).append(',').append(entity.yCoordinate);
        builder.append(',').append(entity.mapId).append('\n');
        return builder.toString();
    }

    @Override
    public synchronized void dispose() {
        super.dispose();
        IoUtils.close(logStream);
    }
}
