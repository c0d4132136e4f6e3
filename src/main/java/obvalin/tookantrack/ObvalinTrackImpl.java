/*
 * Acts as one shared entry point that passes each call to static helpers for stored settings,
 * tracking sessions, location checks and distance listening. Only requestPermissions and
 * requestLocationServices add any logic of their own. initialize stores the API key, user id and
 * app name. startTracking and stopTracking later read the key and user id back through
 * TrackerDependencies to build their server requests, so initialize has to run first.
 */
package obvalin.tookantrack;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantrack.metering.TrackerLocationAccess;
import obvalin.tookantrack.metering.TrackerLocationUtils;
import obvalin.tookantrack.metering.interfaces.ObvalinLocationListener;
import obvalin.tookantrack.utils.CommonUtils;

public class ObvalinTrackImpl {

    private static ObvalinTrackImpl sInstance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ObvalinTrackImpl getInstance() {
        if (sInstance == null) {
            sInstance = new ObvalinTrackImpl();
        }
        return sInstance;
    }

    /**
     * Persists the three values through TrackerDependencies, using the Activity only as the
     * context for storage; nothing is validated here.
     */
    public void initialize(Activity context, final String apikey, String userid, String appName) {
        TrackerDependencies.saveKey(context, apikey);
        TrackerDependencies.saveUserId(context, userid);
        TrackerDependencies.saveAppName(context, appName);
    }

    public void startTracking(Activity context, boolean showLoading, onStartTrackingListener listener) {
        TrackerApi.startTracking(context, showLoading, listener);
    }

    public void stopTracking(Activity activity, boolean showLoading, onStopTrackingListener listener) {
        TrackerApi.stopTracking(activity, showLoading, listener);
    }

    /**
     * Returns the key that initialize last saved, read back through TrackerDependencies.
     */
    public String getAPIKey(Activity context) {
        return TrackerDependencies.getKey(context);
    }

    public String getUserID(Activity context) {
        return TrackerDependencies.getUserId(context);
    }

    public void showImproveAccuracyDialog(Activity activity) {
        TrackerLocationAccess.showImproveAccuracyDialog(activity);
    }

    public boolean internetCheck(Activity activity) {
        return CommonUtils.internetCheck(activity);
    }

    public boolean isPlayServicesAvailable(Context context) {
        return TrackerLocationUtils.isPlayServicesAvailable(context);
    }

    public boolean checkLocationPermissions(Activity activity) {
        return TrackerLocationUtils.checkLocationPermissions(activity);
    }

    public boolean isNetworkEnabled(Activity activity) {
        return TrackerLocationUtils.isNetworkEnabled(activity);
    }

    public boolean isGPSEnabled(Activity activity) {
        return TrackerLocationUtils.isGPSEnabled(activity);
    }

    public boolean isMockLocationsEnabled(Activity activity) {
        return TrackerLocationUtils.isMockLocationsEnabled(activity);
    }

    public Location getLastLocation(Activity activity) {
        return TrackerLocationUtils.getLastLocation(activity);
    }

    public void saveLocation(Activity activity, Location location) {
        TrackerLocationUtils.saveLocation(activity, location);
    }

    public void startLocationListening(ObvalinLocationListener obvalinLocationListener) {
        TrackerGpsDistanceCalculator.startLocationListening(obvalinLocationListener);
    }

    public void stopLocationListening() {
        TrackerGpsDistanceCalculator.stopLocationListening();
    }

    /**
     * Reports the same session flag that stopTracking checks before it contacts the server.
     */
    public boolean isSessionRunning(Context context) {
        return TrackerDependencies.isSessionRunning(context);
    }

    /**
     * Only runs the permission check and returns its result; no permission prompt is issued from
     * here.
     */
    public boolean requestPermissions(Activity activity) {
        return checkLocationPermissions(activity);
    }

    /**
     * Goes through ObvalinTrack rather than this instance; the dialog is shown only when GPS is
     * off.
     */
    public void requestLocationServices(Activity activity) {
        if (!ObvalinTrack.isGPSEnabled(activity))
            ObvalinTrack.showImproveAccuracyDialog(activity);
    }

    /**
     * Stores the raw int without checking it; TrackerLocationTracking.getLocationMode maps it back
     * to a LocationMode and falls back to 2 when nothing was saved.
     */
    public void setLocationMode(Context context, int locationMode) {
        TrackerLocationTracking.setLocationMode(context, locationMode);
    }

}
