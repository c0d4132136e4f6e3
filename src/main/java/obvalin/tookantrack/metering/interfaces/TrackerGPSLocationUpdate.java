package obvalin.tookantrack.metering.interfaces;

import android.content.Context;
import android.location.Location;

/**
 * <h1>TrackerGPSLocationUpdate</h1>
 * <p>
 * This is an interface class that makes a user create onGPSLocationChanged while using TRACKER SDK.
 * </p>
 **/

public interface TrackerGPSLocationUpdate {

    /**
     * This function is invoked when location is updated from Tracker GPS tracking
     */
    void onGPSLocationChanged(Location location);

    /**
     * This function is invoked to refresh the location fetches
     */
    void refreshLocationFetchers(Context context);

}
