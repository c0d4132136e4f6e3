/*
 * Checks that a listener registered with ObvalinTrackImpl hears every fix the metering service
 * gets, poor accuracy included, and nothing once it is removed. Setup starts location tracking and
 * then runs the metering service from the intent that start left behind.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.metering.TrackerMeteringService;

/**
 * The app listens to the fixes the meter gets while sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationListeningTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        TrackerLocationTracking.getInstance(app).startLocationTracking(app);
        // Robolectric records a started service without running it, so the test creates it from
        // that intent and delivers one start command.
        Robolectric.buildService(TrackerMeteringService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void listenerGetsEveryFixUntilStopped() {
        List<Location> heard = new ArrayList<>();
        ObvalinTrackImpl.getInstance().startLocationListening(heard::add);
        TestSupport.feedFix(app, 30.7046, 76.7179, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.feedFix(app, 30.7050, 76.7179, 60);   // a poor fix is heard too

        ObvalinTrackImpl.getInstance().stopLocationListening();
        // Four seconds of idling let anything already posted for the listener run before the last
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.feedFix(app, 30.7046, 76.7179, 5);
        // Only the two fixes fed before stopping are heard; the second is the 60 m one at the new
        // latitude.
        assertEquals(2, heard.size());
        assertEquals(30.7050, heard.get(1).getLatitude(), 1e-9);
    }
}
