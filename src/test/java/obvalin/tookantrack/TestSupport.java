package obvalin.tookantrack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import obvalin.tookantrack.location.TrackerLocation;
import obvalin.tookantrack.metering.TrackerDatabaseMM;
import obvalin.tookantrack.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantrack.metering.TrackerMeteringAlarmReceiver;
import obvalin.tookantrack.utils.TrackerProgressDialog;

/**
 * The host's part in the tests (what the device, the user and the servers do) and the reset of
 * the SDK's process-wide state between tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * An HTTPS server on 127.0.0.1:443, where stubs/hosts sends the SDK's host names.
     */
    public static MockWebServer httpsServer(Dispatcher dispatcher) throws Exception {
        // The PKCS12 file must exist at this path with this password; otherwise load throws and no
        // server starts.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server asks no client
        // certificate.
        ssl.init(keys.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        // false: no proxy tunnel is expected.
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(dispatcher);
        // The redirected host names land on this fixed port, so the start fails if another process
        // holds it.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }

    /**
     * Location permission granted, GPS on and automatic time on, as a user would set them.
     */
    public static void deviceReady(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setGps(app, true);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    public static void setGps(Context context, boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * The device's location service answers the provider's state; Robolectric's stand-in for that
     * service does not (registered in robolectric.properties).
     */
    @Implements(Settings.Secure.class)
    public static class DeviceLocationSettings extends ShadowSettings.ShadowSecure {
        /**
         * Answers from the LocationManager shadow, so setGps controls both this check and
         * isProviderEnabled.
         */
        @Implementation
        protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
            Context context = RuntimeEnvironment.getApplication();
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
        }
    }

    /**
     * A GPS fix, as the device would deliver it a second after the previous one.
     */
    public static void feedFix(Context context, double lat, double lng, float accuracy) {
        // Advancing the looper clock one second first runs what was due in that second and spaces
        // elapsedRealtimeNanos one second from the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The application context's manager is the one the SDK registered with, whether an
        // Activity or the Application is passed.
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Runs the location callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets MqttAndroidClient bind the Paho service, as the system would.
     */
    public static void hostMqttService(Application app) {
        hostMqttService(app, MqttService.class);
    }

    /**
     * Lets MqttAndroidClient bind the Paho service on a device whose broker cannot be reached.
     */
    public static void hostMqttServiceWithoutBroker(Application app) {
        hostMqttService(app, UnreachableBroker.class);
    }

    private static void hostMqttService(Application app, Class<? extends MqttService> serviceClass) {
        // The binding is keyed by MqttService's component even for a subclass, because the client
        // binds by that name; the subclass only supplies the binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(serviceClass).onBind(new Intent(app, MqttService.class)));
    }

    public static class UnreachableBroker extends MqttService {
        @Override
        public void connect(String clientHandle, MqttConnectOptions options, String invocationContext, String activityToken)
                throws MqttException {
            // Every connect fails as a broker that cannot be reached would.
            throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR);
        }
    }

    /**
     * A plain client on the broker the SDK's host names lead to.
     */
    public static MqttClient mqttClient() throws Exception {
        // A generated client id keeps this connection from sharing an id with the SDK's client on
        // the broker.
        MqttClient client = new MqttClient("ssl://127.0.0.1:8883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        return client;
    }

    /**
     * What the collector does once the screen a response resolver holds weakly (in the named
     * field of the resolver's base class) has gone.
     */
    public static void screenGone(Object resolver, String field) throws Exception {
        // getSuperclass because the resolver is an anonymous subclass, so this reaches exactly one
        // level up to the base class that declares the field.
        Field screen = resolver.getClass().getSuperclass().getDeclaredField(field);
        screen.setAccessible(true);
        ((WeakReference<?>) screen.get(resolver)).clear();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds;
     * false after the timeout.
     */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is wall-clock, and the real sleep gives HTTP and MQTT threads time, while
        // idleFor advances the looper clock 20 ms per pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds by default.
        return idleUntil(condition, 10000);
    }

    /**
     * Forgets the SDK's process-wide state (singletons, open clients, the open database), which a
     * new process starts without.
     */
    public static void reset() throws Exception {
        // The names must match the SDK's static fields; after a rename, getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        clear(Trackio.class, "sInstance");
        clear(TrackioProvider.class, "context");
        clear(TrackerApi.class, "meter", "obvalinInstance");
        clear(TrackerLocationTracking.class, "sInstance");
        clear(TrackerLocation.class, "trackerLocationFetcher", "onLocationChangedListener");
        clear(TrackerGpsDistanceCalculator.class, "instance", "gpsLocationUpdate", "mqttAndroidClient", "obvalinLocationListener");
        clear(TrackerDatabaseMM.class, "dbInstance");
        clear(TrackerProgressDialog.class, "progressDialog", "activity", "tvProgress");
        // A primitive long cannot be set to null, so it is zeroed separately.
        Field lastLocationTime = TrackerMeteringAlarmReceiver.class.getDeclaredField("lastLocationTime");
        lastLocationTime.setAccessible(true);
        lastLocationTime.setLong(null, 0);
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields only (null receiver); a primitive field here would throw
            // IllegalArgumentException.
            field.set(null, null);
        }
    }
}
