/*
 * Maps a response's session_id and jobs_data entries onto a session id string and a JobsData
 * object, both read-only once filled.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackingData {

    @SerializedName("session_id")
    @Expose
    private String sessionId;
    @SerializedName("jobs_data")
    @Expose
    private JobsData jobs_data;

    public String getSessionId() {
        return sessionId;
    }

    public JobsData getJobsData() {
        return jobs_data;
    }

}
