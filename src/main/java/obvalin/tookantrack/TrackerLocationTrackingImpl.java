/*
 * Turns start and stop requests into calls on a TrackerMeter, and starts the meter only when fine
 * location permission is held.
 */
package obvalin.tookantrack;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import obvalin.tookantrack.metering.TrackerLocationUtils;
import obvalin.tookantrack.metering.TrackerMeter;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.TrackerLog;

/**
 * Performs the automatic tracking of the location using TrackerMeter.
 */
public class TrackerLocationTrackingImpl extends TrackerLocationTracking {

	TrackerMeter meter;

	/**
	 * Clears the in-progress flag in preferences each time an instance is built.
	 */
	public TrackerLocationTrackingImpl(Context context) {
        meter = new TrackerMeter(context);
        TrackerPrefs.with(context).save("t_hit_in_progress", false);
	}

	public static boolean arePermissionsEnabled(Context context) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed;
        // from 23 up, only ACCESS_FINE_LOCATION is checked.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
            TrackerLog.w("Location sdk error", "Please verify permissions. Have you enabled the required permissions ? ACCESS_FINE_LOCATION permission not granted.");
		}
		return false;
	}

	@Override
	public void startLocationTracking(Context context) {
		if (arePermissionsEnabled(context)) {
			// Recreates the meter if it is null, then starts it; without permission the call does
			// nothing beyond the logged warning.
			if (meter == null) {
                meter = new TrackerMeter(context);
			}
			meter.start();
		}
	}

	@Override
	public void stopLocationTracking(Context context) {
		// Stop skips the permission check, so a meter is created when needed just so it can be
		// stopped.
		if (meter == null) {
            meter = new TrackerMeter(context);
		}
		meter.stop();
	}

	@Override
	public Location getCurrentLocation(Context context) {
        return TrackerLocationUtils.getLastLocation(context);
	}

}
