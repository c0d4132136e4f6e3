/*
 * Drives the tracking screen end to end under Robolectric. setUp resets shared state and readies
 * the device and MQTT service. It then starts an HTTPS mock server that answers the session and
 * directions paths, installs a Trackio singleton, and builds an activity whose content is a
 * container with a generated id. showScreen asks Trackio to place the TrackerFragment in that
 * container, waits for the init callback, publishes a retained location on the session topic and
 * waits for the agent marker to reach it. The tests then read markers, camera and ETA text off the
 * map, or destroy the activity and check that deliveries stop.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.ui.TrackerFragment;

/**
 * The map screen of a watched task, from Trackio.setupTrackingFragment to the destroyed activity.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerScreenTest {

    /**
     * The session id is also the MQTT topic, so a random suffix keeps each run's topic, and any
     * retained message on it, apart from other runs and tests.
     */
    private final String sessionId = "screen-" + UUID.randomUUID();
    private MockWebServer server;
    private MqttClient mqtt;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    /**
     * Id of the FrameLayout that must host the fragment; it is generated at runtime so it cannot
     * clash with ids from resources.
     */
    private int containerId;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        // Job 101 is a delivery (type 1) placed in job_ fields, and 102 is a pickup (type 0)
        // placed in job_pickup_ fields; both carry a fleet position of 30.71,76.71.
        final String session = "{\"status\":200,\"message\":\"ok\",\"data\":{\"session_id\":\"" + sessionId
                + "\",\"jobs_data\":{\"jobs\":[" + job(101, 1, "30.7", "76.7") + "," + job(102, 0, "30.75", "76.75") + "]}}}";
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Dispatch goes by path alone, and any other path gets 404, so an unexpected call
                // fails instead of getting data.
                switch (request.getRequestUrl().encodedPath()) {
                    case "/create_sdk_tracking_session":
                        return new MockResponse().setBody(session);
                    case "/maps/api/directions/json":
                        // One leg of 420 seconds, which is 420 / 60 = 7 minutes, the value the ETA
                        // view must end up showing.
                        return new MockResponse().setBody("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"value\":420}}]}]}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        mqtt = TestSupport.mqttClient();
        TrackerOptions options = new TrackerOptions();
        options.setGoogleMapKey("gkey");
        Trackio.setSingletonInstance(new Trackio.Builder(app).apiKey("key-1").userId("user-1").appName("Demo")
                .mapKey("gkey").trackerOptions(options).build());
        // setup() takes the activity through create, start and resume, so its content view can be
        // replaced right away.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        containerId = View.generateViewId();
        container.setId(containerId);
        activity.setContentView(container);
    }

    @After
    public void tearDown() throws Exception {
        // Tracking stops first. The empty retained publication then deletes the broker's retained
        // message on the topic, as MQTT defines for a zero-length retained payload, before the
        // client and server close.
        Trackio.get().stopTrackingLocation();
        mqtt.publish(sessionId, new byte[0], 1, true);
        mqtt.disconnect();
        server.shutdown();
    }

    @Test
    public void mapScreenShowsAgentJobsAndEta() throws Exception {
        TrackerFragment fragment = showScreen();
        GoogleMap map = map(fragment);
        Marker agent = agentMarker(map);
        // The agent sits at the published 30.72,76.73, not at the fleet position 30.71,76.71 from
        // the session data.
        assertEquals(new LatLng(30.72, 76.73), agent.getPosition());
        // The rotation of 90 comes from the bearing that publishLocation always sends.
        assertEquals(90f, agent.getRotation(), 0f);
        assertEquals(new LatLng(30.72, 76.73), map.getCameraTarget());

        // Three markers: the agent, delivery 101 and pickup 102.
        assertEquals(3, map.getMarkers().size());
        Marker delivery = marker(map, new LatLng(30.7, 76.7));
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.arrived_delivery), delivery.getIcon());
        // The title is the job_address written by job(), and the snippet is the passive label of
        // job_status 1.
        assertEquals("Place 101", delivery.getTitle());
        assertEquals("Started", delivery.getSnippet());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.arrived_pickup),
                marker(map, new LatLng(30.75, 76.75)).getIcon());

        TextView eta = fragment.getView().findViewById(R.id.tvEta);
        // The ETA comes from an asynchronous directions call, so the check waits until the view
        // shows "7".
        assertTrue(TestSupport.idleUntil(() -> "7".contentEquals(eta.getText())));
    }

    /**
     * Destroying the activity ends the session: the callback is cleared and the MQTT connection
     * closed, so later publications reach nobody, not even a new callback.
     */
    @Test
    public void destroyingTheScreenEndsTheSession() throws Exception {
        showScreen();
        controller.pause().stop().destroy();
        // The listener field is read by reflection; null shows the destroyed screen cleared the
        // callback.
        Field field = Trackio.class.getDeclaredField("trackListener");
        field.setAccessible(true);
        assertNull(field.get(Trackio.get()));

        // A one-element array, because the anonymous listener can only capture an effectively
        // final local.
        final int[] locations = new int[1];
        Trackio.get().setTrackerCallback(new TrackListener() {
            public void onStarted() {
            }

            public void onSuccess() {
            }

            public void onFailure(String message) {
            }

            public void onLocationUpdate(LocDetails locDetails) {
                locations[0]++;
            }

            public void onJobDetailsReceived(Job job, boolean isFleetUpdated) {
            }

            public void onStatusUpdate() {
            }
        });
        // The condition never holds, so this only lets the given span pass before publishing; the
        // longer wait afterwards gives a delivery time to arrive if the connection were still
        // open.
        TestSupport.idleUntil(() -> false, 500);
        // Not retained, so the message does not stay on the topic.
        publishLocation(30.9, 76.9, false);
        TestSupport.idleUntil(() -> false, 1500);
        // A zero count shows that even the freshly set callback got nothing.
        assertEquals(0, locations[0]);
    }

    /**
     * Opens the screen and waits until the agent stands where the session's topic puts it.
     */
    private TrackerFragment showScreen() throws Exception {
        final boolean[] initiated = new boolean[1];
        // TASK with job id "101"; the container id and the activity's fragment manager decide
        // where the fragment goes.
        Trackio.get().setupTrackingFragment(activity, Trackio.TrackerType.TASK, "101", containerId,
                activity.getSupportFragmentManager(), () -> initiated[0] = true);
        assertTrue(TestSupport.idleUntil(() -> initiated[0]));
        // The fragment is looked up by its canonical class name, used here as its tag.
        TrackerFragment fragment = (TrackerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TrackerFragment.class.getCanonicalName());
        // The fragment's root view must sit directly inside the container set in setUp.
        assertSame(activity.findViewById(containerId), fragment.getView().getParent());

        // Retained, so it reaches the session however late the subscription is made.
        publishLocation(30.72, 76.73, true);
        GoogleMap map = map(fragment);
        // The marker can exist before the message is handled, so the wait also requires the
        // published position.
        assertTrue(TestSupport.idleUntil(() -> agentMarker(map) != null
                && new LatLng(30.72, 76.73).equals(agentMarker(map).getPosition())));
        return fragment;
    }

    private void publishLocation(double lat, double lng, boolean retained) throws Exception {
        // A JSON array holding an object whose location array has one point, with a fixed bearing
        // of 90; it is sent with QoS 1.
        String payload = "[{\"location\":[{\"lat\":" + lat + ",\"lng\":" + lng + ",\"bearing\":90}]}]";
        mqtt.publish(sessionId, payload.getBytes("UTF-8"), 1, retained);
    }

    private static GoogleMap map(TrackerFragment fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        assertTrue(TestSupport.idleUntil(() -> map[0] != null));
        return map[0];
    }

    /**
     * Finds the agent by comparing its icon descriptor, and returns null when there is none yet,
     * which showScreen's wait relies on.
     */
    private static Marker agentMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers()) {
            if (BitmapDescriptorFactory.fromResource(R.drawable.ic_agent_marker).equals(marker.getIcon())) {
                return marker;
            }
        }
        return null;
    }

    private static Marker marker(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (position.equals(marker.getPosition())) {
                return marker;
            }
        }
        // Failing with the position asked for shows at once which job's marker is absent.
        throw new AssertionError("no marker at " + position);
    }

    /**
     * For example, job(102, 0, "30.75", "76.75") writes job_pickup_latitude "30.75" and
     * job_pickup_address "Place 102". Every job gets status 1 and fleet 5 at 30.71,76.71.
     */
    private static String job(int id, int type, String lat, String lng) {
        String place = type == 0 ? "job_pickup_" : "job_";
        return "{\"job_id\":" + id + ",\"job_type\":" + type + ",\"" + place + "latitude\":\"" + lat + "\",\""
                + place + "longitude\":\"" + lng + "\",\"" + place + "address\":\"Place " + id + "\",\"job_status\":1,"
                + "\"fleet_id\":5,\"fleet_name\":\"Ravi\",\"fleet_latitude\":\"30.71\",\"fleet_longitude\":\"76.71\"}";
    }
}
