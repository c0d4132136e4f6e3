/*
 * Runs a full start of sharing against an HTTPS mock server that answers every request with
 * session s-42, and against a local MQTT broker the test subscribes to. It checks the listener's
 * answer, the start_sharing request body and the saved session. It also checks that the metering
 * service was started and that the first point was published over MQTT, not sent over HTTP.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.metering.TrackerMeteringService;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private MockWebServer server;
    private MqttClient mqtt;
    /**
     * Paho delivers messages on its own thread while the test reads the list, hence the
     * synchronized wrapper.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        // Binds the Paho service so the SDK's Android MQTT client can connect.
        TestSupport.hostMqttService(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"status\":200,\"message\":\"ok\",\"data\":{\"session_id\":\"s-42\"}}");
            }
        });
        mqtt = TestSupport.mqttClient();
        // The topic is the API key followed by the user id passed to initialize; subscribing
        // before the start ensures the first point is not missed.
        mqtt.subscribe("key-1user-1", (topic, message) -> published.add(message.toString()));
        ObvalinTrackImpl.getInstance().initialize(activity, "key-1", "user-1", "Demo");
    }

    @After
    public void tearDown() throws Exception {
        mqtt.disconnect();
        server.shutdown();
    }

    @Test
    public void startSharingOpensSessionStartsMeterAndPublishesFirstPoint() throws Exception {
        final String[] result = new String[1];
        ObvalinTrackImpl.getInstance().startTracking(activity, false, new onStartTrackingListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(String message) {
                result[0] = message;
            }
        });
        // With a condition that already holds, this idles the main looper for a single 20 ms step
        // and returns. That lets the start's queued work run before the fix arrives.
        TestSupport.idleUntil(() -> true, 200);
        // The start waits for this fix; its latitude must appear in the request body.
        TestSupport.feedFix(activity, 30.7046, 76.7179, 5);
        assertTrue(TestSupport.idleUntil(() -> result[0] != null));
        assertEquals("ok", result[0]);

        RecordedRequest request = server.takeRequest();
        assertEquals("/start_sharing", request.getPath());
        String body = request.getBody().readUtf8();
        // The body is form-encoded, so fields are matched as name=value pairs.
        assertTrue(body, body.contains("api_key=key-1") && body.contains("unique_user_id=user-1") && body.contains("lat=30.7046"));
        assertEquals("s-42", TrackerDependencies.getSessionId(app));

        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(TrackerMeteringService.class.getName(), service.getComponent().getClassName());

        assertTrue(TestSupport.idleUntil(() -> !published.isEmpty()));
        // Each message is a JSON array whose first object carries "location", a string that is
        // itself a JSON array of points.
        JSONObject message = new JSONArray(published.get(0)).getJSONObject(0);
        JSONObject point = new JSONArray(message.getString("location")).getJSONObject(0);
        assertEquals(30.7046, point.getDouble("lat"), 1e-6);
        assertEquals("s-42", point.getString("session_id"));
        // Only start_sharing went over HTTP; the point travelled over MQTT.
        assertEquals(1, server.getRequestCount());
    }
}
