/*
 * Checks Trackio's two ETA paths on a running task session, and GAPIDirections' route helpers
 * against the map server. setUp builds a session with two jobs and two routed jobs, and starts a
 * mock server that answers the session path, Google's directions path and the map server's
 * /directions path. It also turns on the map server option with its token, installs the Trackio
 * singleton, and waits in startTask for onSuccess so the jobs are loaded before any test. The
 * directions field holds the map server's answer, and tests replace it to drive failures. Each
 * test waits for listener or callback results, then uses take to pull the matching recorded
 * request and check what was sent.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.callback.ETAListener;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.metering.GAPIDirections;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.TrackerOptions;

/**
 * ETAs of a watched task by Google's directions and by the map server, and the map server's route.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchEtaTest {

    /** Google's example polyline: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453). */
    private static final String ENCODED = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    /**
     * A random id keeps each run's session apart from the others.
     */
    private final String sessionId = "eta-" + UUID.randomUUID();
    private Application app;
    private MockWebServer server;
    private Trackio trackio;
    /**
     * Volatile, since the dispatcher reads it on the mock server's thread while a test thread
     * replaces it; each request sees the latest value.
     */
    private volatile MockResponse directions = new MockResponse().setBody("{\"status\":200,\"message\":\"ok\","
            + "\"data\":{\"paths\":[{\"points\":\"" + ENCODED + "\",\"eta_text\":\"7 mins\"}]}}");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        // Jobs 101 (delivery) and 102 (pickup) are the session's jobs; 103 and 104 under
        // routedJobs become the Google route's waypoints.
        final String session = "{\"status\":200,\"message\":\"ok\",\"data\":{\"session_id\":\"" + sessionId
                + "\",\"jobs_data\":{\"jobs\":[" + job(101, 1, "30.7", "76.7") + "," + job(102, 0, "30.75", "76.75")
                + "],\"routedJobs\":[" + job(103, 1, "30.8", "76.8") + "," + job(104, 0, "30.85", "76.85") + "]}}}";
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getRequestUrl().encodedPath()) {
                    case "/create_sdk_tracking_session":
                        return new MockResponse().setBody(session);
                    case "/maps/api/directions/json":
                        // Two legs, 150 + 95 = 245 seconds, which is about 4.08 minutes and so the
                        // "4" expected by googleEtaAsksRouteThroughWaypoints.
                        return new MockResponse().setBody("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"value\":150}},"
                                + "{\"duration\":{\"value\":95}}],\"overview_polyline\":{\"points\":\"" + ENCODED + "\"}}]}");
                    case "/directions":
                        // The field is read per request, so an assignment in a test changes the
                        // next answer.
                        return directions;
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        TrackerOptions options = new TrackerOptions();
        // Turns on the map server option; the token set next shows up as fm_token in the
        // /directions body.
        options.isFlightMapBoolean(true);
        options.setFlightMapkey("fm-key");
        trackio = new Trackio.Builder(app).apiKey("key-1").userId("user-1").appName("Demo").mapKey("gkey")
                .trackerOptions(options).build();
        Trackio.setSingletonInstance(trackio);
        // Runs in setUp so that every test starts with the session's jobs in place.
        startTask();
    }

    @After
    public void tearDown() throws Exception {
        trackio.stopTrackingLocation();
        server.shutdown();
    }

    @Test
    public void googleEtaAsksRouteThroughWaypoints() throws Exception {
        final String[] eta = new String[1];
        trackio.getETA("101", new LocDetails(30.72, 76.73), etaListener(eta));
        assertTrue(TestSupport.idleUntil(() -> eta[0] != null));
        // 245 seconds, rounded to whole minutes as in WatchRulesTest, gives "4".
        assertEquals("4", eta[0]);

        // take skips the session request that came first and returns the directions request.
        RecordedRequest request = take("/maps/api/directions/json");
        assertEquals("30.72,76.73", request.getRequestUrl().queryParameter("origin"));
        // The destination is job 101's own place. Routed jobs 103 and 104 follow as waypoints in
        // order, after an "optimize:true" entry, joined by "|".
        assertEquals("30.7,76.7", request.getRequestUrl().queryParameter("destination"));
        assertEquals("optimize:true|30.8,76.8|30.85,76.85", request.getRequestUrl().queryParameter("waypoints"));
        assertEquals("gkey", request.getRequestUrl().queryParameter("key"));
        assertEquals("driving", request.getRequestUrl().queryParameter("mode"));
    }

    @Test
    public void mapServerGivesEtaRouteAndPath() throws Exception {
        final String[] eta = new String[1];
        // Pickup 102, so its place comes from the job_pickup_ fields.
        trackio.getETAJungleMap("102", new LocDetails(30.72, 76.73), etaListener(eta));
        assertTrue(TestSupport.idleUntil(() -> eta[0] != null));
        // The map server's eta_text reaches the listener unchanged.
        assertEquals("7 mins", eta[0]);
        JSONObject body = new JSONObject(take("/directions").getBody().readUtf8());
        // points is a JSON array carried as a string inside the body, so it is parsed a second
        // time. The origin comes first, then job 102's pickup place.
        JSONArray points = new JSONArray(body.getString("points"));
        assertEquals("30.72", points.getJSONObject(0).getString("lat"));
        assertEquals("76.73", points.getJSONObject(0).getString("lng"));
        assertEquals("30.75", points.getJSONObject(1).getString("lat"));
        assertEquals("76.75", points.getJSONObject(1).getString("lng"));
        assertEquals("fm-key", body.getString("fm_token"));
        assertEquals(0, body.getInt("options"));

        // Slot 0 takes the polyline and slot 1 the path; both requests go out before the single
        // wait that covers both.
        final Object[] got = new Object[2];
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(app, new LatLng(30.72, 76.73), new LatLng(30.75, 76.75),
                new Result<PolylineOptions>(got, 0));
        GAPIDirections.getInstance().getPathFromDirection(app, new LatLng(30.72, 76.73), new LatLng(30.75, 76.75),
                new Result<DirectionData.Path>(got, 1));
        assertTrue(TestSupport.idleUntil(() -> got[0] != null && got[1] != null));
        // Passing through a LinkedHashSet drops repeated points but keeps first-seen order, so
        // only the distinct decoded points are compared.
        assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)),
                new ArrayList<>(new LinkedHashSet<>(((PolylineOptions) got[0]).getPoints())));
        // The path keeps the encoded string as the server sent it.
        assertEquals(ENCODED, ((DirectionData.Path) got[1]).getPoints());
        assertEquals("7 mins", ((DirectionData.Path) got[1]).getETAText());
    }

    /**
     * An unknown job is refused as getETA refuses it; no body reaches the ETA listener as "no
     * data"; an answer without a path reaches the route callers as the server's message.
     */
    @Test
    public void mapServerFailuresReachTheCallers() throws Exception {
        final String[] eta = new String[1];
        try {
            // Job 999 is not in the session, so the call throws before any request and the
            // listener is never used.
            trackio.getETAJungleMap("999", new LocDetails(30.72, 76.73), etaListener(eta));
            fail();
        } catch (NullPointerException e) {
            assertEquals("No job found for ETA", e.getMessage());
        }

        // HTTP 500 with no body; the ETA listener gets "No data found." rather than a server
        // message.
        directions = new MockResponse().setResponseCode(500);
        trackio.getETAJungleMap("102", new LocDetails(30.72, 76.73), etaListener(eta));
        assertTrue(TestSupport.idleUntil(() -> eta[0] != null));
        assertEquals("failure:No data found.", eta[0]);

        // Status 200 with an empty paths list; the server's message "No route" reaches both route
        // callers as their failure.
        directions = new MockResponse().setBody("{\"status\":200,\"message\":\"No route\",\"data\":{\"paths\":[]}}");
        final Object[] got = new Object[2];
        GAPIDirections.getInstance().getPolyLineOptionsFromDirection(app, new LatLng(30.72, 76.73), new LatLng(30.75, 76.75),
                new Result<PolylineOptions>(got, 0));
        GAPIDirections.getInstance().getPathFromDirection(app, new LatLng(30.72, 76.73), new LatLng(30.75, 76.75),
                new Result<DirectionData.Path>(got, 1));
        assertTrue(TestSupport.idleUntil(() -> got[0] != null && got[1] != null));
        assertEquals("failure:No route", got[0]);
        assertEquals("failure:No route", got[1]);
    }

    /**
     * onSuccess is the only callback used, and it marks the session as set up.
     */
    private void startTask() throws Exception {
        final AtomicBoolean connected = new AtomicBoolean();
        trackio.setTrackerCallback(new TrackListener() {
            public void onStarted() {
            }

            public void onSuccess() {
                connected.set(true);
            }

            public void onFailure(String message) {
            }

            public void onLocationUpdate(LocDetails locDetails) {
            }

            public void onJobDetailsReceived(Job job, boolean isFleetUpdated) {
            }

            public void onStatusUpdate() {
            }
        });
        trackio.startTrackerLocation(Trackio.TrackerType.TASK, "101");
        assertTrue(TestSupport.idleUntil(connected::get));
    }

    /**
     * takeRequest blocks until a request arrives, so this waits until a request on the given path
     * has been made and discards the others before it.
     */
    private RecordedRequest take(String path) throws Exception {
        RecordedRequest request;
        do {
            request = server.takeRequest();
        } while (!path.equals(request.getRequestUrl().encodedPath()));
        return request;
    }

    /**
     * Failures get a "failure:" prefix, so one string slot tells a success value from a failure
     * message.
     */
    private static ETAListener etaListener(final String[] eta) {
        return new ETAListener() {
            public void onSuccess(String value) {
                eta[0] = value;
            }

            public void onFailure(String message) {
                eta[0] = "failure:" + message;
            }
        };
    }

    /**
     * Keeps the data, or the failure message, in the given slot.
     */
    private static class Result<T> implements ApiCallBack<T> {
        private final Object[] slots;
        private final int slot;

        /**
         * Several instances may share one slots array, each writing only its own index.
         */
        Result(Object[] slots, int slot) {
            this.slots = slots;
            this.slot = slot;
        }

        public void onDataObtained(T data) {
            slots[slot] = data;
        }

        public void onFailure(String message) {
            slots[slot] = "failure:" + message;
        }
    }

    private static String job(int id, int type, String lat, String lng) {
        String place = type == 0 ? "job_pickup_" : "job_";
        // No address field is sent, unlike the job builders of the screen and session tests.
        return "{\"job_id\":" + id + ",\"job_type\":" + type + ",\"" + place + "latitude\":\"" + lat + "\",\""
                + place + "longitude\":\"" + lng + "\",\"job_status\":1,\"fleet_id\":5,\"fleet_name\":\"Ravi\","
                + "\"fleet_latitude\":\"30.71\",\"fleet_longitude\":\"76.71\"}";
    }
}
