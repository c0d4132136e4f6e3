/*
 * Maps three JSON fields, session_id, latitude and longitude, onto Java fields through Gson
 * annotations and exposes them read-only. Coordinates stay as strings, so any parsing is left to
 * the caller.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackAgentData {

    @SerializedName("session_id")
    @Expose
    private String sessionId;
    @SerializedName("latitude")
    @Expose
    private String latitude;
    @SerializedName("longitude")
    @Expose
    private String longitude;

    public String getSessionId() {
        return sessionId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
