package obvalin.tookantrack.metering.interfaces;

import android.content.Context;
import android.location.Location;

/**
 * Receives raw GPS fixes and lets the metering code ask for its location fetchers to be rebuilt.
 */
public interface TGPSLocationUpdate {

    /**
     * Getting new location update
     * @param location New location data
     */
    void onGPSLocationChanged(Location location);

    /**
     * refresh location fetcher
     * @param context  {@link Context}
     */
    void refreshLocationFetchers(Context context);

}
