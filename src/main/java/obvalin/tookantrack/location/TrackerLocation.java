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
        // A new fetcher for each fetch, so fixes reach this call's activity and listener; the
        // constructor connects it.
        trackerLocationFetcher = new TrackerLocationFetcher(activity, onLocationChangedListener, TrackerConstants.TimeRange.LOCATION_FETCH_INTERVAL, TrackerConstants.LocationPriority.BEST);
    }

    public static void stopLocationFetcher() {
        if (trackerLocationFetcher != null) {
            trackerLocationFetcher.destroy();
        }
    }
}
