/*
 * Static logging entry points, one per level; each body is empty, so calls such as the resolver's
 * network-error log produce no output.
 */
package obvalin.tookantrack.utils;

public class TrackerLog {
    private static final boolean PRINT = false;
    private static final String TAG = TrackerLog.class.getSimpleName();

    public static void i(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void v(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }
}
