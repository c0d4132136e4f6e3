/*
 * Builds Retrofit clients for three base URLs: the tracking server taken from TConfig, Google's
 * maps api and the map server. Every client gets Gson conversion and has its callbacks posted to
 * the main looper. A new Retrofit instance and a new api proxy are created on each call; nothing
 * is cached.
 */
package obvalin.tookantrack.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import obvalin.tookantrack.appdata.TConfig;

/**
 * Retrofit clients of the customer side: the tracking api, Google's directions api and the map
 * server's directions api.
 */
public class TRestClient {

    private static final String GOOGLE_API_URL = "https://maps.googleapis.com/";
    private static final String JUNGLE_MAPS_URL = "https://maps.tracker.example/";

    /**
     * Callbacks run on the main thread, as Retrofit does on a device.
     */
    static final Executor MAIN_THREAD = new Executor() {
        // A single handler on the main looper, shared by every client built here.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // post queues the callback behind work already waiting on the main thread, even when
            // it is called from that thread.
            handler.post(command);
        }
    };

    public static TApiInterface getApiInterface(Context context) {
        return getRetrofitBuilder(context).create(TApiInterface.class);
    }

    public static TApiInterface getGoogleApiInterface() {
        return build(GOOGLE_API_URL).create(TApiInterface.class);
    }

    public static TApiInterface getJungleMapsApi() {
        return build(JUNGLE_MAPS_URL).create(TApiInterface.class);
    }

    public static Retrofit getRetrofitBuilder(Context context) {
        // The server URL is read from TConfig on each call, so a changed URL takes effect for the
        // next client built.
        return build(TConfig.getServerUrl(context));
    }

    private static Retrofit build(String baseUrl) {
        // Retrofit rejects a base URL whose path does not end in "/", so the TConfig URL must end
        // with one, as both constants do.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(MAIN_THREAD)
                .build();
    }
}
