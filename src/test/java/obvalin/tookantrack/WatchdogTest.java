/*
 * Drives the metering service's location-check alarm under Robolectric and asserts what each check
 * leaves behind: the GPS age bucket stored in preferences, whether a GPS listener is registered,
 * and notification 2. setUp resets shared test state, starts tracking and the metering service,
 * idles one second, then feeds a single fix. Each test then moves the main-looper clock with
 * checkAfter and fires the alarm. No further fix is fed, so the seconds passed to successive
 * checks add up to the fix's age.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import obvalin.tookantrack.metering.TrackerMeteringService;
import obvalin.tookantrack.metering.datastructure.TrackerGpsState;
import obvalin.tookantrack.metering.utils.TrackerPrefs;

/**
 * The stale-fix watchdog, fired by the alarm the metering service sets. The metering code
 * is instrumented so that its clock is the device clock the test moves with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "obvalin.tookantrack.metering.")
public class WatchdogTest {

    private Application app;
    private LocationManager locationManager;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.deviceReady(app);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TrackerLocationTracking.getInstance(app).startLocationTracking(app);
        // getNextStartedService returns the intent queued by startLocationTracking on the line
        // above, so these two steps must stay in this order.
        Robolectric.buildService(TrackerMeteringService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.feedFix(app, 30.7046, 76.7179, 5);
    }

    @Test
    public void staleFixIsRankedFetchersAreRefreshedAndTheUserIsNotified() {
        // At 150 seconds the bucket is TWO_LESS_FOUR and the GPS listener has been dropped.
        checkAfter(150);
        assertEquals(TrackerGpsState.TWO_LESS_FOUR.getOrdinal(), gpsState());
        assertFalse(gpsListening());
        // The listener comes back within three more seconds, so the refresh is delayed rather than
        // immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(gpsListening());
        assertNull(shadowOf(notifications).getNotification(2));

        // The fix is now 150 + 3 + 160 = 313 seconds old, which falls in GREATER_FOUR, and that is
        // the first check that posts notification 2.
        checkAfter(160);
        assertEquals(TrackerGpsState.GREATER_FOUR.getOrdinal(), gpsState());
        Notification shown = shadowOf(notifications).getNotification(2);
        // what a device needs to show it: a small icon and a channel that exists
        assertNotNull(shown.getSmallIcon());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void ageBucketsRefreshOnlyWhenNotJustRefreshedAndSixMinutesRestartTheCount() {
        checkAfter(60);
        assertEquals(TrackerGpsState.ZERO_TWO.getOrdinal(), gpsState());
        assertTrue(gpsListening());

        // 60 + 180 = 240 seconds gives GREATER_FOUR, and this check leaves no listener registered.
        checkAfter(180);
        assertEquals(TrackerGpsState.GREATER_FOUR.getOrdinal(), gpsState());
        assertFalse(gpsListening());

        // 240 + 150 = 390 seconds gives GREATER_SIX.
        checkAfter(150);
        assertEquals(TrackerGpsState.GREATER_SIX.getOrdinal(), gpsState());
        // An immediate further check reads ZERO_TWO, which shows the count restarting.
        checkAfter(0);
        assertEquals(TrackerGpsState.ZERO_TWO.getOrdinal(), gpsState());
    }

    /**
     * After the given seconds without a fix, the metering alarm goes off.
     */
    private void checkAfter(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only the alarm with this action is fired, and only the first match. idle then runs
            // the work that firing posts.
            if ("com.mapmeter.CHECK_LOCATION".equals(intent.getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no scheduled alarm carries the check action.
        throw new AssertionError("no metering alarm");
    }

    private int gpsState() {
        // A result of -1 means no state has been stored yet.
        return TrackerPrefs.with(app).getInt("SP_gps_state", -1);
    }

    private boolean gpsListening() {
        return !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }
}
