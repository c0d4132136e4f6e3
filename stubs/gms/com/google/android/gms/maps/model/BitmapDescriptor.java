/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. An image for a
 * marker, kept as the drawable resource id it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
