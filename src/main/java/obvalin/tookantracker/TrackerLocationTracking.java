/*
 * Gives one shared tracking object, always a TrackerLocationTrackingImpl, created on first
 * request. Also stores an integer location mode in TrackerPrefs and turns it back into a
 * LocationMode value when read.
 */
package obvalin.tookantracker;

import android.content.Context;
import android.location.Location;

import obvalin.tookantracker.appdata.TrackerConstants;
import obvalin.tookantracker.metering.utils.TrackerPrefs;

/**
 * Entry point for starting and stopping location tracking and for storing the preferred location mode.
 */
public abstract class TrackerLocationTracking {
    /**
     * Only the context of the first call is used to build the instance; later contexts are
     * ignored.
     */
    public static TrackerLocationTracking getInstance(Context context) {
        if (sInstance == null)
            sInstance = new TrackerLocationTrackingImpl(context);
        return sInstance;
    }

    private static TrackerLocationTrackingImpl sInstance;

    public abstract void startLocationTracking(Context context);
    public abstract void stopLocationTracking(Context context);
    public abstract Location getCurrentLocation(Context context);

    final private static String LOCATION_MODE = "t_obvalin_location_mode";

    public static TrackerConstants.LocationMode getLocationMode(Context context) {
        // An unset preference reads as 2 before being mapped.
        int mode = TrackerPrefs.with(context).getInt(LOCATION_MODE , 2);
        return TrackerConstants.LocationMode.getLocationMode(mode);
    }

    /**
     * The code is saved without checking; mapping to a mode happens only in getLocationMode.
     */
    public static void setLocationMode(Context context, int locationModeCode) {
        TrackerPrefs.with(context).save(LOCATION_MODE, locationModeCode);
    }
}
