/*
 * Runs location tracking through one TrackerMeter, created in the constructor and recreated if
 * null. Starting is refused unless fine-location permission is held, while stopping always reaches
 * the meter.
 */
package obvalin.tookantracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import obvalin.tookantracker.metering.TrackerLocationUtils;
import obvalin.tookantracker.metering.TrackerMeter;
import obvalin.tookantracker.metering.utils.TrackerPrefs;
import obvalin.tookantracker.utils.TrackerLog;

/**
 * This class is implementation of TrackerLocationTracking
 */
public class TrackerLocationTrackingImpl extends TrackerLocationTracking {
    /**
     * Each construction resets the "t_hit_in_progress" preference to false.
     */
    public TrackerLocationTrackingImpl(Context context) {
        meter = new TrackerMeter(context);
        TrackerPrefs.with(context).save("t_hit_in_progress", false);
    }

    @Override
    public void startLocationTracking(Context context) {
        // Returns silently, without notifying anyone, when permission is missing, so the meter is
        // not started.
        if (!arePermissionsEnabled(context)) {
            return;
        }
        if (meter == null) meter = new TrackerMeter(context);
        meter.start();
    }

    @Override
    public void stopLocationTracking(Context context) {
        // No permission check here, so stopping works even after permission has been revoked.
        if (meter == null) meter = new TrackerMeter(context);
        meter.stop();
    }

    @Override
    public Location getCurrentLocation(Context context) {
        return TrackerLocationUtils.getLastLocation(context);
    }

    /**
     * Permissions scenario when SDK_INT >= 23 :
     * Check if the devices satisfies all the required permissions for location aspect.
     *
     * @param context Context
     * @return true if permissions are granted else false
     */
    public static boolean arePermissionsEnabled(Context context) {
        // Below API 23 location permissions are granted at install time, so nothing needs
        // checking.
        if (Build.VERSION.SDK_INT < 23)
            return true;

        // Only fine location is accepted; a device granted coarse location alone still returns
        // false.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            TrackerLog.w("Location sdk error", "Please verify permissions. Have you enabled the required permissions ? " + Manifest.permission.ACCESS_FINE_LOCATION + " permission not granted.");
            return false;
        }
        return true;
    }

    TrackerMeter meter;

}
