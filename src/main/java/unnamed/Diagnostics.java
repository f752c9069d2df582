/*
 * Warning logs, and a report method that always throws IllegalStateException, so it never returns
 * normally.
 */
package unnamed;

import android.util.Log;

/** Failure reports and warning lines (tag "Zallator"). */
public final class Diagnostics {
    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    public static void log(String message) {
        Log.w("Zallator", message);
    }

    public static void logWith(String prefix, Object value) {
        Log.w("Zallator", prefix + value);
    }
}
