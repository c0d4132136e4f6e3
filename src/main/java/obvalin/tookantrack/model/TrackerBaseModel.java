package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status and message of a sharing api response; a status other than 200 is a failure.
 */
public class TrackerBaseModel {
    /**
     * A missing status reads as 0, so it counts as a failure.
     */
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("message")
    @Expose
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
