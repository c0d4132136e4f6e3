/*
 * Null-tolerant checks and conversions for strings and collections, device queries for
 * connectivity, permissions and the automatic-time setting, and a guarded toast; every method is
 * static and none keeps state.
 */
package obvalin.tookantrack.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Collection;

import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;

/**
 * Small helpers shared by both halves of the SDK.
 */
public class CommonUtils {

    public static boolean internetCheck(Context context) {
        return TrackerMeteringUtils.isDeviceOnline(context);
    }

    public static boolean isEmpty(String value) {
        // Trimming makes whitespace-only text count as empty, so "  " gives true here and false
        // from hasData.
        return value == null || value.trim().isEmpty();
    }

    public static boolean hasData(String value) {
        return !isEmpty(value);
    }

    public static boolean hasData(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * 0 when the value is absent or not a number.
     */
    public static double toDouble(String value) {
        try {
            // Catching Exception covers both null input, for which parseDouble throws
            // NullPointerException, and text such as "abc"; "12.5" gives 12.5.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        // Returns the same reference, so the check can wrap an argument inline.
        return value;
    }

    public static String assign(String value) {
        return assign(value, "");
    }

    public static String assign(String value, String fallback) {
        // A null or blank value yields the fallback; the one-argument form falls back to the empty
        // string.
        return hasData(value) ? value : fallback;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The device's "automatic date and time" setting.
     */
    public static boolean isTimeAutomatic(Context context) {
        // From API 17 the setting is read from Settings.Global, before that from Settings.System;
        // an absent setting reads as 0, so false.
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
    }

    /**
     * Shows the message to the user; the activity may be gone by the time this runs.
     */
    public static void snackBar(Activity activity, String message, int duration) {
        // A blank message is skipped as well as a null activity; what is shown is a Toast.
        if (activity == null || isEmpty(message)) {
            return;
        }
        Toast.makeText(activity, message, duration).show();
    }
}
