/*
 * Drives startTracking and stopTracking through ObvalinTrackImpl, and calls the REST client
 * directly, against an HTTPS mock server that answers queued responses in order. It covers missing
 * permission or GPS, a server that refuses, a requesting screen that has gone and a server that
 * cannot be reached. Each listener writes its message into result, and idleUntil polls that field
 * while running the main looper. setUp resets the SDK's process-wide state and readies the device
 * before initialize, so every test starts from the same state.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.model.TrackerData;
import obvalin.tookantrack.retrofit2.TrackerAPIError;
import obvalin.tookantrack.retrofit2.TrackerResponseResolver;
import obvalin.tookantrack.retrofit2.TrackerRestClient;

/**
 * The start and stop calls when the device or the server says no.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingFailuresTest {

    private MockWebServer server;
    private Application app;
    private Activity activity;
    /**
     * Null means no answer yet; start and the stop call clear it before each call.
     */
    private volatile String result;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test enqueues the response its next request should get.
        server = TestSupport.httpsServer(new QueueDispatcher());
        ObvalinTrackImpl.getInstance().initialize(activity, "key-1", "user-1", "Demo");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startWithoutPermissionOrGpsFailsWithItsMessageAndSendsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // Location permission is checked before anything else is sent.
        assertEquals(activity.getString(R.string.tracker_please_grant_permission_location_text), result);

        // deviceReady grants permission again and turns GPS on; GPS is then switched off, so only
        // GPS is missing for this second attempt.
        TestSupport.deviceReady(app);
        TestSupport.setGps(app, false);
        start();
        assertEquals(activity.getString(R.string.location_is_not_enabled), result);
        // Neither refusal reaches the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedOrUnreachableServerReachesTheListener() throws Exception {
        // HTTP 200, but the body's status is 400; the body's message is what onFailure receives.
        server.enqueue(new MockResponse().setBody("{\"status\":400,\"message\":\"Invalid api key\"}"));
        start();
        // Runs the start's queued work so it is waiting for a location before the fix is fed.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.feedFix(activity, 30.7046, 76.7179, 5);
        assertTrue(TestSupport.idleUntil(() -> result != null));
        assertEquals("Invalid api key", result);
        assertNull(TrackerDependencies.getSessionId(app));
        // A refused start leaves no session saved and starts no metering service.
        assertNull(shadowOf(app).getNextStartedService());

        // an HTTP error comes after the Activity that asked has gone
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"status\":500,\"message\":\"Server down\"}"));
        // A one-element array lets the anonymous resolver hand its result back to the test.
        final TrackerAPIError[] error = new TrackerAPIError[1];
        TrackerResponseResolver<TrackerData> resolver = new TrackerResponseResolver<TrackerData>(activity) {
            @Override
            public void success(TrackerData data) {
            }

            @Override
            public void failure(TrackerAPIError trackerAPIError) {
                error[0] = trackerAPIError;
            }
        };
        TrackerRestClient.getApiInterface(app).stopSharing(new HashMap<String, String>()).enqueue(resolver);
        // Clears the resolver's weak screen reference, as the garbage collector would; the failure
        // must still arrive with the body's message.
        TestSupport.screenGone(resolver, "weakActivity");
        assertTrue(TestSupport.idleUntil(() -> error[0] != null));
        assertEquals("Server down", error[0].getMessage());

        // With the server down, the stop below cannot connect.
        server.shutdown();
        // A saved session makes stopTracking ask the server rather than succeed straight away.
        TrackerDependencies.saveSessionId(app, "s-9");
        result = null;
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
        assertTrue(TestSupport.idleUntil(() -> result != null));
        assertEquals("Application server could not respond. Please try later.", result);
        // The failed stop keeps the session, so it can be tried again.
        assertEquals("s-9", TrackerDependencies.getSessionId(app));

        error[0] = null;
        TrackerRestClient.getApiInterface(app).stopSharing(new HashMap<String, String>())
                .enqueue(new TrackerResponseResolver<TrackerData>(activity) {
                    @Override
                    public void success(TrackerData data) {
                    }

                    @Override
                    public void failure(TrackerAPIError trackerAPIError) {
                        error[0] = trackerAPIError;
                    }
                });
        assertTrue(TestSupport.idleUntil(() -> error[0] != null));
        // A request that cannot reach the server is reported with status code 900.
        assertEquals(900, error[0].getStatusCode());
    }

    private void start() {
        // Cleared first, so the polling sees only this call's answer.
        result = null;
        ObvalinTrackImpl.getInstance().startTracking(activity, false, new onStartTrackingListener() {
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
