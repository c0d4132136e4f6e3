/**
 * Stand-in for Google Play services (not available here): location updates taken from the
 * platform GPS provider through {@link LocationManager}.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners =
            new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * Registers for GPS fixes at the request's interval, delivered on {@code looper} (if null,
     * the calling thread's looper, else the main looper). A callback registered again replaces
     * its earlier registration. Throws {@link SecurityException} without location permission.
     */
    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        Looper deliveryLooper = looper;
        if (deliveryLooper == null) {
            deliveryLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix arrives as its own one-item result, never as a batch.
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        LocationManager locationManager = locationManager();
        synchronized (listeners) {
            LocationListener previous = listeners.remove(callback);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            // Only GPS is used, with no minimum distance, unlike the fused provider.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    listener, deliveryLooper);
            listeners.put(callback, listener);
        }
        return Task.forResult(null);
    }

    /** Stops the updates registered for {@code callback}; does nothing if there are none. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Task.forResult(null);
    }

    /** The device's one location service, whichever context the client was made with. */
    private LocationManager locationManager() {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
