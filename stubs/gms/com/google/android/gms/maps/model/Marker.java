/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. A marker on a map,
 * starting from the options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private float rotation;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        rotation = options.getRotation();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    /** Clockwise rotation in degrees. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Read-back of the stand-in: the image given in the options, null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map; the map no longer lists it. */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
