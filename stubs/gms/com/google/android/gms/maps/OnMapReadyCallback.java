/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. Receives the map of
 * a MapView on the main thread.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
