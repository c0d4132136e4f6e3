/*
 * Chooses the backend mode the tracker runs in and hands out that mode's server and MQTT
 * addresses. When isRelease is true the mode is the fixed default; otherwise it is read from
 * preferences under APP_MODE. Either way getCurrentAppMode writes the chosen name back, so the
 * stored preference matches the last mode handed out.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.metering.utils.TrackerPrefs;

public class TrackerConfig {
    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    public static boolean isRelease() {
        return getDefaultAppMode() == AppMode.APP;
    }

    public static AppMode getCurrentAppMode(Context context) {
        AppMode appMode;
        if (isRelease()) {
            //just return the default mode for release mode.
            appMode = getDefaultAppMode();
        } else {
            //get mode from the shared preferences.
            appMode = getAppMode(context);
        }
        // This runs on every lookup, including each getServerUrl and getMqttServerUrl call, so
        // those getters also write to preferences.
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static String getServerUrl(Context context) {
        return getCurrentAppMode(context).serverUrl;
    }
    public static String getMqttServerUrl(Context context) {
        return getCurrentAppMode(context).mqttServerUrl;
    }

    public static void setAppMode(Context context, String appMode) {
        TrackerPrefs.with(context).save(TrackerKeys.Prefs.APP_MODE, appMode);
    }

    public static AppMode getAppMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored name matches no constant, for
        // example a lowercase "app" saved through setAppMode.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return TrackerPrefs.with(context).getString(TrackerKeys.Prefs.APP_MODE, getDefaultAppMode().name());
    }


    public enum AppMode {
        APP("https://new-tracking-api.tracker.example/", "app"),
        TEST("https://test-tracking.tracker.example/", "test");

        private final String serverUrl, mqttServerUrl;

        AppMode(String serverUrl, String mqttServerUrl) {
            this.serverUrl = serverUrl;
            this.mqttServerUrl = mqttServerUrl;
        }
    }
}
