/*
 * Extends TBaseModel with the response's "data" object, which Gson maps into TrackingData through
 * the SerializedName annotation.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TData extends TBaseModel {
    @SerializedName("data")
    @Expose
    private TrackingData data;

    public TrackingData getData() {
        return data;
    }

    public void setData(TrackingData data) {
        this.data = data;
    }
}
