/*
 * Exercises Trackio's watch sessions against a mock HTTPS server and an MQTT client that publishes
 * on the session topic. The dispatcher looks up the answers map on each request, so a test can
 * replace a path's answer before its next call. Recorder turns each TrackListener callback into a
 * line of text in the shared events list, so tests compare whole sequences. Tests start an AGENT
 * or TASK session and wait for an expected event. They then check the order of events, the form
 * fields sent, the session id and jobs kept through TDependencies, and what later MQTT messages
 * produce.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.retrofit2.TAPIError;
import obvalin.tookantrack.retrofit2.TResponseResolver;
import obvalin.tookantrack.retrofit2.TRestClient;

/**
 * Watching an agent or a task: the session request, the MQTT subscription and what reaches the
 * TrackListener; the jobs kept for the queries; stopping.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSessionTest {

    /**
     * The session id doubles as the MQTT topic; the random suffix keeps each run's topic apart.
     */
    private final String sessionId = "watch-" + UUID.randomUUID();
    /**
     * Mock answers keyed by URL path; a path with no entry gets 404.
     */
    private final Map<String, MockResponse> answers = new HashMap<>();
    /**
     * Synchronized, since callbacks add to it off the test thread while the test reads and clears
     * it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private MockWebServer server;
    private MqttClient mqtt;
    private Trackio trackio;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        mqtt = TestSupport.mqttClient();
        // The agent answer carries the fleet position 30.71,76.71, which is reported as the first
        // location.
        answers.put("/sdk_track_agent", ok("{\"session_id\":\"" + sessionId + "\",\"latitude\":\"30.71\",\"longitude\":\"76.71\"}"));
        // Job 101 is a delivery with status 1, 102 a pickup with status 0, and 103 is the only
        // routed job.
        answers.put("/create_sdk_tracking_session", ok("{\"session_id\":\"" + sessionId + "\",\"jobs_data\":{\"jobs\":["
                + job(101, 1, "30.7", "76.7", 1, 5, "Ravi") + "," + job(102, 0, "30.75", "76.75", 0, 5, "Ravi")
                + "],\"routedJobs\":[" + job(103, 1, "30.8", "76.8", 0, 5, "Ravi") + "]}}"));
        trackio = new Trackio.Builder(app).apiKey("key-1").userId("user-1").appName("Demo").mapKey("gkey")
                .trackerOptions(new TrackerOptions()).build();
        Trackio.setSingletonInstance(trackio);
        // The recorder is in place before any start, so "started" is captured too.
        trackio.setTrackerCallback(new Recorder(events));
    }

    @After
    public void tearDown() throws Exception {
        trackio.stopTrackingLocation();
        // An empty retained publication deletes the retained message on the topic, as MQTT
        // defines, so it cannot reach a later session.
        mqtt.publish(sessionId, new byte[0], 1, true);
        mqtt.disconnect();
        server.shutdown();
    }

    @Test
    public void watchAgentReportsServerPositionThenPublishedOnes() throws Exception {
        trackio.startTrackerLocation(Trackio.TrackerType.AGENT, "77");
        assertTrue(TestSupport.idleUntil(() -> events.contains("location:30.71,76.71")));
        // The server's position arrives only after success, and nothing else is recorded before
        // it.
        assertEquals(Arrays.asList("started", "success", "location:30.71,76.71"), events);

        RecordedRequest request = server.takeRequest();
        assertEquals("/sdk_track_agent", request.getRequestUrl().encodedPath());
        Map<String, String> form = form(request);
        assertEquals("user-1", form.get("user_id"));
        assertEquals("77", form.get("fleet_id"));
        // The agent watch sends request_type "1" together with the fleet id it was given.
        assertEquals("1", form.get("request_type"));
        assertEquals(sessionId, TDependencies.getSessionId(app));

        // Retained, so it reaches the session however late the subscription is made.
        publishLocation(30.72, 76.73, true);
        assertTrue(TestSupport.idleUntil(() -> events.contains("location:30.72,76.73")));
    }

    @Test
    public void watchTaskReportsJobThenLocationAndStatusUpdates() throws Exception {
        startTask();
        // The job event comes first, with isFleetUpdated false and the fleet name; the server's
        // location follows success, and "status" ends the start.
        assertEquals(Arrays.asList("started", "job:101:false:Ravi", "success", "location:30.71,76.71", "status"), events);
        Map<String, String> form = form(server.takeRequest());
        assertEquals("user-1", form.get("user_id"));
        assertEquals("101", form.get("job_id"));
        assertEquals("1", form.get("fleet_tracking"));
        assertEquals(sessionId, TDependencies.getSessionId(app));
        // Only the two jobs are counted; routed job 103 is kept apart.
        assertEquals(2, TDependencies.getTrackingData(app).getJobsData().getJobs().size());

        publishLocation(30.72, 76.73, true);
        assertTrue(TestSupport.idleUntil(() -> events.contains("location:30.72,76.73")));
        events.clear();
        // Job 101 arrives with status 2 instead of 1, which yields a "status" event and updates
        // the stored job.
        publish("[{\"resp_obj\":[" + job(101, 1, "30.7", "76.7", 2, 5, "Ravi") + "]}]", false);
        assertTrue(TestSupport.idleUntil(() -> events.contains("status")));
        // Index 0 is job 101, as the jobs keep the session's order.
        assertEquals(2, TDependencies.getTrackingData(app).getJobsData().getJobs().get(0).getJob_status());
    }

    @Test
    public void jobQueriesReadTheSessionsJobs() throws Exception {
        startTask();
        List<String> ids = new ArrayList<>();
        for (Job job : trackio.getAllJobs()) {
            ids.add(job.getJobId());
        }
        // Jobs come back in the session's order; routed jobs are left out here and served by
        // getWaypoints.
        assertEquals(Arrays.asList("101", "102"), ids);
        assertEquals(1, trackio.getWaypoints().size());
        assertEquals("103", trackio.getWaypoints().get(0).getJobId());
        assertEquals("30.75", trackio.getCurrentJobDetails("102").getLatitude());
        // An unknown id gives null here, while getETAJungleMap throws for one.
        assertNull(trackio.getCurrentJobDetails("999"));
    }

    /**
     * A job message reports a changed status or position (kept in the preferences) or a changed
     * agent; a message that changes nothing, or names an unknown job, reports nothing.
     */
    @Test
    public void taskMessagesReportOnlyWhatChanged() throws Exception {
        startTask();
        publishLocation(30.72, 76.73, true);
        assertTrue(TestSupport.idleUntil(() -> events.contains("location:30.72,76.73")));
        events.clear();

        // Job 101 is unchanged and 999 is unknown, so this message must produce no event.
        publish("[{\"resp_obj\":[" + job(101, 1, "30.7", "76.7", 1, 5, "Ravi") + ","
                + job(999, 1, "31.0", "77.0", 2, 9, "Anil") + "]}]", false);
        // Job 101 changes agent from 5 to 6 (Anil), and pickup 102 moves to 30.76,76.74.
        publish("[{\"resp_obj\":[" + job(101, 1, "30.7", "76.7", 1, 6, "Anil") + ","
                + job(102, 0, "30.76", "76.74", 0, 5, "Ravi") + "]}]", false);
        assertTrue(TestSupport.idleUntil(() -> events.contains("status")));
        // The exact list shows that the first message added nothing and that the agent change is
        // flagged as a fleet update.
        assertEquals(Arrays.asList("job:101:true:Anil", "status"), events);
        // Index 1 is job 102; its new place is kept in the stored tracking data.
        Job moved = TDependencies.getTrackingData(app).getJobsData().getJobs().get(1);
        assertEquals("30.76", moved.getLatitude());
        assertEquals("76.74", moved.getLongitude());
    }

    /**
     * An unreachable broker, a body status other than 200, an HTTP error and a transport failure
     * all end in onFailure with the message, an HTTP error even when the screen that asked has gone.
     */
    @Test
    public void serverFailuresReachOnFailure() throws Exception {
        TestSupport.hostMqttServiceWithoutBroker(app);
        trackio.startTrackerLocation(Trackio.TrackerType.AGENT, "77");
        assertTrue(TestSupport.idleUntil(() -> events.size() == 2));
        // With no broker the failure carries the error_publishing string, after "started".
        assertEquals(Arrays.asList("started", "failure:" + app.getString(R.string.error_publishing)), events);

        events.clear();
        // HTTP 200 but a body status of 401; the body's message becomes the failure.
        answers.put("/sdk_track_agent", new MockResponse().setBody("{\"status\":401,\"message\":\"Invalid fleet\"}"));
        trackio.startTrackerLocation(Trackio.TrackerType.AGENT, "77");
        assertTrue(TestSupport.idleUntil(() -> events.size() == 2));
        assertEquals(Arrays.asList("started", "failure:Invalid fleet"), events);

        events.clear();
        // HTTP 500 with a JSON body; the failure message is still read from that body.
        answers.put("/create_sdk_tracking_session", new MockResponse().setResponseCode(500)
                .setBody("{\"status\":500,\"message\":\"Server down\"}"));
        trackio.startTrackerLocation(Trackio.TrackerType.TASK, "101");
        assertTrue(TestSupport.idleUntil(() -> events.size() == 2));
        assertEquals("failure:Server down", events.get(1));

        final TAPIError[] error = new TAPIError[1];
        // The resolver gets an activity that is only built, not set up.
        TResponseResolver<TBaseModel> resolver = new TResponseResolver<TBaseModel>(Robolectric.buildActivity(Activity.class).get()) {
            public void success(TBaseModel model) {
            }

            public void failure(TAPIError apiError) {
                error[0] = apiError;
            }
        };
        // Posted with an empty form to the path that still answers 500.
        TRestClient.getApiInterface(app).createUserTrackingSession(new HashMap<String, String>()).enqueue(resolver);
        // screenGone is applied to the resolver's weakContext so the screen that asked counts as
        // gone before the answer comes back; failure must still run.
        TestSupport.screenGone(resolver, "weakContext");
        assertTrue(TestSupport.idleUntil(() -> error[0] != null));
        assertEquals("Server down", error[0].getMessage());

        events.clear();
        // With the server down, the call fails in transport, and the failure carries the fixed
        // text below instead of a server message.
        server.shutdown();
        trackio.startTrackerLocation(Trackio.TrackerType.TASK, "101");
        assertTrue(TestSupport.idleUntil(() -> events.size() == 2));
        assertEquals("failure:Application server could not respond. Please try later.", events.get(1));
    }

    /**
     * The owner goes, clearing the callback, while the session request is on its way: the answer,
     * a success or a failure, reaches nobody.
     */
    @Test
    public void answersAfterTheCallbackIsClearedReachNobody() throws Exception {
        trackio.startTrackerLocation(Trackio.TrackerType.TASK, "101");
        trackio.clearTrackerCallback();
        // The stored session id shows the answer was handled even though no event followed.
        assertTrue(TestSupport.idleUntil(() -> sessionId.equals(TDependencies.getSessionId(app))));

        answers.put("/sdk_track_agent", new MockResponse().setBody("{\"status\":401,\"message\":\"Invalid fleet\"}"));
        trackio.setTrackerCallback(new Recorder(events));
        trackio.startTrackerLocation(Trackio.TrackerType.AGENT, "77");
        trackio.clearTrackerCallback();
        // Both session requests have reached the server; the extra second gives the second answer
        // time to be handled.
        assertTrue(TestSupport.idleUntil(() -> server.getRequestCount() == 2));
        TestSupport.idleUntil(() -> false, 1000);
        // Each start records "started" before the callback is cleared, and no answer adds anything
        // after it.
        assertEquals(Arrays.asList("started", "started"), events);
    }

    /**
     * After the stop nothing more reaches the listener: neither publications nor a failure.
     */
    @Test
    public void stopTrackingLocationEndsDeliveries() throws Exception {
        trackio.startTrackerLocation(Trackio.TrackerType.AGENT, "77");
        publishLocation(30.72, 76.73, true);
        assertTrue(TestSupport.idleUntil(() -> events.contains("location:30.72,76.73")));

        // A snapshot of the events before stopping, to compare against afterwards.
        List<String> before = new ArrayList<>(events);
        trackio.stopTrackingLocation();
        TestSupport.idleUntil(() -> false, 500);
        // Not retained, so the message does not stay on the topic for later sessions.
        publishLocation(30.9, 76.9, false);
        TestSupport.idleUntil(() -> false, 1500);
        assertEquals(before, events);
    }

    private void startTask() throws Exception {
        trackio.startTrackerLocation(Trackio.TrackerType.TASK, "101");
        // "status" is the last event of a task start, so waiting for it covers the whole start
        // sequence.
        assertTrue(TestSupport.idleUntil(() -> events.contains("status")));
    }

    private void publishLocation(double lat, double lng, boolean retained) throws Exception {
        // The first message of a test is retained, so it reaches the session however late the
        // subscription is made.
        publish("[{\"location\":[{\"lat\":" + lat + ",\"lng\":" + lng + ",\"bearing\":90}]}]", retained);
    }

    private void publish(String payload, boolean retained) throws Exception {
        // Sent with QoS 1 on the session topic.
        mqtt.publish(sessionId, payload.getBytes("UTF-8"), 1, retained);
    }

    private static MockResponse ok(String data) {
        // Wraps data in the server's envelope with status 200 and message "ok".
        return new MockResponse().setBody("{\"status\":200,\"message\":\"ok\",\"data\":" + data + "}");
    }

    /**
     * A job as the server sends it; a pickup (type 0) has its place in the pickup fields.
     */
    private static String job(int id, int type, String lat, String lng, int status, int fleetId, String fleetName) {
        // For example, job(102, 0, "30.75", "76.75", 0, 5, "Ravi") writes job_pickup_latitude
        // "30.75" and job_pickup_address "Place 102".
        String place = type == 0 ? "job_pickup_" : "job_";
        return "{\"job_id\":" + id + ",\"job_type\":" + type + ",\"" + place + "latitude\":\"" + lat + "\",\""
                + place + "longitude\":\"" + lng + "\",\"" + place + "address\":\"Place " + id + "\",\"job_status\":"
                + status + ",\"fleet_id\":" + fleetId + ",\"fleet_name\":\"" + fleetName
                + "\",\"fleet_latitude\":\"30.71\",\"fleet_longitude\":\"76.71\"}";
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            // A limit of 2 keeps any further "=" inside the value.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    /**
     * Writes each callback as one line of text.
     */
    private static class Recorder implements TrackListener {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void onStarted() {
            events.add("started");
        }

        public void onSuccess() {
            events.add("success");
        }

        public void onFailure(String message) {
            events.add("failure:" + message);
        }

        public void onLocationUpdate(LocDetails details) {
            events.add("location:" + details.getLat() + "," + details.getLng());
        }

        public void onJobDetailsReceived(Job job, boolean isFleetUpdated) {
            events.add("job:" + job.getJobId() + ":" + isFleetUpdated + ":" + job.getFleet_name());
        }

        public void onStatusUpdate() {
            events.add("status");
        }
    }
}
