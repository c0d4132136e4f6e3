/*
 * Reads and writes identity values (key, user id, session id and app name) in TrackerPrefs, each
 * under its own TrackerKeys.Prefs key. Key and user id read back as an empty string when unset,
 * while session id and app name read back as null.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.appdata.TrackerKeys.Prefs;
import obvalin.tookantrack.metering.utils.TrackerPrefs;

import static obvalin.tookantrack.appdata.TrackerConstants.EMPTY_STRING;

public class TrackerDependencies {
    public static void saveKey(Context context, String key) {
        TrackerPrefs.with(context).save(Prefs.KEY, key);
    }

    public static String getKey(Context context) {
        return TrackerPrefs.with(context).getString(Prefs.KEY, EMPTY_STRING);
    }

    public static void saveUserId(Context context, String userId) {
        TrackerPrefs.with(context).save(Prefs.UNIQUE_USER_ID, userId);
    }

    public static String getUserId(Context context) {
        return TrackerPrefs.with(context).getString(Prefs.UNIQUE_USER_ID, EMPTY_STRING);
    }

    public static void saveSessionId(Context context, String sessionId) {
        TrackerPrefs.with(context).save(Prefs.SESSION_ID, sessionId);
    }

    public static String getSessionId(Context context) {
        return TrackerPrefs.with(context).getString(Prefs.SESSION_ID, null);
    }

    public static String getAppName(Context context) {
        return TrackerPrefs.with(context).getString(Prefs.APP_NAME, null);
    }

    public static void saveAppName(Context context, String appName) {
        TrackerPrefs.with(context).save(Prefs.APP_NAME, appName);
    }

    public static boolean isSessionRunning(Context context) {
        // A session counts as running exactly when the session id read is not null, so a stored
        // empty string still counts as running.
        return (getSessionId(context) != null);
    }
}
