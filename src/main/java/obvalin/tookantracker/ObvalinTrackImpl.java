/*
 * Exposes the tracker's public operations through one lazily created shared instance, and holds no
 * state of its own. Each method forwards to a static helper: TrackerDependencies stores and reads
 * the key, user id, app name and session flag, and TrackerApi runs the start and stop tracking
 * requests. TrackerLocationUtils, TrackerLocationAccess and TrackerGpsDistanceCalculator handle
 * the location checks and listening. initialize should come before startTracking, because the
 * tracking requests read the stored key and user id back.
 */
package obvalin.tookantracker;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import obvalin.tookantracker.appdata.TrackerDependencies;
import obvalin.tookantracker.interfaces.onStartTrackingListener;
import obvalin.tookantracker.interfaces.onStopTrackingListener;
import obvalin.tookantracker.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantracker.metering.TrackerLocationAccess;
import obvalin.tookantracker.metering.TrackerLocationUtils;
import obvalin.tookantracker.metering.interfaces.ObvalinLocationListener;
import obvalin.tookantracker.utils.CommonUtils;

public class ObvalinTrackImpl {
    private static ObvalinTrackImpl mInstance = null;

    /**
     * Created on first call and then reused, so every caller shares one object.
     */
    public static ObvalinTrackImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ObvalinTrackImpl();
        }
        return mInstance;
    }

    /**
     * Persists the three values through TrackerDependencies. The values outlive this object, and
     * later start and stop requests send the stored key and user id.
     */
    public void initialize(Activity context, String apikey, String userid, String appName) {
        TrackerDependencies.saveKey(context, apikey);
        TrackerDependencies.saveUserId(context, userid);
        TrackerDependencies.saveAppName(context, appName);
    }

    /**
     * Runs asynchronously: the listener gets exactly one of onSuccess or onFailure once the
     * permission, GPS and server steps have finished.
     */
    public void startTracking(Activity context, boolean showLoading, onStartTrackingListener listener) {
        TrackerApi.startTracking(context, showLoading, listener);
    }

    public void stopTracking(Activity activity, boolean showLoading, onStopTrackingListener listener) {
        TrackerApi.stopTracking(activity, showLoading, listener);
    }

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

    /**
     * The context must really be an Activity; any other Context makes the cast throw
     * ClassCastException.
     */
    public boolean isPlayServicesAvailable(Context context) {
        return TrackerLocationUtils.isPlayServicesAvailable((Activity) context);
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

    public boolean isSessionRunning(Context context) {
        return TrackerDependencies.isSessionRunning(context);
    }

    /**
     * Returns the result of checkLocationPermissions.
     */
    public boolean requestPermissions(Activity activity) {
        return checkLocationPermissions(activity);
    }

    /**
     * Goes through ObvalinTrack rather than this instance. The accuracy dialog appears only when
     * GPS is off, and nothing happens otherwise.
     */
    public void requestLocationServices(Activity activity) {
        if (!ObvalinTrack.isGPSEnabled(activity))
            ObvalinTrack.showImproveAccuracyDialog(activity);
    }
}
