/*
 * Holds the endpoint paths as compile-time constants, so TApiInterface can use them inside its
 * annotations.
 */
package obvalin.tookantrack.retrofit2;

public interface TApiInventory {
    String START_SHARING = "start_sharing";
    String STOP_SHARING = "stop_sharing";
    String JUNGLE_MAPS_DIRECTION_API = "directions";
    String CREATE_USER_TRACKING_SESSION = "create_sdk_tracking_session";
    String TRACK_AGENT = "sdk_track_agent";
    /**
     * The leading slash makes Retrofit resolve this path against the host root and drop any path
     * in the base URL.
     */
    String GOOGLE_DIRECTION_API = "/maps/api/directions/json";
}
