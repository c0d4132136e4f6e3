/*
 * Runs the server side of a tracking session. startTracking checks permission and GPS, waits for a
 * usable location fix, asks the server to open a session and then restarts automatic tracking;
 * stopTracking asks the server to close the stored session. Both paths end by writing one location
 * into the local path database through sendLocation, marked as the final point only when stopping.
 * Results reach the caller through the optional start or stop listener, and the session id saved
 * on start is the one sent on stop.
 */
package obvalin.tookantrack;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.location.TrackerLocation;
import obvalin.tookantrack.metering.TrackerDatabaseMM;
import obvalin.tookantrack.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantrack.metering.TrackerLocationUtils;
import obvalin.tookantrack.metering.TrackerMeter;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.model.TrackerData;
import obvalin.tookantrack.retrofit2.TrackerAPIError;
import obvalin.tookantrack.retrofit2.TrackerCommonParams;
import obvalin.tookantrack.retrofit2.TrackerResponseResolver;
import obvalin.tookantrack.retrofit2.TrackerRestClient;
import obvalin.tookantrack.utils.TrackerLog;
import obvalin.tookantrack.utils.TrackerProgressDialog;

public class TrackerApi {

    private static TrackerMeter meter;
    /**
     * Cached tracking singleton, filled on the first successful start and reused by every later
     * start.
     */
    private static TrackerLocationTracking obvalinInstance;

    /**
     * Fails without any network call when location permission is missing or GPS is off; in the GPS
     * case the accuracy dialog is shown before the listener gets its failure message.
     */
    public static void startTracking(final Activity context, final boolean showLoading, final
    onStartTrackingListener listener) {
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
        if (showLoading) {
            TrackerProgressDialog.show(context, context.getString(R.string.fetching_your_location));
        }
        // The fetcher may report several fixes. Any fix with a zero latitude or longitude is
        // ignored, so lat 0.0 with lng 12.5 is skipped. The first fix with both values non-zero
        // starts sharing and stops the fetcher, so the session is opened once.
        TrackerLocation.fetchLocation(context, new OnTrackerLocationChangedListener() {
            @Override
            public void onLocationChanged(final Location location, int priority) {
                TrackerLog.e("fetcher location", "location :" + location);
                if (showLoading) {
                    TrackerProgressDialog.show(context);
                }
                if (location != null && location.getLatitude() != 0 && location.getLongitude()
                        != 0) {
                    startSharing(context, location, listener);
                    TrackerLocation.stopLocationFetcher();
                }
            }
        });
    }

    /**
     * Sends the key, user id and the fix's coordinates to open a session; the progress dialog is
     * dismissed on both success and failure.
     */
    private static void startSharing(final Activity context, final Location location,
                                     final onStartTrackingListener listener) {
        TrackerCommonParams trackingCommonParams = new TrackerCommonParams.Builder()
                .add("api_key", TrackerDependencies.getKey(context))
                .add("unique_user_id", TrackerDependencies.getUserId(context))
                .add("lat", location.getLatitude())
                .add("lng", location.getLongitude())
                .build();
        TrackerLog.e("create session request", "unique_user_id :" + TrackerDependencies.getUserId(context)
                + "lat :" + TrackerLocationUtils.LATITUDE
                + "lng :" + TrackerLocationUtils.LONGITUDE);
        TrackerRestClient.getApiInterface(context).startSharing(trackingCommonParams.getMap()).enqueue(new
                TrackerResponseResolver<TrackerData>(context, false, true) {
                    @Override
                    public void success(TrackerData trackingData) {
                        // The session id is stored before the listener runs, so stopTracking can
                        // send it later.
                        TrackerDependencies.saveSessionId(context, trackingData.getData()
                                .getSessionId());
                        TrackerProgressDialog.dismiss();
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        if (obvalinInstance == null) {
                            obvalinInstance = TrackerLocationTracking.getInstance(context);
                        }
                        // Calls stop before start, so a start on a meter that is already running
                        // goes through a stop first.
                        obvalinInstance.stopLocationTracking(context);
                        obvalinInstance.startLocationTracking(context);
                        // Records the fix that opened the session as an ordinary, non-final path
                        // point.
                        sendLocation(context, location, false);
                    }

                    @Override
                    public void failure(TrackerAPIError error) {
                        TrackerProgressDialog.dismiss();
                        if (listener != null) {
                            listener.onFailure(error.getMessage());
                        }
                    }
                });
    }

