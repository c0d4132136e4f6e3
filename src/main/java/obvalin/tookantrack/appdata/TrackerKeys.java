/*
 * Preference key names used with TrackerPrefs, grouped under Prefs, plus one separate AppLocation
 * key.
 */
package obvalin.tookantrack.appdata;

public interface TrackerKeys {
    interface Prefs {
        String KEY = "t_obvalin_Key";
        String UNIQUE_USER_ID = "t_unique_user_id";
        String SESSION_ID = "t_session_id";
        String LATITUDE = "t_obvalin_latitude";
        String LONGITUDE = "t_obvalin_longitude";
        /**
         * Holds an AppMode constant name, written by TrackerConfig.setAppMode on each mode lookup.
         */
        String APP_MODE = "t_obvalin_app_mode";
        String LAST_LOCATION_UPDATE_TIMESTAMP = "t_last_location_update_timestamp";
        String OBVALIN_LOCATION_MODE = "t_obvalin_location_mode";
        String APP_NAME = "t_user_app_name";
        String GOOD_LATITUDE = "t_good_latitude";
        String GOOD_LONGITUDE = "t_good_longitude";
    }

    interface AppLocation {
        String HIT_IN_PROGRESS = "t_hit_in_progress";
    }
}
