/*
 * Geometry helpers for the metering code: distances in metres through Location.distanceBetween,
 * decoding of encoded route polylines, and building the driving-directions request URL.
 */
package obvalin.tookantrack.metering.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances, encoded polylines and the directions URL.
 */
public class TrackerMapUtils {

    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Distance in metres.
     */
    public static double distance(LatLng from, LatLng to) {
        // distanceBetween writes the distance into results[0], so a one-element array is enough.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static double distance(Location from, Location to) {
        return distance(new LatLng(from.getLatitude(), from.getLongitude()), new LatLng(to.getLatitude(), to.getLongitude()));
    }

    /**
     * Decodes Google's encoded polyline format (1e5 precision) into its points.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // Each point is two variable-length numbers, latitude then longitude, each a delta from
        // the previous point. lat and lng add them up in 1e5 units.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, b;
                do {
                    // Subtracting 63 undoes the character offset. The low five bits carry data,
                    // and the 0x20 bit says another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit carries the sign: an odd result is negative. For example, result
                // 3 gives ~1 = -2, and result 4 gives 2.
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // Dividing by 1E5 turns the running integers into degrees, so 3070460 becomes 30.7046.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /**
     * Coordinates are written as Java's double text with no URL escaping, and no api key is added
     * here.
     */
    public static String makeDirectionsURL(LatLng source, LatLng destination) {
        return DIRECTIONS_URL + "?origin=" + source.latitude + "," + source.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude
                + "&sensor=false&mode=driving&alternatives=false";
    }
}
