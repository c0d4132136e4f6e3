/*
 * Drives ExampleActivity through one full cycle under Robolectric: open the map for a task, start
 * sharing, feed a route of GPS fixes through the metering service, then stop sharing. A Paho
 * client subscribed to the agent's topic collects each published message in published, and mapOf
 * captures the tracker fragment's GoogleMap. Each step waits with TestSupport.idleUntil on one of
 * these. Then print dumps the app log, the published points, the map markers and the ETA text, and
 * clears the log and the messages. The finally block disconnects MQTT and stops any server this
 * run started.
 */
package obvalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import obvalin.tookantrack.ObvalinTrackImpl;
import obvalin.tookantrack.R;
import obvalin.tookantrack.TestSupport;
import obvalin.tookantrack.metering.TrackerMeteringService;
import obvalin.tookantrack.ui.TrackerFragment;
import standin.StandInServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in servers (example/run.sh) and prints
 * what each step returned. Only the host's part is done here: the servers (run.sh starts the
 * broker), the Paho service binding, the metering service that startService asked for, the
 * device settings and the GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Four fixes in latitude, longitude order, each 0.0004 degrees north and 0.0005 east of the
     * one before. The first fix starts sharing and the other three drive the metering service.
     */
    private static final double[][] ROUTE = {
            {30.7046, 76.7179}, {30.7050, 76.7184}, {30.7054, 76.7189}, {30.7058, 76.7194}};

    /**
     * The MQTT callback thread adds to this list and the test thread reads it, so print iterates
     * under the list's own lock, as a synchronized list requires.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set asynchronously by the OnMapReadyCallback registered in mapOf; it stays null until the
     * tracker fragment's map is ready.
     */
    private GoogleMap map;

    @Test
    public void run() throws Exception {
        // If something already listens on port 443 it is reused and no server is started here. A
        // null server means finally has nothing to stop.
        StandInServer server = isListening(443) ? null : StandInServer.start(443);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        MqttClient mqtt = TestSupport.mqttClient();
        // The topic is the api key followed by the agent id, here "demo-keyagent-11". Each
        // message's text goes into published.
        mqtt.subscribe(ExampleActivity.API_KEY + ExampleActivity.AGENT_ID, (topic, message) -> published.add(message.toString()));
        try {
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            activity.openTask("101");
            // Waits until the map exists and shows more than one marker.
            TestSupport.idleUntil(() -> mapOf(activity) != null && map.getMarkers().size() > 1);
            print(activity, "open the map screen for task 101");

            activity.startSharing();
            TestSupport.idleUntil(() -> true, 300);
            TestSupport.feedFix(activity, ROUTE[0][0], ROUTE[0][1], 5);
            // The first fix, fed through the activity, should produce at least one published
            // message.
            TestSupport.idleUntil(() -> published.size() >= 1);
            print(activity, "start sharing at " + ROUTE[0][0] + "," + ROUTE[0][1]);

            Robolectric.buildService(TrackerMeteringService.class).create().startCommand(0, 1);
            // a path row joins two fixes: the first fix of the service opens it
            for (int i = 1; i < ROUTE.length; i++) {
                // expected trails the loop index by one, because the service's first fix only
                // opens a path row. So i = 1 needs no message, i = 2 needs one and i = 3 needs
                // two. It is copied into a final local so the lambda can capture it.
                final int expected = i - 1;
                TestSupport.feedFix(app, ROUTE[i][0], ROUTE[i][1], 5);
                TestSupport.idleUntil(() -> published.size() >= expected);
            }
            // Waits for a marker at ROUTE[2], the second-to-last fix, since only a fix that closes
            // a row completes it; 5000 is passed as idleUntil's limit.
            TestSupport.idleUntil(() -> agentAt(ROUTE[ROUTE.length - 2]), 5000);
            print(activity, "drive " + (ROUTE.length - 1) + " fixes");

            activity.stopSharing();
            // Only the newest log line is checked, so an earlier "sharing stopped" cannot satisfy
            // the wait. The size check keeps get from failing on an empty log.
            TestSupport.idleUntil(() -> activity.log.size() > 0 && activity.log.get(activity.log.size() - 1).equals("sharing stopped"));
            // Searches the whole list's text, so a matching "offline" in any message ends the
            // wait.
            TestSupport.idleUntil(() -> published.toString().contains("offline"), 5000);
            print(activity, "stop sharing");
            System.out.println("   session running: " + ObvalinTrackImpl.getInstance().isSessionRunning(activity));
        } finally {
            mqtt.disconnect();
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Finds the tracker fragment by the tag equal to its canonical class name. While map is still
     * null and the fragment has a view, each poll asks the MapView for its map again. It returns
     * null until a callback has stored the map.
     */
    private GoogleMap mapOf(ExampleActivity activity) {
        TrackerFragment fragment = (TrackerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TrackerFragment.class.getCanonicalName());
        if (map == null && fragment != null && fragment.getView() != null) {
            ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                }
            });
        }
        return map;
    }

    /**
     * A marker matches when both its latitude and longitude lie within 1e-6 degrees of the point,
     * which absorbs floating-point round-off. map must already be set, which the earlier wait in
     * run ensures.
     */
    private boolean agentAt(double[] point) {
        for (Marker marker : map.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - point[0]) < 1e-6 && Math.abs(marker.getPosition().longitude - point[1]) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    private void print(ExampleActivity activity, String step) throws Exception {
        System.out.println("== " + step);
        for (String line : activity.log) {
            System.out.println("   app: " + line);
        }
        activity.log.clear();
        synchronized (published) {
            for (String message : published) {
                // Each message is a JSON array whose first object carries "location" as a string
                // that itself holds a JSON array of points. That is why the message is parsed
                // twice.
                JSONArray points = new JSONArray(new JSONArray(message).getJSONObject(0).getString("location"));
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.getJSONObject(i);
                    // A point prints "(offline)" only when its optional offline flag is true;
                    // optBoolean reads a missing flag as false.
                    System.out.println("   published: " + point.getDouble("lat") + "," + point.getDouble("lng")
                            + (point.optBoolean("offline") ? " (offline)" : ""));
                }
            }
            published.clear();
        }
        if (map != null) {
            for (Marker marker : map.getMarkers()) {
                System.out.println("   map marker: " + marker.getPosition().latitude + "," + marker.getPosition().longitude
                        + (marker.getTitle() == null ? " (agent)" : " " + marker.getTitle()));
            }
            // The ETA view is read only once a map has been captured.
            TextView eta = activity.findViewById(R.id.tvEta);
            System.out.println("   map ETA: " + eta.getText());
        }
        // Runs the tasks queued on the main looper, so callbacks posted during this step are
        // delivered before the next one starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Probes the port by opening a local socket. Any IOException, such as a refused connection,
     * counts as not listening.
     */
    private static boolean isListening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
