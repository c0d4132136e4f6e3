/*
 * Drives the metering service with fixes fed through TestSupport and checks the recorded path end
 * to end: rows in TrackerDatabaseMM, messages published over MQTT, the running distance, and the
 * directions request to a mock HTTPS server whose answer fills in the road between distant fixes.
 * The dispatcher returns the directions field, or status 500 while it is null, so each test sets
 * the answer before the fix that asks for it. fixAfter moves the main looper and with it the clock
 * that the metering code's speed and spacing checks read. Setup leaves a session and the running
 * service in place.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.metering.TrackerDatabaseMM;
import obvalin.tookantrack.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantrack.metering.TrackerMeteringService;
import obvalin.tookantrack.metering.datastructure.TrackerCurrentPathItem;
import obvalin.tookantrack.metering.utils.TrackerPrefs;

/**
 * The path recorded while sharing. The metering code is instrumented so that its clock
 * (System.currentTimeMillis) is the device clock the test moves with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "obvalin.tookantrack.metering.")
public class PathRecordingTest {

    private static final double LAT = 30.7046, LNG = 76.7179;
    private static final double STEP = 0.00022; // about 24 m north

    private MockWebServer server;
    private MqttClient mqtt;
    /**
     * Messages arrive on the MQTT client's thread while the test thread reads the list.
     */
    private final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Written by the test and read on the mock server's dispatcher thread; null makes the server
     * answer 500.
     */
    private volatile String directions = "{}";
    private Application app;
    private TrackerMeteringService service;
    private TrackerDatabaseMM db;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TestSupport.hostMqttService(app);
        server = TestSupport.httpsServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return directions == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(directions);
            }
        });
        mqtt = TestSupport.mqttClient();
        // The topic is the api key followed by the user id passed to initialize below.
        mqtt.subscribe("key-1user-1", (topic, message) -> published.add(message.toString()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObvalinTrackImpl.getInstance().initialize(activity, "key-1", "user-1", "Demo");
        // what start_sharing leaves behind: a session and the meter on
        TrackerDependencies.saveSessionId(app, "s-1");
        TrackerLocationTracking.getInstance(app).startLocationTracking(app);
        // The start only records an intent, so the service is built from it and given one start
        // command.
        service = Robolectric.buildService(TrackerMeteringService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        db = TrackerDatabaseMM.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        mqtt.disconnect();
        server.shutdown();
    }

    @Test
    public void pathIsStoredPublishedAcknowledgedFilledFromDirectionsAndRestartedByAlarm() throws Exception {
        double bLat = LAT + STEP;
        fixAfter(1, LAT, LNG, 5);
        fixAfter(4, bLat, LNG, 5);
        // Waits until the first step is published and its rows acknowledged, leaving nothing to
        // upload.
        assertTrue(TestSupport.idleUntil(() -> published.size() == 1 && db.getCurrentPathItemsToUpload().isEmpty()));
        JSONObject point = points(published.get(0)).getJSONObject(0);
        assertEquals(LAT, point.getDouble("lat"), 1e-9);
        assertEquals("s-1", point.getString("session_id"));
        // The two fixes make one stored row.
        assertEquals(1, db.getCurrentPathItemsSaved().size());
        double step = metres(LAT, bLat);
        // The total so far is the straight 24 m step, within a hundredth of a metre.
        assertEquals(step, TrackerGpsDistanceCalculator.getTotalDistanceFromSP(app), 0.01);

        // a minute later, 330 m on: the road between comes from the directions answer
        double cLat = bLat + 0.003;
        directions = road(400, bLat, LNG, bLat + 0.0015, LNG + 0.0004, cLat, LNG);
        fixAfter(60, cLat, LNG, 5);
        // Waits up to ten seconds for the request the distant fix triggers.
        RecordedRequest ask = server.takeRequest(10, TimeUnit.SECONDS);
        // Origin is the previous accepted fix and destination the new one.
        assertTrue(ask.getPath(), ask.getPath().startsWith("/maps/api/directions/json?origin=" + bLat + "," + LNG
                + "&destination=" + cLat + "," + LNG));
        assertTrue(TestSupport.idleUntil(() -> published.size() == 2 && db.getCurrentPathItemsToUpload().isEmpty()));
        JSONArray road = points(published.get(1));
        // The road's middle point comes back in the published path, as the second of two points.
        assertEquals(2, road.length());
        assertEquals(bLat + 0.0015, road.getJSONObject(1).getDouble("lat"), 1e-9);
        assertEquals(LNG + 0.0004, road.getJSONObject(1).getDouble("lng"), 1e-9);
        // The road's 400 m is added rather than the straight distance of about 330 m.
        assertEquals(step + 400, TrackerGpsDistanceCalculator.getTotalDistanceFromSP(app), 0.01);

        // Removing the task must schedule an alarm whose pending intent starts
        // TrackerMeteringService again; the loop looks through every scheduled alarm for one.
        service.onTaskRemoved(null);
        boolean restart = false;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            restart |= shadowOf(alarm.operation).isServiceIntent()
                    && TrackerMeteringService.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(restart);
    }

    @Test
    public void poorShortAndTooFastFixesAddNothingAndATooLongOrMissingRoadCountsTheJump() throws Exception {
        fixAfter(1, LAT, LNG, 5);
        fixAfter(2, LAT + 0.00135, LNG, 5);  // 150 m in 2 s
        fixAfter(4, LAT + 0.0001, LNG, 5);   // 11 m
        fixAfter(4, LAT + STEP, LNG, 25);    // accuracy 25 m
        // None of the four fixes is stored and none asks for directions; the first is still kept
        // as the start of the next step, as the later distance shows.
        assertTrue(db.getCurrentPathItemsSaved().isEmpty());
        assertEquals(0, server.getRequestCount());

        double cLat = LAT + 0.003;
        // The 600 m road is not taken for a jump of about 330 m: the row is stored with googlePath
        // 0 and the straight distance counts.
        directions = road(600, LAT, LNG, cLat, LNG);
        fixAfter(60, cLat, LNG, 5);
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith("/maps/api/directions/json"));
        assertTrue(TestSupport.idleUntil(() -> db.getCurrentPathItemsSaved().size() == 1));
        TrackerCurrentPathItem row = db.getCurrentPathItemsSaved().get(0);
        assertEquals(0, row.googlePath);
        // Measured from LAT because the rejected fixes added nothing.
        assertEquals(metres(LAT, cLat), TrackerGpsDistanceCalculator.getTotalDistanceFromSP(app), 0.01);

        // the directions server fails: the jump counts as well, and its row is complete
        directions = null;
        double dLat = cLat + 0.003;
        fixAfter(60, dLat, LNG, 5);
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith("/maps/api/directions/json"));
        assertTrue(TestSupport.idleUntil(() -> db.getCurrentPathItemsSaved().size() == 2));
        // All fixes lie on one meridian, so the two straight legs sum to the distance from LAT to
        // dLat.
        assertEquals(metres(LAT, dLat), TrackerGpsDistanceCalculator.getTotalDistanceFromSP(app), 0.01);
    }

    /**
     * A point stored while a message is on its way is still to be sent after the delivery.
     */
    @Test
    public void deliveryAcknowledgesOnlyTheRowsItCarried() throws Exception {
        double bLat = LAT + STEP, cLat = bLat + STEP;
        fixAfter(1, LAT, LNG, 5);
        fixAfter(4, bLat, LNG, 5);
        assertTrue(TestSupport.idleUntil(() -> published.size() == 1 && db.getCurrentPathItemsToUpload().isEmpty()));

        fixAfter(4, cLat, LNG, 5);
        // the message is out; its delivery reaches the SDK only when the main looper runs again
        for (long end = System.currentTimeMillis() + 10000; published.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // This row is stored after the second message left and before its delivery is handled.
        db.insertCurrentPathItem(-1, cLat, LNG, cLat + STEP, LNG, 24, 0, 0, System.currentTimeMillis(), 0, 5, 1, 6, -1, 1, 80);
        // The flag is read with a default of true, so the wait ends only once it is stored as
        // false.
        assertTrue(TestSupport.idleUntil(() -> !TrackerPrefs.with(app).getBoolean("t_hit_in_progress", true)));
        // Only the row inserted by hand remains, so the delivery removed just the rows it carried.
        assertEquals(1, db.getCurrentPathItemsToUpload().size());
    }

    /**
     * A second start of the service lets the first wake lock go; after a failed connection the
     * next upload may run, and lets the old client go before it makes a new one.
     */
    @Test
    public void aRestartOrAReconnectReleasesWhatItReplaces() throws Exception {
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.onStartCommand(null, 0, 2);
        // The start with id 2 releases the first wake lock and holds a new one.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // From here the MQTT service has no broker, so uploads fail to connect.
        TestSupport.hostMqttServiceWithoutBroker(app);
        fixAfter(1, LAT, LNG, 5);
        fixAfter(4, LAT + STEP, LNG, 5);
        assertTrue(TestSupport.idleUntil(() -> !TrackerPrefs.with(app).getBoolean("t_hit_in_progress", true)));
        // A third fix starts another upload after the failed one ended.
        fixAfter(4, LAT + 2 * STEP, LNG, 5);
        assertTrue(TestSupport.idleUntil(() -> !TrackerPrefs.with(app).getBoolean("t_hit_in_progress", true)));
        // Exactly one connection has been unbound after the two failed uploads.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Both steps' rows are still waiting to be sent.
        assertEquals(2, db.getCurrentPathItemsToUpload().size());
    }

    /**
     * Idling moves the clock by the given seconds before the fix, which sets the time between
     * fixes.
     */
    private void fixAfter(int seconds, double lat, double lng, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestSupport.feedFix(app, lat, lng, accuracy);
    }

    private static double metres(double fromLat, double toLat) {
        float[] result = new float[1];
        // Both ends sit on longitude LNG; the platform's float result is widened to double.
        Location.distanceBetween(fromLat, LNG, toLat, LNG, result);
        return result[0];
    }

    private static JSONArray points(String message) throws Exception {
        // The message is a JSON array whose first object carries the points as JSON text under
        // location, so that text is parsed a second time.
        return new JSONArray(new JSONArray(message).getJSONObject(0).getString("location"));
    }

    /**
     * A directions answer in Google's shape: the road's length and its encoded polyline.
     */
    private static String road(int metres, double... latLngs) throws Exception {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < latLngs.length; i++) {
            // Values come as lat, lng pairs, each scaled by 1e5 and rounded; i - 2 is the same
            // coordinate of the previous point, so the first pair is written whole and later ones
            // as differences.
            long delta = Math.round(latLngs[i] * 1e5) - (i < 2 ? 0 : Math.round(latLngs[i - 2] * 1e5));
            // The sign moves to the lowest bit: a delta of 3 becomes 6 and -1 becomes ~(-2) = 1.
            delta = delta < 0 ? ~(delta << 1) : delta << 1;
            for (; delta >= 0x20; delta >>= 5) {
                // Five bits at a time, lowest first; 0x20 marks that more chunks follow and 63
                // lifts each chunk into printable characters.
                points.append((char) ((0x20 | (delta & 0x1f)) + 63));
            }
            points.append((char) (delta + 63));
        }
        JSONObject route = new JSONObject()
                .put("legs", new JSONArray().put(new JSONObject().put("distance", new JSONObject().put("value", metres))))
                .put("overview_polyline", new JSONObject().put("points", points.toString()));
        // Only status, the first leg's distance value and overview_polyline are set.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }
}
