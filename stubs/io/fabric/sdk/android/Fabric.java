// Stand-in for the Fabric kit entry point that starts Crashlytics: records the kits started and the log lines.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Object> KITS = new ArrayList<>();
    private static final Logger LOGGER = new Logger();

    /** Starts the kits. */
    public static synchronized void with(Context context, Object... kits) {
        // Records only; Fabric initializes each kit.
        KITS.addAll(Arrays.asList(kits));
    }

    public static synchronized List<Object> getKits() {
        return new ArrayList<>(KITS);
    }

    /** The kits' logger. */
    public static Logger getLogger() {
        return LOGGER;
    }

    public static class Logger {
        private final List<String> lines = new ArrayList<>();

        /** Logs an error. */
        public synchronized void e(String tag, String message) {
            Log.e(tag, message);
            lines.add(tag + ": " + message);
        }

        public synchronized List<String> getLines() {
            return new ArrayList<>(lines);
        }
    }
}
