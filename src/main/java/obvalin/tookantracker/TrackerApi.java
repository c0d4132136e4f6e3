/*
 * Starts and stops a server-side sharing session and seeds the stored path with a location point.
 * startTracking checks permission and GPS, takes one location fix and passes it to startSharing. A
 * successful start response stores the session id, restarts meter-based tracking and records the
 * fix. stopTracking sends the stored session id, stops a meter and records the last good location
 * as the closing point. Outcomes reach the caller only through the optional listener, after the
 * asynchronous request completes.
 */
package obvalin.tookantracker;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import obvalin.tookantracker.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantracker.appdata.TrackerDependencies;
import obvalin.tookantracker.interfaces.onStartTrackingListener;
import obvalin.tookantracker.interfaces.onStopTrackingListener;
import obvalin.tookantracker.location.TrackerLocation;
import obvalin.tookantracker.metering.TrackerDatabaseMM;
import obvalin.tookantracker.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantracker.metering.TrackerLocationUtils;
import obvalin.tookantracker.metering.TrackerMeter;
import obvalin.tookantracker.metering.utils.TrackerMeteringUtils;
import obvalin.tookantracker.model.TrackerData;
import obvalin.tookantracker.retrofit2.TrackerAPIError;
import obvalin.tookantracker.retrofit2.TrackerCommonParams;
import obvalin.tookantracker.retrofit2.TrackerResponseResolver;
import obvalin.tookantracker.retrofit2.TrackerRestClient;
import obvalin.tookantracker.utils.TrackerLog;
import obvalin.tookantracker.utils.TrackerProgressDialog;

public class TrackerApi {
    private static TrackerLocationTracking obvalinInstance;

    public static void startTracking(final Activity context, final boolean showLoading, final onStartTrackingListener listener) {

        // Permission is checked before GPS, so a caller without permission never sees the accuracy
        // dialog.
        if (!ObvalinTrack.checkLocationPermissions(context)) {
            if (listener != null)
                listener.onFailure(context.getString(R.string.tracker_please_grant_permission_location_text));
            return;
        }

        if (!ObvalinTrack.isGPSEnabled(context)) {
            ObvalinTrack.showImproveAccuracyDialog(context);
            if (listener != null)
                listener.onFailure(context.getString(R.string.location_is_not_enabled));
            return;
        }

        if (showLoading)
            TrackerProgressDialog.show(context, context.getString(R.string.fetching_your_location));
        // Only the first delivered fix is used; the fetcher is stopped inside the callback right
        // after the sharing request is queued.
        TrackerLocation.fetchLocation(context, new OnTrackerLocationChangedListener() {
            @Override
            public void onLocationChanged(final Location location, int priority) {
                Log.e("fetcher location", "location :" + location);
                TrackerProgressDialog.show(context);
                startSharing(context, location, showLoading, listener);
                TrackerLocation.stopLocationFetcher();
            }
        });
    }


    private static void startSharing(final Activity context, final Location location, boolean showLoading, final onStartTrackingListener listener) {
        // The server receives the coordinates of the fetched fix, not any previously saved
        // location.
        final TrackerCommonParams trackingCommonParams = new TrackerCommonParams.Builder()
                .add("api_key", TrackerDependencies.getKey(context))
                .add("unique_user_id", TrackerDependencies.getUserId(context))
                .add("lat", location.getLatitude())
                .add("lng", location.getLongitude())
                .build();

        Log.e("create session request", "unique_user_id :" + TrackerDependencies.getUserId(context)
                + "lat :" + TrackerLocationUtils.LATITUDE
                + "lng :" + TrackerLocationUtils.LONGITUDE);

        TrackerRestClient.getApiInterface(context).startSharing(trackingCommonParams.getMap()).enqueue(new TrackerResponseResolver<TrackerData>(context, false, true) {
            @Override
            public void success(TrackerData trackingData) {
                // The session id is saved before anything else, so stopTracking can send it later.
                TrackerDependencies.saveSessionId(context, trackingData.getData().getSessionId());
                TrackerProgressDialog.dismiss();

                if (listener != null)
                    listener.onSuccess();

                if (obvalinInstance == null)
                    obvalinInstance = TrackerLocationTracking.getInstance(context);
                // Stopping before starting means an already running tracking is restarted rather
                // than left in place.
                obvalinInstance.stopLocationTracking(context);
                obvalinInstance.startLocationTracking(context);
                // A fix at exactly 0,0 is treated as no real location, so no first point is
                // recorded; tracking has already started either way.
                if (location.getLatitude() == 0 && location.getLongitude() == 0)
                    return;
                sendFirstLocation(context, location, false);
            }

            @Override
            public void failure(TrackerAPIError error) {
                TrackerProgressDialog.dismiss();
                if (listener != null)
                    listener.onFailure(error.getMessage());
            }
        });
    }

