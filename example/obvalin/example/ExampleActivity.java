/*
 * Demo screen that sets up both halves of the SDK: ObvalinTrackImpl for sharing the agent's own
 * location, and Trackio for showing a task on a map fragment. onCreate must run first, because it
 * creates the fragment container and initialises both halves. After that, startSharing,
 * stopSharing and openTask report their results by appending lines to log, which the caller reads
 * and clears.
 */
package obvalin.example;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import obvalin.tookantrack.ObvalinTrackImpl;
import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.callback.OnMapInitiateCallback;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.model.TrackerOptions;

/**
 * The library's short example: an app screen that shares its agent's location and watches a
 * task on the map screen. Both halves keep the user id under the same preference, so the app
 * gives them the same one.
 */
public class ExampleActivity extends FragmentActivity {

    public static final String API_KEY = "demo-key";
    public static final String AGENT_ID = "agent-11";

    /**
     * Filled only by the callbacks of the three actions below. It is public so a driver can read
     * it and clear it between steps.
     */
    public final List<String> log = new ArrayList<>();
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The layout is built in code with no XML id, so a generated id gives openTask a container
        // to place the tracker fragment into.
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        ObvalinTrackImpl.getInstance().initialize(this, API_KEY, AGENT_ID, "Example");
        // Trackio holds one process-wide instance, so it is built only when none exists yet; a
        // recreated activity keeps the instance built earlier.
        if (!Trackio.isInitialized()) {
            TrackerOptions options = new TrackerOptions();
            options.setGoogleMapKey("example-map-key");
            // Uses the same api key, user id and app name as the ObvalinTrackImpl call above, and
            // passes the map key both in the options and on the builder.
            Trackio.setSingletonInstance(new Trackio.Builder(this).apiKey(API_KEY).userId(AGENT_ID)
                    .appName("Example").mapKey("example-map-key").trackerOptions(options).build());
        }
    }

    public void startSharing() {
        ObvalinTrackImpl.getInstance().startTracking(this, false, new onStartTrackingListener() {
            @Override
            public void onSuccess() {
                // The session id is read inside onSuccess, after the start has reported success.
                log.add("sharing started, session " + TrackerDependencies.getSessionId(ExampleActivity.this));
            }

            @Override
            public void onFailure(String message) {
                log.add("sharing failed: " + message);
            }
        });
    }

    public void stopSharing() {
        ObvalinTrackImpl.getInstance().stopTracking(this, false, new onStopTrackingListener() {
            @Override
            public void onSuccess() {
                log.add("sharing stopped");
            }

            @Override
            public void onFailure(String message) {
                log.add("stop failed: " + message);
            }
        });
    }

    public void openTask(String jobId) {
        // Uses containerId from onCreate, so it must be called after onCreate; the callback adds
        // "map ready" to the log once the map can be used.
        Trackio.get().setupTrackingFragment(this, Trackio.TrackerType.TASK, jobId, containerId,
                getSupportFragmentManager(), new OnMapInitiateCallback() {
                    @Override
                    public void onMapInitiated() {
                        log.add("map ready");
                    }
                });
    }
}
