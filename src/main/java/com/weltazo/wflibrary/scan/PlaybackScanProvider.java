/*
 * Replays recorded scans from an asset file to listeners as if they were live scans. The
 * constructor opens the file, reads the first line ahead and decides from it whether lines begin
 * with a timestamp. The first registered listener then starts a playback thread of the matching
 * kind. That thread pulls lines one at a time, parses them into DeviceRssi lists (and, in BLE
 * mode, running averages per device), sleeps between lines and publishes results to all listeners.
 * dispose interrupts the thread and closes the reader.
 */
package com.weltazo.wflibrary.scan;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.weltazo.sdk.FeatureFlags;
import com.weltazo.sdk.RuntimeConfig;
import com.weltazo.wflibrary.support.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A fake scan provider that plays back scans from an asset file to its scan listeners. The file must exist.
 */
public class PlaybackScanProvider extends ScanIntervalPolicy {
    private static final String TAG = PlaybackScanProvider.class.getSimpleName();
    private static final boolean DEBUG_LOG = FeatureFlags.enabled & false;
    private PlaybackThread playbackThread;
    /**
     * One line of lookahead: readNextLine returns this line and reads the next. This lets the
     * constructor inspect the first line without consuming it.
     */
    private String pendingLine = null;

    // Scan type of the played back file ("BLE" or "WIFI")
    private final String scanMode;

    private BufferedReader reader;

    // 1 if the lines of the file start with a timestamp, 0 otherwise (played back with a jittered clock).
    private final int hasTimestamps;


    @Override
    public List<DeviceRssi> getLastResult() {
        // Null before the first registration or after dispose. Otherwise this is whatever the
        // thread last produced, which depends on its kind.
        return playbackThread != null ? playbackThread.getResults() : null;
    }

    @Override
    public void clearLastResult() {
        // Nothing to do here since it changes with every scan
    }

    @Override
    public void register(ScanListener eventConsumer) {
        super.register(eventConsumer);
        // Only a registration that brings the listener count to one starts a thread; later
        // listeners just receive what it publishes.
        if (size() == 1 && playbackThread == null) {
            if (hasTimestamps == 0) {
                playbackThread = new JitteredPlaybackThread(this);
            } else {
                playbackThread = new TimestampedPlaybackThread(this);
            }
            playbackThread.start();
        }
    }

