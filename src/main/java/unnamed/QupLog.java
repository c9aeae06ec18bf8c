/*
 * The level and the debug flag are static, shared by all callers and set by init. Before init the
 * level is INFO and debug is off.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

/**
 * The app's event log: one line per event, its name and data as JSON, in the Android log. The
 * fleet sets the level (an android.util.Log priority: entries below it are dropped); debug writes
 * every entry whatever the level.
 */
public final class QupLog {
    private static int level = Log.INFO;
    private static boolean debug;

    private QupLog() {
    }

    public static void init(int logLevel, boolean debugMode) {
        level = logLevel;
        debug = debugMode;
    }

    public static void i(String tag, String event, JSONObject data) {
        write(Log.INFO, tag, event, data);
    }

    public static void d(String tag, String event, JSONObject data) {
        write(Log.DEBUG, tag, event, data);
    }

    private static void write(int priority, String tag, String event, JSONObject data) {
        // Example: with the level at Log.INFO (4), d writes at DEBUG (3) and is dropped unless
        // debug is on; a null data prints as "null".
        if (debug || priority >= level) {
            Log.println(priority, tag, event + " " + data);
        }
    }
}
