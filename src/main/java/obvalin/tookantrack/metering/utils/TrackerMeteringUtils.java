/*
 * Device helpers for the metering code: clearing the cache directory, checking connectivity,
 * reading the battery percentage and comparing doubles. Each call reads fresh state from the
 * system and keeps nothing between calls.
 */
package obvalin.tookantrack.metering.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.io.File;

/**
 * Device helpers for the metering code.
 */
public class TrackerMeteringUtils {

    /**
     * Empties the app's cache directory.
     */
    public static void deleteCache(Context context) {
        try {
            // Any exception while deleting is printed and swallowed, so the caller never learns
            // the cache was only partly cleared.
            deleteDir(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth first, because a directory must be empty before it can be deleted. The starting
     * directory itself is kept. A plain file or an unreadable directory returns at once, because
     * listFiles gives null for it.
     */
    private static void deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteDir(child);
            child.delete();
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service and no active network both count as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Battery level in percent, or -1 when the system does not tell it.
     */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery intent returns its last value without
        // subscribing to updates.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division gives the percentage: level 45 of scale 50 gives 90. A missing extra or
        // a scale of zero or less yields -1, which also avoids dividing by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /**
     * -1, 0 or 1 as first is less than, equal to or greater than second.
     */
    public static int compareDouble(double first, double second) {
        // Double.compare treats NaN as greater than every other value and -0.0 as less than 0.0,
        // unlike the < and == operators.
        return Double.compare(first, second);
    }
}
