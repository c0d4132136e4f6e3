package obvalin.tookantrack.location;

import android.app.Activity;

import obvalin.tookantrack.ObvalinTrack;
import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.appdata.TrackerConstants;

public class TrackerLocation {

    private static TrackerLocationFetcher trackerLocationFetcher;
    private static OnTrackerLocationChangedListener onLocationChangedListener;

    /**
     * Asks for location update from the location fetcher.
     *
     * @param activity
     * @param onLocationChangedListener
     */
    public static void fetchLocation(Activity activity, OnTrackerLocationChangedListener onLocationChangedListener) {
        // Any fetcher still running is stopped before the listener is replaced.
        stopLocationFetcher();
        TrackerLocation.onLocationChangedListener = onLocationChangedListener;
        startLocationFetcher(activity);
    }

    private static void startLocationFetcher(Activity activity) {
        // Without permission or GPS the fetcher is not started and the listener receives nothing.
        if (!ObvalinTrack.checkLocationPermissions(activity)) {
            return;
        }

        if (!ObvalinTrack.isGPSEnabled(activity)) {
            ObvalinTrack.showImproveAccuracyDialog(activity);
            return;
        }
        // The fetcher is created once and reused, so later calls keep the first activity and
        // listener it was built with.
        if (trackerLocationFetcher == null) {
            // The constructor already calls connect, so this path connects twice.
            trackerLocationFetcher = new TrackerLocationFetcher(activity, onLocationChangedListener, TrackerConstants.TimeRange.LOCATION_FETCH_INTERVAL, TrackerConstants.LocationPriority.BEST);
            trackerLocationFetcher.connect();
        } else {
            trackerLocationFetcher.connect();
        }
    }

    public static void stopLocationFetcher() {
        if (trackerLocationFetcher != null) {
            trackerLocationFetcher.destroy();
        }
    }
}
