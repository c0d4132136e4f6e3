/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. Makes marker images;
 * the resource is not loaded.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Works before the maps are initialized, unlike Google Play services, which throws until
        // then.
        return new BitmapDescriptor(resourceId);
    }
}
