/*
 * Names the keys for stored preferences, an in-progress flag and extras. TConfig and TDependencies
 * read and write TrackerPrefs through the Prefs names.
 */
package obvalin.tookantrack.appdata;

/**
 * Shared key files
 */
public interface TKeys {

    interface Prefs {

        /**
         * Reads look up by exact key, so renaming any of these strings leaves values saved under
         * the old name unreachable.
         */
        String KEY = "t_obvalin_Key";

        String UNIQUE_USER_ID = "t_unique_user_id";

        String SESSION_ID = "t_session_id";

        String LATITUDE = "t_obvalin_latitude";
        String LONGITUDE = "t_obvalin_longitude";
        String APP_MODE = "t_obvalin_app_mode";
        String LAST_LOCATION_UPDATE_TIMESTAMP = "t_last_location_update_timestamp";
        String OBVALIN_LOCATION_MODE = "t_obvalin_location_mode";
        String APP_NAME = "t_user_app_name";

        String GOOD_LATITUDE = "t_good_latitude";
        String GOOD_LONGITUDE = "t_good_longitude";

        String TRACKING_DATA = "t_tracking_data";

        /**
         * Unlike most keys here, GOOGLE_MAP_KEY, TRACKER_OPTION and LOCATION_DETAILS have no t_
         * prefix.
         */
        String GOOGLE_MAP_KEY = "google_map_key";

        String TRACKER_OPTION = "tracker_option";
        String LOCATION_DETAILS = "location_details";

    }

    interface AppLocation {
        String HIT_IN_PROGRESS = "t_hit_in_progress";
    }

    interface Extras {
        String UNIQUE_ID = "unique_id";
        String TRACKER_TYPE = "tracker_type";
    }
}
