/**
 * Stand-in for Google Play services' maps (not available here): a plain renderer stand-in that
 * keeps what it was given as state that can be read back and draws nothing. The map of a
 * MapView; it lists its markers and lines and remembers its camera and style.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private LatLng cameraTarget;
    private float cameraZoom;
    private MapStyleOptions mapStyle;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** Nothing is animated: the camera ends where moveCamera would put it. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Keeps the style, or clears it when null; the text is not checked, so this returns true. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    /** Read-back of the stand-in: the markers added and not yet removed, oldest first. */
    public List<Marker> getMarkers() {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /** Read-back of the stand-in: the lines added and not yet removed, oldest first. */
    public List<Polyline> getPolylines() {
        for (Iterator<Polyline> it = polylines.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** Read-back of the stand-in: where the camera was last moved, null before any move. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Read-back of the stand-in: the last zoom given to the camera, 0 before any. */
    public float getCameraZoom() {
        return cameraZoom;
    }

    /** Read-back of the stand-in: the style last set, null when none. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }
}
