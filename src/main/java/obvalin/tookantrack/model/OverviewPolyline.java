package obvalin.tookantrack.model;

/**
 * The route's whole path as an encoded polyline.
 */
public class OverviewPolyline {
    /**
     * Decode with TrackerMapUtils.decodeDirectionsPolyline; null when absent.
     */
    private String points;

    public String getPoints() {
        return points;
    }
}
