/*
 * Checks stopTracking in three situations. With a session, it posts stop_sharing with that
 * session, publishes a last point marked offline, clears the session and stops the metering
 * service. Right after a start that has no kept fix, it fetches a fresh fix for the closing point.
 * Without a session, it succeeds without any request. The server answers every request with
 * session s-9, so a start in these tests saves the session the stop sends.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.metering.TrackerMeteringService;

/**
 * Stop sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class StopSharingTest {

    private MockWebServer server;
    private MqttClient mqtt;
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private Activity activity;
    private String result;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"status\":200,\"message\":\"ok\",\"data\":{\"session_id\":\"s-9\"}}");
            }
        });
        mqtt = TestSupport.mqttClient();
        mqtt.subscribe("key-1user-1", (topic, message) -> published.add(message.toString()));
        ObvalinTrackImpl.getInstance().initialize(activity, "key-1", "user-1", "Demo");
    }

    @After
    public void tearDown() throws Exception {
        mqtt.disconnect();
        server.shutdown();
    }

    @Test
    public void stopEndsTheSessionPublishesTheLastPointOfflineAndStopsTheMeter() throws Exception {
        // sharing: a session, the meter on and a good fix recorded
        TrackerDependencies.saveSessionId(app, "s-9");
        // Sharing is set up by hand instead of through startTracking: location tracking starts the
        // metering service, and that started intent is built and given one start command.
        TrackerLocationTracking.getInstance(app).startLocationTracking(app);
        Robolectric.buildService(TrackerMeteringService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestSupport.feedFix(app, 30.7046, 76.7179, 5);

        stop();
        // Waits for both the published point and the cleared session, as they arrive
        // independently.
        assertTrue(TestSupport.idleUntil(() -> !published.isEmpty() && TrackerDependencies.getSessionId(app) == null));
        assertEquals("ok", result);
        RecordedRequest request = server.takeRequest();
        assertEquals("/stop_sharing", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("api_key=key-1") && body.contains("unique_user_id=user-1") && body.contains("session_id=s-9"));

        JSONObject message = new JSONArray(published.get(0)).getJSONObject(0);
        JSONObject point = new JSONArray(message.getString("location")).getJSONObject(0);
        // The offline point carries the fix fed before the stop, unchanged.
        assertEquals(30.7046, point.getDouble("lat"), 1e-9);
        assertTrue(point.getBoolean("offline"));

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(TrackerMeteringService.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * Stopped right after the start, before the meter kept a good fix: a new fetch gives the
     * closing point to the stop, not to the start.
     */
    @Test
    public void stopAfterStartWithoutAGoodFixFetchesTheClosingPoint() throws Exception {
        // A null listener: this test checks the start only through its publish and session.
        ObvalinTrackImpl.getInstance().startTracking(activity, false, null);
        TestSupport.idleUntil(() -> true, 200);
        TestSupport.feedFix(activity, 30.7046, 76.7179, 5);
        // The start's own point is the first message, and the session is saved.
        assertTrue(TestSupport.idleUntil(() -> published.size() == 1 && "s-9".equals(TrackerDependencies.getSessionId(app))));

        stop();
        // the device gives fixes until one reaches the stop's fetch
        assertTrue(TestSupport.idleUntil(() -> {
            TestSupport.feedFix(activity, 30.705, 76.7184, 5);
            return "ok".equals(result);
        }));
        assertTrue(TestSupport.idleUntil(() -> published.size() == 2));
        JSONObject point = new JSONArray(new JSONArray(published.get(1)).getJSONObject(0).getString("location")).getJSONObject(0);
        // The closing point is the newer fix, not the one the start used.
        assertEquals(30.705, point.getDouble("lat"), 1e-9);
        assertTrue(point.getBoolean("offline"));
        // One request for the start and one for the stop.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void stopWithoutSessionSucceedsWithoutAsking() {
        stop();
        assertEquals("ok", result);
        // No session was saved, so the stop never contacts the server.
        assertEquals(0, server.getRequestCount());
    }

    private void stop() {
        ObvalinTrackImpl.getInstance().stopTracking(activity, false, new onStopTrackingListener() {
            @Override
            public void onSuccess() {
                result = "ok";
            }

            @Override
            public void onFailure(String message) {
                result = message;
            }
        });
    }
}
