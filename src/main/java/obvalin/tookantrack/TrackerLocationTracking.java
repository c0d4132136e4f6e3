/*
 * Holds the single shared tracking object and the location-mode preference. Callers get the
 * concrete implementation through getInstance and drive it with the start and stop methods.
 */
package obvalin.tookantrack;

import android.content.Context;
import android.location.Location;

import obvalin.tookantrack.appdata.TrackerConstants;
import obvalin.tookantrack.metering.utils.TrackerPrefs;

/**
 * Automatic tracking abstract class
 */
@SuppressWarnings("unused")
public abstract class TrackerLocationTracking {
    
    private static TrackerLocationTrackingImpl sInstance;
    
    /**
     * The context passed on the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static TrackerLocationTracking getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrackerLocationTrackingImpl(context);
        }
        return sInstance;
    }

    public static TrackerConstants.LocationMode getLocationMode(Context context) {
        // An unset preference reads as 2 before it is mapped to a LocationMode.
        int locationModeType = TrackerPrefs.with(context).getInt("t_obvalin_location_mode", 2);
        return TrackerConstants.LocationMode.getLocationMode(locationModeType);
    }

    public static void setLocationMode(Context context, int locationMode) {
        TrackerPrefs.with(context).save("t_obvalin_location_mode", locationMode);
    }

    /*
     * Start tracking the location (only if permissions are enabled)
     */
    public abstract void startLocationTracking(Context context);

    /*
     * Stop tracking the location.
     */
    public abstract void stopLocationTracking(Context context);

    /*
     * Gets the last known location.
     */
    public abstract Location getCurrentLocation(Context context);
}
