package obvalin.tookantrack.appdata;

/**
 * this provide all the api keys
 */
public interface TApiKeys {

    /**
     * Request parameter names; each value must match the server's field name exactly, since
     * renaming a constant's value changes the wire format.
     */
    String REQ_APP_ID = "app_id";
    String REQ_APP_CODE = "app_code";
    String REQ_API_KEY = "api_key";
    String REQ_CLIENT_ID = "client_id";
    String REQ_SIGNATURE = "signature";

    String ACCESS_TOKEN = "access_token";
    String REQ_OPTIONS = "options";
    String REQ_JOB_ID = "job_id";
    String REQ_REQUEST_TYPE = "request_type";

    /**
     * stores id that is common in key params
     */
    String REQ_UNIQUE_USER_ID = "unique_user_id";
    String REQ_SESSION_ID = "session_id";
    String REQ_LAT = "lat";
    String REQ_USER_ID = "user_id";
    String REQ_LNG = "lng";
    String REQ_FLEET_ID = "fleet_id";
    String REQ_FLEET_TRACKING = "fleet_tracking";

    //from here region GMS Direction API
    String REQ_ORIGIN = "origin";
    String REQ_DESTINATION = "destination";
    String REQ_WAYPOINTS = "waypoints";
    String REQ_SENSOR = "sensor";
    String REQ_MODE = "mode";
    String REQ_ALTERNATIVES = "alternatives";
    //till here

    String REQ_CHANNEL = "channel";
    String REQ_KEY = "key";
    String REQ_SHARED_SECRET = "shared_secret";

}
