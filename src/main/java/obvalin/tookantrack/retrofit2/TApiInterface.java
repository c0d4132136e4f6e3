/*
 * Declares the Retrofit service whose methods Retrofit turns into HTTP calls for the tracking
 * endpoints, with paths taken from TApiInventory. Four POSTs send form-encoded field maps, one
 * POST sends a JSON body, and one GET sends query parameters. Each method returns a Call, which
 * the caller enqueues with a callback such as TResponseResolver.
 */
package obvalin.tookantrack.retrofit2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import obvalin.tookantrack.model.RouteModel;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TData;

/**
 * Return types decide the body converter's target, and TResponseResolver only accepts TBaseModel
 * subclasses, which applies to the three methods returning TBaseModel.
 */
public interface TApiInterface {
    //start sharing
    @FormUrlEncoded
    @POST(TApiInventory.START_SHARING)
    Call<TData> startSharing(@FieldMap Map<String, String> params);

    //stop sharing
    @FormUrlEncoded
    @POST(TApiInventory.STOP_SHARING)
    Call<TData> stopSharing(@FieldMap Map<String, String> params);

    //track agent
    @FormUrlEncoded
    @POST(TApiInventory.TRACK_AGENT)
    Call<TBaseModel> trackAgent(@FieldMap Map<String, String> params);

    //jungleMaps directions api
    @Headers({"Content-Type: application/json"})
    @POST(TApiInventory.JUNGLE_MAPS_DIRECTION_API)
    Call<TBaseModel> getJungleMapsDirectionApi(@Body Map<String, Object> params);

    //agent created for tracking
    @FormUrlEncoded
    @POST(TApiInventory.CREATE_USER_TRACKING_SESSION)
    Call<TBaseModel> createUserTrackingSession(@FieldMap Map<String, String> params);

    //google direction api
    @GET(TApiInventory.GOOGLE_DIRECTION_API)
    Call<RouteModel> getWaypointsDirectionApi(@QueryMap Map<String, String> params);
}