    public static void stopTracking(final Activity activity, final boolean showLoading, final
    onStopTrackingListener listener) {
        // With no running session, the listener succeeds at once and the server is never
        // contacted, so a second stop just reports success.
        if (!TrackerDependencies.isSessionRunning(activity)) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        TrackerCommonParams trackingCommonParams = new TrackerCommonParams.Builder()
                .add("api_key", TrackerDependencies.getKey(activity))
                .add("unique_user_id", TrackerDependencies.getUserId(activity))
                .add("session_id", TrackerDependencies.getSessionId(activity))
                .build();
        TrackerLog.e("create session request", "unique_user_id :" + TrackerDependencies.getUserId(activity)
                + "lat :" + TrackerLocationUtils.LATITUDE
                + "lng :" + TrackerLocationUtils.LONGITUDE);
        // The server is asked to close the stored session first; the final location is recorded
        // only after it confirms.
        TrackerRestClient.getApiInterface(activity).stopSharing(trackingCommonParams.getMap())
                .enqueue(new TrackerResponseResolver<TrackerData>(activity, showLoading, true) {
                    @Override
                    public void success(TrackerData trackingData) {
                        // Prefers the last good stored location. If that is missing or has a zero
                        // coordinate, a fresh fix is fetched instead, and in that branch the
                        // listener hears success only once a fix with both coordinates non-zero
                        // arrives.
                        Location location = TrackerLocationUtils.getLastGoodLocation(activity);
                        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                            sendLocation(activity, location, true);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            TrackerLocation.fetchLocation(activity, new OnTrackerLocationChangedListener() {
                                @Override
                                public void onLocationChanged(final Location location, int priority) {
                                    TrackerLog.e("fetcher location", "location :" + location);
                                    if (location != null && location.getLatitude() != 0 && location.getLongitude()
                                            != 0) {
                                        sendLocation(activity, location, true);
                                        TrackerLocation.stopLocationFetcher();
                                        if (listener != null) {
                                            listener.onSuccess();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // No location is recorded on failure; only the server's error message is
                    // forwarded.
                    @Override
                    public void failure(TrackerAPIError error) {
                        if (listener != null) {
                            listener.onFailure(error.getMessage());
                        }
                    }
                });
    }

    /**
     * Writes one path row built from a single fix. The same coordinates fill both coordinate
     * pairs, the other numeric slots are zero, and a missing accuracy or altitude becomes -1. Mock
     * location, GPS enabled and online are stored as 1 or 0, together with the battery level and
     * the current time.
     */
    private static void sendLocation(Context context, Location location, boolean isLastLocation) {
        try {
            TrackerDatabaseMM.getInstance(context).insertCurrentPathItem(-1L,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getLatitude(),
                    location.getLongitude(),
                    0.0,
                    0,
                    0,
                    System.currentTimeMillis(),
                    TrackerLocationUtils.isMockLocation(context, location) ? 1 : 0,
                    location.hasAccuracy() ? location.getAccuracy() : -1.0F,
                    TrackerLocationUtils.isGPSEnabled(context) ? 1 : 0,
                    0.0,
                    location.hasAltitude() ? location.getAltitude() : -1.0,
                    TrackerMeteringUtils.isDeviceOnline(context) ? 1 : 0,
                    TrackerMeteringUtils.getBatteryLevel(context));

            // Passes along whether this is the closing point of the path, which is true only when
            // called from stopTracking.
            TrackerGpsDistanceCalculator.retrievePaths(context, isLastLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
