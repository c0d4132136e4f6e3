/*
 * Static accessors over TrackerPrefs that save and read the SDK's stored values: key, user id,
 * session id, app name, map key, and stored tracking data, tracker options and last cached
 * location. Each call builds its own TrackerPrefs handle from the context, so the class keeps no
 * state. Each writer is paired with a reader through the same TKeys.Prefs name.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.MapConfig;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.model.TrackingData;

/**
 * Shared prefs dependencies business logic helper class for all pref dependent
 * functions and logic
 */
public class TDependencies {

    public static void saveKey(Context context,String key){
        TrackerPrefs.with(context).save(TKeys.Prefs.KEY,key);
    }

    public static String getKey(Context context){
        // A missing key reads as an empty string, whereas a missing session id, app name or map
        // key reads as null.
        return TrackerPrefs.with(context).getString(TKeys.Prefs.KEY,TConstants.EMPTY_STRING);
    }


    public static void saveUserId(Context context, String userId) {
        TrackerPrefs.with(context).save(TKeys.Prefs.UNIQUE_USER_ID, userId);
    }

    public static String getUserId(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.UNIQUE_USER_ID, TConstants.EMPTY_STRING);
    }

    public static void saveSessionId(Context context, String sessionId) {
        TrackerPrefs.with(context).save(TKeys.Prefs.SESSION_ID, sessionId);
    }

    public static String getSessionId(Context context) {
        // The null default is what isSessionRunning depends on: no stored session id means no
        // running session.
        return TrackerPrefs.with(context).getString(TKeys.Prefs.SESSION_ID, null);
    }

    public static String getAppName(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.APP_NAME, null);
    }

    public static void saveAppName(Context context, String appName) {
        TrackerPrefs.with(context).save(TKeys.Prefs.APP_NAME, appName);
    }

    public static String getGoogleApiKey(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.GOOGLE_MAP_KEY, null);
    }

    public static void saveGoogleApiKey(Context context, String googleApiKey) {
        TrackerPrefs.with(context).save(TKeys.Prefs.GOOGLE_MAP_KEY, googleApiKey);
    }


    /**
     * Accepts any Object, while getTrackingData reads the same key back as a TrackingData.
     */
    public static void saveTrackingData(Context context, Object object) {
        TrackerPrefs.with(context).save(TKeys.Prefs.TRACKING_DATA, object);
    }

    public static void saveTrackingOptions(Context context, TrackerOptions object) {
        TrackerPrefs.with(context).save(TKeys.Prefs.TRACKER_OPTION, object);
    }

    public static boolean isSessionRunning(Context context) {
        // Only null counts as no session, so a stored empty string still reports a running
        // session.
        return (getSessionId(context) != null);
    }

    public static MapConfig getMapConfig() {
        return null;
    }

    public static TrackingData getTrackingData(Context context) {
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.TRACKING_DATA, TrackingData.class);
    }

    public static TrackerOptions getTrackingOptions(Context context) {
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.TRACKER_OPTION, TrackerOptions.class);
    }

    /**
     * Overwrites the previous entry, so only the latest location is kept under LOCATION_DETAILS.
     */
    public static void cacheLocation(Context context,LocDetails locDetails){
        TrackerPrefs.with(context).save(TKeys.Prefs.LOCATION_DETAILS,locDetails);
    }

    public static LocDetails getCacheLocation(Context context){
        return TrackerPrefs.with(context).getObject(TKeys.Prefs.LOCATION_DETAILS,LocDetails.class);
    }

}