    public static void stopTracking(final Activity activity, boolean showLoading, final onStopTrackingListener listener) {
        // Only identity and the stored session id are sent; if no session was saved, the stored
        // value is sent as it is.
        TrackerCommonParams trackingCommonParams = new TrackerCommonParams.Builder()
                .add("api_key", TrackerDependencies.getKey(activity))
                .add("unique_user_id", TrackerDependencies.getUserId(activity))
                .add("session_id", TrackerDependencies.getSessionId(activity))
                .build();

        TrackerLog.e("create session request", "unique_user_id :" + TrackerDependencies.getUserId(activity)
                + "lat :" + TrackerLocationUtils.LATITUDE
                + "lng :" + TrackerLocationUtils.LONGITUDE);

        TrackerRestClient.getApiInterface(activity).stopSharing(trackingCommonParams.getMap()).enqueue(new TrackerResponseResolver<TrackerData>(activity, showLoading, true) {
            @Override
            public void success(TrackerData trackingData) {
                // This meter is this class's own static instance, created on first stop, not the
                // one held by TrackerLocationTracking.
                if (meter == null)
                    meter = new TrackerMeter(activity);
                meter.stop();
                if (listener != null)
                    listener.onSuccess();

                // The last good location is recorded with isLastLocation set to true, so
                // retrievePaths can treat it as the closing point. A null location records
                // nothing.
                sendFirstLocation(activity, TrackerLocationUtils.getLastGoodLocation(activity), true);
            }

            @Override
            public void failure(TrackerAPIError error) {
                if (listener != null)
                    listener.onFailure(error.getMessage());
            }
        });
    }

    /**
     * Records one zero-length path row: the start and end coordinates are the same point, distance
     * and the following two fields are 0, and the timestamp is now. Flags are stored as 1 or 0.
     * Accuracy and altitude become -1 when the Location lacks them. Any exception is printed and
     * swallowed, so the caller continues.
     */
    private static void sendFirstLocation(Context context, Location location, boolean isLastLocation) {
        if (location == null)
            return;
        try {
            TrackerDatabaseMM trackerDatabaseMM = TrackerDatabaseMM.getInstance(context);
            trackerDatabaseMM.insertCurrentPathItem(-1, location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude(),
                    0.0, 0, 0, System.currentTimeMillis(), (TrackerLocationUtils.isMockLocation(context, location) ? 1 : 0), (location.hasAccuracy() ? location.getAccuracy() : -1.0f), TrackerLocationUtils.isGPSEnabled(context) ? 1 : 0,
                    0.0f, (location.hasAltitude() ? location.getAltitude() : -1.0f), TrackerMeteringUtils.isDeviceOnline(context) ? 1 : 0, TrackerMeteringUtils.getBatteryLevel(context));
            TrackerGpsDistanceCalculator.retrievePaths(context, isLastLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every stopTracking call after the first.
     */
    private static TrackerMeter meter;
}
