/*
 * Subscribes to fused location updates at high accuracy and passes the latest fix of each result
 * to the static TrackerGpsDistanceCalculator.gpsLocationUpdate listener. connect starts the
 * updates and destroy removes the same callback, so both must be called on the same instance.
 * Fixes that arrive while that listener is null are dropped.
 */
package obvalin.tookantrack.metering;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * High-accuracy fused updates for the metering service; each fix goes to
 * TrackerGpsDistanceCalculator.gpsLocationUpdate.
 */
public class FusedLocationFetcherBackgroundHigh {

    private final long requestInterval;
    private final FusedLocationProviderClient fusedLocationClient;
    /**
     * A single callback instance is kept so that removeLocationUpdates in destroy can match the
     * registration made in connect.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest fix of a result is forwarded; any earlier fixes delivered in the
            // same batch are ignored.
            Location location = locationResult.getLastLocation();
            if (location != null && TrackerGpsDistanceCalculator.gpsLocationUpdate != null) {
                TrackerGpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
            }
        }
    };

    public FusedLocationFetcherBackgroundHigh(Context context, long requestInterval) {
        this.requestInterval = requestInterval;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @SuppressWarnings("MissingPermission")
    public void connect() {
        // The fastest interval is half the requested one: a 10000 ms interval lets fixes arrive as
        // often as every 5000 ms.
        LocationRequest locationRequest = new LocationRequest()
                .setInterval(requestInterval)
                .setFastestInterval(requestInterval / 2)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Delivery goes to the main looper, so the listener runs on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    public void destroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
