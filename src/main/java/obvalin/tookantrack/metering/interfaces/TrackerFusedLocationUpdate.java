package obvalin.tookantrack.metering.interfaces;

import android.location.Location;

/**
 * <h1>TrackerFusedLocationUpdate</h1>
 * <p>
 * This is an interface class that makes a user create onFusedLocationChanged while using TRACKER SDK.
 * </p>
 **/

public interface TrackerFusedLocationUpdate {

    /**
     * This function is invoked when location is fetched to the location services
     */
    void onFusedLocationChanged(Location location);
}
