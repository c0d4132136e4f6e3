/*
 * Retrofit declarations for the two sharing calls: each posts the given map as form-encoded fields
 * to its inventory path and yields a TrackerData reply.
 */
package obvalin.tookantrack.retrofit2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import obvalin.tookantrack.model.TrackerData;

public interface TrackerApiInterface {

    @FormUrlEncoded
    @POST(TrackerApiInventory.START_SHARING)
    Call<TrackerData> startSharing(@FieldMap Map<String, String> postDataParams);


    @FormUrlEncoded
    @POST(TrackerApiInventory.STOP_SHARING)
    Call<TrackerData> stopSharing(@FieldMap Map<String, String> postDataParams);
}
