package obvalin.tookantrack.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response envelope of the customer-side api: status, message and a payload read later with
 * toResponseModel.
 */
public class TBaseModel {
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The "data" payload as the given class.
     */
    public <T> T toResponseModel(Class<T> type) {
        // A missing or JSON-null data gives null.
        return new Gson().fromJson(data, type);
    }
}
