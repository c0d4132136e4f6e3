/*
 * Requests a driving route between two coordinates from a directions service through Retrofit and
 * hands back either the first returned path or a polyline drawn from it. apiDirections builds the
 * form parameters, picks which map key to send from the tracker options, and enqueues the call, so
 * results arrive later on an ApiCallBack. getPolyLineOptionsFromDirection and getPathFromDirection
 * each give apiDirections an adapter callback. That callback takes paths.get(0) and forwards
 * either a result or the failure message to their own caller. getMapTypeParam separately turns a
 * MapConfig into the credential parameters of one map provider.
 */
package obvalin.tookantrack.metering;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.R;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.MapConfig;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.retrofit2.TRestClient;
import obvalin.tookantrack.utils.CommonUtils;

/**
 * Direction requests; getInstance() gives a shared instance, and as it holds no per-request state
 * callers may also make their own.
 */
public class GAPIDirections {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static GAPIDirections gapiDirections;

    /**
     * Lazy creation without synchronization, so two threads arriving together can each build an
     * instance; harmless here because the class has no instance fields.
     */
    public static GAPIDirections getInstance() {
        if (gapiDirections == null) {
            gapiDirections = new GAPIDirections();
        }
        return gapiDirections;
    }

    // Map type: 1 = HERE, 2 = Google, 3 = Mapbox
    private static HashMap<String, Object> getMapTypeParam(MapConfig mapConfig) {
        // Holds only the credentials of the configured provider; a type that matches none of the
        // three branches gives an empty map.
        HashMap<String, Object> param = new HashMap<>();
        if (mapConfig.getType() == TConstants.MapType.HERE_MAPS) {
            param.put("app_id", mapConfig.getHereMap().getAppId());
            param.put("app_code", mapConfig.getHereMap().getAppCode());
        } else if (mapConfig.getType() == TConstants.MapType.GOOGLE_MAPS) {
            // Client id and signature are sent only as a pair; if either one lacks data, the API
            // key is sent alone instead.
            if (CommonUtils.hasData(mapConfig.getGoogleMap().getClientId()) && CommonUtils.hasData(mapConfig.getGoogleMap().getSignature())) {
                param.put("client_id", mapConfig.getGoogleMap().getClientId());
                param.put("signature", mapConfig.getGoogleMap().getSignature());
            } else {
                param.put("api_key", mapConfig.getGoogleMap().getApiKey());
            }
        } else if (mapConfig.getType() == TConstants.MapType.MAPBOX) {
            param.put("access_token", mapConfig.getMapBox().getAccessToken());
        }
        return param;
    }


