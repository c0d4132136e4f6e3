package obvalin.tookantrack.metering.interfaces;

import android.location.Location;

/**
 * Callback invoked when a location arrives.
 */
public interface LocationListener extends ObvalinLocationListener {
    /**
     * Called once for each location delivered to this listener.
     */
    void onLocationArrive(Location location);
}
