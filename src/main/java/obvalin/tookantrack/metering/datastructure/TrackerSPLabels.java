package obvalin.tookantrack.metering.datastructure;

/**
 * <h1>TrackerSPLabels</h1>
 * <p>
 * This is a data structure class that handles all the Shared Preference related labels
 * </p>
 **/

public class TrackerSPLabels {

    /**
     * Keys under which tracking state is stored in shared preferences. Renaming any value makes
     * data already stored under the old key unreadable.
     */
    public static final String LOCATION_LAT = "SP_location_lat";
    public static final String LOCATION_LNG = "SP_location_lng";
    public static final String TOTAL_DISTANCE = "SP_total_distance";
    public static final String LOCATION_TIME = "SP_location_time";
    public static final String TRACKING = "SP_tracking";
    public static final String TOTAL_HAVERSINE_DISTANCE = "SP_total_haversine_distance";
    public static final String METERING_STATE = "SP_meteringstate";
    /**
     * Unlike the other keys this one has no SP_ prefix, so it must be kept exactly as written.
     */
    public static final String GPS_GSM_DISTANCE_COUNT = "GpsGsmDistanceCount";
    public static final String GPS_STATE = "SP_gps_state";
    public static final String METER_START = "SP_meter_start";
}
