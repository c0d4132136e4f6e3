/*
 * Checks that both entry points keep what they are given: ObvalinTrackImpl.initialize stores the
 * key and user id, and a Trackio built with options and installed as the singleton exposes its
 * key, user id, app name, map key and loader flag through itself and TDependencies. A second
 * install of a singleton is refused.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.model.TrackerOptions;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the first test's check that no singleton is installed relies on
        // starting from this state.
        TestSupport.reset();
    }

    @Test
    public void initialiseBothHalvesAndReadBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObvalinTrackImpl impl = ObvalinTrackImpl.getInstance();
        impl.initialize(activity, "key-1", "user-1", "Demo");
        assertEquals("key-1", impl.getAPIKey(activity));
        assertEquals("user-1", impl.getUserID(activity));

        TrackerOptions options = new TrackerOptions();
        options.isLoaderEnabled(true);
        options.setGoogleMapKey("gkey");
        Trackio trackio = new Trackio.Builder(activity).apiKey("key-2").userId("user-2").appName("Demo")
                .mapKey("gkey").trackerOptions(options).build();
        // Building alone does not install the instance; only setSingletonInstance makes
        // isInitialized true.
        assertFalse(Trackio.isInitialized());
        Trackio.setSingletonInstance(trackio);
        assertTrue(Trackio.isInitialized());
        assertSame(trackio, Trackio.get());
        assertEquals("key-2", Trackio.get().getAPIKey());
        assertEquals("user-2", Trackio.get().getUserID());
        // These read the builder's app name, map key and options back by context rather than from
        // the instance.
        assertEquals("Demo", TDependencies.getAppName(activity));
        assertEquals("gkey", TDependencies.getGoogleApiKey(activity));
        assertTrue(TDependencies.getTrackingOptions(activity).getLoaderEnabledBoolean());
    }

    @Test(expected = IllegalStateException.class)
    public void secondSingletonIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Trackio.setSingletonInstance(new Trackio.Builder(activity).userId("u").build());
        // The second call throws IllegalStateException even though both instances are built alike.
        Trackio.setSingletonInstance(new Trackio.Builder(activity).userId("u").build());
    }
}
