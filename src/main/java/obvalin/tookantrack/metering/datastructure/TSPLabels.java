/*
 * Holds constant string labels for metering values such as the last location, distances, tracking
 * and meter state. Code that writes an entry and code that reads it can share one spelling.
 */
package obvalin.tookantrack.metering.datastructure;

public class TSPLabels {
    public static final String LOCATION_LAT = "SP_location_lat";
    public static final String LOCATION_LNG = "SP_location_lng";
    public static final String TOTAL_DISTANCE = "SP_total_distance";
    public static final String LOCATION_TIME = "SP_location_time";
    public static final String TRACKING = "SP_tracking";
    public static final String TOTAL_HAVERSINE_DISTANCE = "SP_total_haversine_distance";
    public static final String METERING_STATE = "SP_meteringstate";
    /**
     * This is the only label here without the SP_ prefix. Its text must stay exactly as it is for
     * any lookup that matches on it.
     */
    public static final String GPS_GSM_DISTANCE_COUNT = "GpsGsmDistanceCount";
    public static final String GPS_STATE = "SP_gps_state";
    public static final String METER_START = "SP_meter_start";
}
