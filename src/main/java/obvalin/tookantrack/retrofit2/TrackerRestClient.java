/*
 * Turns the server URL that TrackerConfig holds for a context into Retrofit clients: each call
 * builds a new Retrofit with a Gson converter and returns a fresh TrackerApiInterface proxy from
 * it.
 */
package obvalin.tookantrack.retrofit2;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import obvalin.tookantrack.appdata.TrackerConfig;

/**
 * Retrofit client of the sharing api.
 */
public class TrackerRestClient {

    public static TrackerApiInterface getApiInterface(Context context) {
        return getRetrofitBuilder(context).create(TrackerApiInterface.class);
    }

    public static Retrofit getRetrofitBuilder(Context context) {
        return new Retrofit.Builder()
                .baseUrl(TrackerConfig.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(TRestClient.MAIN_THREAD)
                .build();
    }
}