    public PlaybackScanProvider(Context context, String fileName, String scanMode) {
        this.scanMode = scanMode;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            pendingLine = reader.readLine();

            // Test the first line, to see whether the file is timestamped
            int firstColonIndex = pendingLine.indexOf(",");
            // For "1500,ab|-60", the text before the first comma is "1500", which matches a signed
            // integer, so playback is timestamped. For "ab|-60,cd|-70" the prefix "ab|-60" does
            // not match, so jittered playback is used. A line without any comma always counts as
            // untimestamped.
            if (firstColonIndex != -1
                    && pendingLine.substring(0, firstColonIndex).matches("^(\\+|-)?\\d+$")) { // Signed or unsigned
                // integer
                hasTimestamps = 1;
            } else {
                hasTimestamps = 0;
            }
        } catch (IOException e) {
            // Failing to open the asset or read its first line becomes an unchecked
            // IllegalStateException, so construction fails outright.
            throw new IllegalStateException("Unable to open playback file", e);
        }
    }

    public PlaybackScanProvider(Context context, String scanMode) {
        this(context, "scan_log.txt", scanMode);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Closing the reader after interrupting makes a thread that is still running get null from
        // readNextLine, because the failed read is caught there, and its loop then ends.
        if (playbackThread != null) {
            playbackThread.stopThread();
            playbackThread = null;
        }
        IoUtils.close(reader);
    }

    /**
     * Returns the pending line and reads the next one ahead. The result is null at end of file,
     * when there is no reader, or when the read fails; in that last case the pending line is lost.
     */
    private String readNextLine() {
        String returnLine = null;

        if (reader != null) {
            try {
                String line = pendingLine;
                pendingLine = reader.readLine();

                if (line != null && DEBUG_LOG) {
                    Log.i(TAG, "Read line:" + line);
                }
                returnLine = line;
            } catch (IOException e) {
                Log.e(TAG, "Fail to read scan log line", e);
            }
        }

        return returnLine;
    }

    private abstract class PlaybackThread extends Thread {
        protected final PlaybackScanProvider owner;
        protected final Map<String, RunningAverage> rssiByDevice = new ConcurrentHashMap<>();
        /**
         * Counts lines toward the current publish cycle.
         */
        private int lineCount = 0;
        private final int cyclesPerPublish = RuntimeConfig.getLevel(); // Cycles between publishing scan results


        public PlaybackThread(PlaybackScanProvider owner) {
            this.owner = owner;
        }

        private synchronized void stopThread() {
            interrupt();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                while (!Thread.currentThread().isInterrupted()) {

                    // With level 3, lines one to three raise the count to 3, and the third line
                    // publishes. lineCount is not reset after that, so from the fourth line on
                    // every line clears the averages first and then publishes on its own.
                    if (lineCount >= cyclesPerPublish) {
                        // Publish cycle is complete, zero out readings and start again
                        rssiByDevice.clear();
                    } else {
                        lineCount += 1;
                    }

                    String line = owner.readNextLine();
                    // End of file ends the thread without a final publish.
                    if (line == null) {
                        break;
                    }
                    processLine(line);
                    // The sleep comes after processing, so its length is set by the line just
                    // read.
                    Thread.sleep(getSleepMs());

                    if (lineCount >= cyclesPerPublish) {
                        List<DeviceRssi> rssis = getResults();
                        if (rssis != null) {
                            owner.publishToAll(rssis);
                        }
                    }

                }
            } catch (InterruptedException e) {
                // Ok to swallow
            }
        }

        protected abstract long getSleepMs();

        protected abstract void processLine(String line);

        protected abstract List<DeviceRssi> getResults();

        /**
         * Splits a line on commas into "deviceId|rssi" tokens; a first token with no "|" is read
         * as a timestamp. Example: "ab|-60,cd|-70" gives two DeviceRssi entries. DeviceRssi
         * rejects an RSSI outside -120 to -1 with IllegalArgumentException, which is not caught on
         * the way out of run and ends the thread.
         */
        protected final List<DeviceRssi> parseLine(String line) {

            List<DeviceRssi> deviceRssis = new ArrayList<>();

            StringTokenizer tokenizer = new StringTokenizer(line, ",");
            long timeMillis = 0L;

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                // Should split into [deviceId, rssi]
                String[] items = token.split("[|]");

                if (timeMillis == 0L && items.length == 1) {

                    timeMillis = Long.parseLong(items[0]);

                } else {
                    String deviceId = items[0];
                    int rssi = Integer.parseInt(items[1]);
                    // Only BLE mode feeds the per-device running averages; WIFI mode keeps just
                    // the per-line list.
                    if (owner.scanMode.equals("BLE")) {
                        if (!rssiByDevice.containsKey(deviceId)) {
                            rssiByDevice.put(deviceId, new RunningAverage(rssi));
                        } else {
                            rssiByDevice.get(deviceId).addSample(rssi);
                        }
                    }
                    deviceRssis.add(new DeviceRssi(deviceId, rssi));
                }
            }

            return deviceRssis;
        }
    }

    /**
     * Plays back with a jittered time between consecutive scans, using a random offset within a given interval.
     */
    private final class JitteredPlaybackThread extends PlaybackThread {

        /**
         * Replaced by every line, so it holds only the most recent line's readings, even in BLE
         * mode.
         */
        private List<DeviceRssi> latestResults;
        private final Random random = new Random();
        private final long jitterMs = 500;
        private final long baseSleepMs = 1000;

        public JitteredPlaybackThread(PlaybackScanProvider owner) {
            super(owner);
        }

        @Override
        protected final long getSleepMs() {
            // The remainder keeps the sign of nextLong, so the offset lies between -499 and 499
            // and the sleep between 501 and 1499 ms. For example, -1234 % 500 is -234, which gives
            // 766 ms.
            return baseSleepMs + (random.nextLong() % jitterMs);
        }

        @Override
        protected final List<DeviceRssi> getResults() {
            return latestResults;
        }

        @Override
        protected final void processLine(String line) {
            // Parse the whole line as DeviceRssi entries
            latestResults = parseLine(line);
        }
    }

    /**
     * Sleeps between scans for the difference between the timestamps of consecutive lines.
     */
    private final class TimestampedPlaybackThread extends PlaybackThread {

        /**
         * The gap between the last two timestamps, used as the next sleep.
         */
        private long lastDelta = 0;
        private long lastTimestamp = 0;
        private List<DeviceRssi> timedResults;

        public TimestampedPlaybackThread(PlaybackScanProvider owner) {
            super(owner);
        }

        @Override
        protected final long getSleepMs() {
            return lastDelta;
        }

        @Override
        protected final List<DeviceRssi> getResults() {
            // WIFI mode returns only the last line's readings; BLE mode returns averages gathered
            // since the last clear.
            if(owner.scanMode.equals("WIFI")){
                return timedResults;
            }else{
                // In BLE mode, a new list is built from each device's running average.
                List<DeviceRssi> averaged = new ArrayList<>();
                for (Map.Entry<String, RunningAverage> entry : rssiByDevice.entrySet()) {
                    if (DEBUG_LOG) {
                        Log.d(TAG, "Device: " + entry.getKey() + " Averaged RSSI: " + entry.getValue().average());
                    }
                    averaged.add(new DeviceRssi(entry.getKey(), entry.getValue().average()));
                }
                return averaged;
            }
        }

        @Override
        protected final void processLine(String line) {
            // Read the timestamp to compute the delay, then parse the rest as DeviceRssi entries
            int timeEnd = line.indexOf(",");
            if (timeEnd == -1) {
                timeEnd = line.length();
            }
            long timestamp = Long.parseLong(line.substring(0, timeEnd));

            // The first line sets lastTimestamp to itself, so its delta and the first sleep are 0.
            // Timestamps of 1000, 1500 and 1300 give deltas of 0, 500 and -200. Timestamps must
            // therefore not decrease, because a negative value makes Thread.sleep throw
            // IllegalArgumentException.
            if (lastTimestamp == 0L) {
                lastTimestamp = timestamp;
            }
            lastDelta = timestamp - lastTimestamp;
            lastTimestamp = timestamp;

            // With no comma, timeEnd equals the line length. Math.min then keeps substring in
            // range, and the empty rest parses to an empty list.
            timedResults = parseLine(line.substring(Math.min(timeEnd + 1, line.length())));
        }
    }
}
