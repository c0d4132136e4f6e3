/*
 * Single-method callback that is handed each changed Location.
 */
package obvalin.tookantrack.metering.interfaces;

import android.location.Location;

public interface TFusedLocationUpdate {
    void onFusedLocationChanged(Location mCurrentLocation);
}
