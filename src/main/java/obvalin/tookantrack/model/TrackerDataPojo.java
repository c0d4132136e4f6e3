/*
 * Gson model of the reply's "data" object, reading "session_id" into a field exposed only through
 * a getter.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackerDataPojo {

    @SerializedName("session_id")
    @Expose
    private String sessionId;

    @SerializedName("session_url")
    public String getSessionId() {
        return sessionId;
    }


}
