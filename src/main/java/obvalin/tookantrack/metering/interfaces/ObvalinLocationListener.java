package obvalin.tookantrack.metering.interfaces;

import android.location.Location;

/**
 * <h1>ObvalinLocationListener</h1>
 * <p>
 * This is an interface class that makes a user create onLocationArrive while using TRACKER SDK.
 * </p>
 **/

public interface ObvalinLocationListener {

    /**
     * This function is invoked when location is fetched to the location services
     */
    void onLocationArrive(Location location);
}
