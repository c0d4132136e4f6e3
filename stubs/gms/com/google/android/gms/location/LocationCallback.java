/** Stand-in for Google Play services (not available here): receives location results. */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
