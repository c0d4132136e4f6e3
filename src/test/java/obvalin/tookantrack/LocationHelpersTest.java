/*
 * Exercises the location helpers that ObvalinTrackImpl and Trackio both expose, on a Robolectric
 * device prepared by TestSupport: opening the location settings and asking for permissions,
 * reading back a saved location and the device state, and storing the location mode. Several
 * checks write through one half and read back through the other, so passing shows both halves
 * share the stored values.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import obvalin.tookantrack.appdata.TrackerConstants.LocationMode;
import obvalin.tookantrack.appdata.TrackerDependencies;

/**
 * The location helpers of both halves.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Application app;
    private Activity activity;
    /**
     * The implementation is a singleton, fetched once per test instance.
     */
    private final ObvalinTrackImpl impl = ObvalinTrackImpl.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void gpsOffOpensLocationSettingsAndMissingPermissionIsRequestedOrExplained() {
        TestSupport.deviceReady(app);
        impl.requestLocationServices(activity);
        // Idling the main looper lets any work the call posted run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // With the device ready nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        TestSupport.setGps(app, false);
        impl.requestLocationServices(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // With GPS off the location settings screen is started for a result under request code 1.
        assertEquals(1, settings.requestCode);

        assertTrue(impl.checkLocationPermissions(activity));
        // Denying both permissions makes the check false and sends a permission request.
        shadowOf(app).denyPermissions(FINE, COARSE);
        assertFalse(impl.checkLocationPermissions(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request lists coarse before fine.
        assertArrayEquals(new String[]{COARSE, FINE}, request.requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        // When a rationale should be shown for coarse location, the check fails and the latest
        // toast is the grant-permission text.
        assertFalse(impl.checkLocationPermissions(activity));
        assertEquals(activity.getString(R.string.tracker_please_grant_permission_location_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceStateAndStoredValuesReadBackInBothHalves() {
        Trackio trackio = new Trackio.Builder(activity).apiKey("key-1").userId("user-1").build();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.7046);
        here.setLongitude(76.7179);
        impl.saveLocation(activity, here);
        // Saved through impl and read back through Trackio, so both halves use one store; the
        // delta of 0 demands the exact value.
        assertEquals(30.7046, trackio.getLastLocation().getLatitude(), 0);
        assertEquals(76.7179, impl.getLastLocation(activity).getLongitude(), 0);

        TestSupport.setGps(app, false);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Network stays on while GPS is off, so the two checks are told apart.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(impl.isGPSEnabled(activity));
        assertTrue(impl.isNetworkEnabled(activity));
        assertFalse(impl.isMockLocationsEnabled(activity));
        assertTrue(impl.isPlayServicesAvailable(activity));
        assertTrue(trackio.isPlayServicesAvailable());

        assertTrue(impl.internetCheck(activity));
        // A null active network makes the device offline, which Trackio's check now reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(trackio.internetCheck());

        assertFalse(impl.isSessionRunning(activity));
        // Saving a session id is enough for both halves to report a running session.
        TrackerDependencies.saveSessionId(app, "s-1");
        assertTrue(impl.isSessionRunning(activity));
        assertTrue(trackio.isSessionRunning());
    }

    @Test
    public void locationModeIsStoredAndReadThroughItsTable() {
        // With nothing stored the mode reads as HIGH_ACCURACY.
        assertEquals(LocationMode.HIGH_ACCURACY, TrackerLocationTracking.getLocationMode(app));
        impl.setLocationMode(activity, 3);
        assertEquals(LocationMode.FOREGROUND_MODE, TrackerLocationTracking.getLocationMode(app));
        Trackio trackio = new Trackio.Builder(activity).userId("user-1").build();
        trackio.setLocationMode(0);
        assertEquals(LocationMode.LOW_ACCURACY, TrackerLocationTracking.getLocationMode(app));
        // A lookup of 7 yields MEDIUM_ACCURACY.
        assertEquals(LocationMode.MEDIUM_ACCURACY, LocationMode.getLocationMode(7));
        // Each mode's own type number must map back to that mode, so no two modes may share a
        // number.
        for (LocationMode mode : LocationMode.values()) {
            assertEquals(mode, LocationMode.getLocationMode(mode.getLocationModeType()));
        }
    }
}
