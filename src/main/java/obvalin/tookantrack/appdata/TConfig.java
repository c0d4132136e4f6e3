/*
 * Picks which server environment the SDK talks to and keeps the chosen mode name in TrackerPrefs.
 * getServerUrl and getMqttServerUrl both go through getCurrentAppMode. That method takes the
 * default mode when isRelease is true and otherwise reads the stored name, then writes the chosen
 * name back to prefs.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.metering.utils.TrackerPrefs;

/**
 * Shared config param file
 */
public class TConfig {

    public static boolean isRelease() {
        return getDefaultAppMode() == AppMode.LIVE;
    }

    private static AppMode getDefaultAppMode() {
        return AppMode.LIVE;
    }

    public static AppMode getCurrentAppMode(Context context) {
        AppMode appMode;

        // Because getDefaultAppMode returns LIVE, isRelease is true, so the stored mode is read
        // only if the default is changed to another constant.
        if (isRelease()) {
            appMode = getDefaultAppMode();
        } else {
            appMode =  getAppMode(context);
        }

        // Saving on every read means each URL lookup also writes the pref, keeping the stored name
        // equal to the mode returned.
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
        TrackerPrefs.with(context).save(TKeys.Prefs.APP_MODE, appMode);
    }

    public static AppMode getAppMode(Context context) {
        // AppMode.valueOf throws IllegalArgumentException if the stored string is not exactly one
        // constant's name.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return TrackerPrefs.with(context).getString(TKeys.Prefs.APP_MODE, getDefaultAppMode().name());
    }

    public enum AppMode {

        TEST("https://test-api.tracker.example:444/", "test"),
        NADEEM ("https://dev-api.tracker.example:444/", "test"),
        BETA("https://beta-api.tracker.example:444/", "beta"),
        LIVE("https://api.tracker.example/", "live");

        private final String mqttServerUrl;
        private final String serverUrl;

        /**
         * The first argument is the REST base URL and the second is the MQTT value.
         */
        AppMode(String serverUrl, String mqttServerUrl) {
            this.serverUrl = serverUrl;
            this.mqttServerUrl = mqttServerUrl;
        }
    }
}
