/*
 * Gson model of an API reply that inherits the base status and message fields and adds the nested
 * "data" object.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackerData extends TrackerBaseModel {

    @SerializedName("data")
    @Expose
    private TrackerDataPojo data;

    public TrackerDataPojo getData() {
        return data;
    }

    public void setData(TrackerDataPojo data) {
        this.data = data;
    }

}
