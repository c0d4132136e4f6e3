/*
 * Thin wrappers over android.util.Log that write only while the shared PRINT flag is true, so all
 * SDK logging is silent until a caller switches it on.
 */
package obvalin.tookantrack.utils;

import android.util.Log;

public class TLog {
    /**
     * Public and mutable; it is read on every call, so changing it takes effect for later log
     * calls.
     */
    public static boolean PRINT = false;

    private static final String TAG = TLog.class.getSimpleName();

    public static void i(String tag, String message) {
        if (PRINT) {
            Log.i(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (PRINT) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (PRINT) {
            Log.e(tag, message);
        }
    }

    public static void v(String tag, String message) {
        if (PRINT) {
            Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (PRINT) {
            Log.w(tag, message);
        }
    }

}