    /**
     * Sends one directions request from sLatLng to dLatLng and reports the parsed data or a
     * failure message to callback; nothing is returned directly.
     */
    public void apiDirections(final Context context, final LatLng sLatLng, final LatLng dLatLng, final ApiCallBack<DirectionData.Data> callback) {
        TrackerOptions trackerOptions = TDependencies.getTrackingOptions(context);

        // The start point is added before the destination, so the service receives the route in
        // order; each coordinate is sent as a string, e.g. (12.5, 77.6) becomes
        // {"lat":"12.5","lng":"77.6"}.
        JsonArray points = new JsonArray();
        JsonObject current = new JsonObject();
        current.addProperty("lat", String.valueOf(sLatLng.latitude));
        current.addProperty("lng", String.valueOf(sLatLng.longitude));
        points.add(current);

        JsonObject destination = new JsonObject();
        destination.addProperty("lat", String.valueOf(dLatLng.latitude));
        destination.addProperty("lng", String.valueOf(dLatLng.longitude));
        points.add(destination);
        Log.e("points==", "Point array==" + points);

        HashMap<String, Object> param = new HashMap<>();
        // The points travel as the array's JSON text inside one parameter, not as nested fields.
        param.put("points", points.toString());
        param.put("driving_mode", "car");
        param.put("type", "android Obvalin Tracker");
        param.put("traffic", "1");


        // The flight-map flag picks which key and which options value are sent; when the chosen
        // key is empty only a toast is shown, and the request below is still enqueued, without
        // options or key.
        if (trackerOptions.getFlightMapBoolean()) {
            // A null key throws here, before any request is made.
            if (!trackerOptions.getFlightMapkey().equalsIgnoreCase("") && !trackerOptions.getFlightMapkey().isEmpty()) {
                param.put("options", TConstants.MapType.JUNGLE_MAPS);
                param.put("fm_token", trackerOptions.getFlightMapkey());
            } else {
                Toast.makeText(context, "Please Add FLightMap Key", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!trackerOptions.getGoogleMapKey().equalsIgnoreCase("") && !trackerOptions.getGoogleMapKey().isEmpty()) {
                param.put("options", TConstants.MapType.GOOGLE_MAPS);
                param.put("api_key", trackerOptions.getGoogleMapKey());
            } else {
                Toast.makeText(context, "Please Add GoogleMap Key", Toast.LENGTH_SHORT).show();
            }
        }

        // The call is asynchronous, and each callback below ends by calling onDataObtained or
        // onFailure; if onDataObtained throws, onFailure is called as well.
        TRestClient.getJungleMapsApi().getJungleMapsDirectionApi(param).enqueue(new Callback<TBaseModel>() {
            @Override
            public void onResponse(@NonNull Call<TBaseModel> call, @NonNull Response<TBaseModel> response) {
                // Retrofit leaves the body null for unsuccessful HTTP responses, and these are
                // reported as no data found.
                if (response.body() != null) {
                    try {
                        // A failure while converting the body into DirectionData.Data also lands
                        // in the catch and reports the server's message.
                        callback.onDataObtained(response.body().toResponseModel(DirectionData.Data.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(response.body().getMessage());
                    }
                } else {
                    callback.onFailure(context.getString(R.string.no_data_found));
                }
            }

            @Override
            public void onFailure(@NonNull Call<TBaseModel> call, @NonNull Throwable t) {
                // A transport failure is reported as a not-connected message when the device is
                // offline; otherwise the throwable's message, passed through CommonUtils.assign
                // with a generic error string, is reported.
                if (TrackerMeteringUtils.isDeviceOnline(context)) {
                    callback.onFailure(CommonUtils.assign(t.getMessage(), context.getString(R.string.some_error_occurred)));
                } else {
                    callback.onFailure(context.getString(R.string.not_connected_to_internet_text));
                }
            }
        });
    }

    /**
     * Builds an 8-pixel polyline in the app's polyline colour from the first path's encoded points
     * and delivers it through apiCallBack; failure messages pass straight through.
     */
    public void getPolyLineOptionsFromDirection(final Context context, final LatLng sLatLng, final LatLng dLatLng, final ApiCallBack<PolylineOptions> apiCallBack) {
        apiDirections(context, sLatLng, dLatLng, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data directionResponse) {
                // An empty paths list throws here; apiDirections catches it and the caller gets
                // onFailure with the server's message.
                List<LatLng> list = TrackerMapUtils.decodeDirectionsPolyline(directionResponse.getPaths().get(0).getPoints());
                PolylineOptions polylineOptions = new PolylineOptions().width(8f).color(ContextCompat.getColor(context, R.color.polyline_color));

                // Each consecutive pair is added, so inner points appear twice: decoded points A,
                // B, C give A, B, B, C. With zero or one decoded point the loop does not run and
                // the polyline has no points.
                for (int z = 0; z < list.size() - 1; z++) {
                    LatLng src = list.get(z);
                    LatLng dest = list.get(z + 1);
                    polylineOptions.add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude));
                }
                apiCallBack.onDataObtained(polylineOptions);
            }

            @Override
            public void onFailure(String message) {
                apiCallBack.onFailure(message);
            }
        });
    }

    /**
     * Delivers the first path unchanged; as with the polyline, an empty paths list throws inside
     * onDataObtained and reaches apiCallBack as onFailure.
     */
    public void getPathFromDirection(final Context context, final LatLng sLatLng, final LatLng dLatLng, final ApiCallBack<DirectionData.Path> apiCallBack) {
        apiDirections(context, sLatLng, dLatLng, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data directionResponse) {
                apiCallBack.onDataObtained(directionResponse.getPaths().get(0));
            }

            @Override
            public void onFailure(String message) {
                apiCallBack.onFailure(message);
            }
        });
    }
}
