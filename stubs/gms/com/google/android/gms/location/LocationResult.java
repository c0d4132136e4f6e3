/** Stand-in for Google Play services (not available here): a batch of location fixes, oldest first. */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        List<Location> copy = locations == null
                ? new ArrayList<Location>()
                : new ArrayList<Location>(locations);
        return new LocationResult(Collections.unmodifiableList(copy));
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
