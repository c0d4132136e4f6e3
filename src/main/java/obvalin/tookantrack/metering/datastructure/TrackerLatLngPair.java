package obvalin.tookantrack.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A counted segment; two pairs are equal when they have the same source and the same destination,
 * so a segment is added to the total distance once. The distance is given for the caller's
 * reading only.
 */
public class TrackerLatLngPair {

    private final LatLng source, destination;

    public TrackerLatLngPair(LatLng source, LatLng destination, double deltaDistance) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TrackerLatLngPair)) {
            return false;
        }
        TrackerLatLngPair other = (TrackerLatLngPair) o;
        // Direction counts: A to B is not equal to B to A.
        return source.equals(other.source) && destination.equals(other.destination);
    }

    @Override
    public int hashCode() {
        // Matches equals. LatLng compares exact doubles, so ends that differ slightly make a
        // different segment.
        return 31 * source.hashCode() + destination.hashCode();
    }
}
