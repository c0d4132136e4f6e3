/** Stand-in for Google Play services (not available here): the location requests to check settings for. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    // Kept for completeness; the stand-in's settings check looks only at the GPS provider.
    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = requests;
        this.alwaysShow = alwaysShow;
    }

    public static final class Builder {

        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(
                    Collections.unmodifiableList(new ArrayList<LocationRequest>(requests)), alwaysShow);
        }
    }
}
