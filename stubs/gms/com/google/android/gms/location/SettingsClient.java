/** Stand-in for Google Play services (not available here): checks that the GPS provider is enabled. */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds when the GPS provider is enabled; otherwise fails with a
     * {@link ResolvableApiException} whose resolution opens the location settings screen.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The requests are ignored, whereas Play services checks them against all location
        // settings.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task.forResult(new LocationSettingsResponse());
        }
        return Task.forException(new ResolvableApiException(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "GPS provider is disabled",
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
