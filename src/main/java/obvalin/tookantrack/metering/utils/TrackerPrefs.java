/*
 * Wraps one private SharedPreferences file with typed save and get calls. Every with() call makes
 * a new wrapper over the same file, so all wrappers share the stored values. Objects go through
 * Gson: save(key, Object) stores JSON text and getObject parses it back into the requested class.
 * Writes use apply, so disk writes happen in the background, but later reads see the new value at
 * once.
 */
package obvalin.tookantrack.metering.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * One SharedPreferences file for the whole SDK; objects are kept as Gson JSON.
 */
public class TrackerPrefs {

    private static final String PREFS_NAME = "t_tracker_prefs";
    private final SharedPreferences preferences;

    private TrackerPrefs(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TrackerPrefs with(Context context) {
        return new TrackerPrefs(context);
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A null object is passed on as a null string, so it removes the key. Any other object is
     * stored as its Gson JSON text.
     */
    public void save(String key, Object value) {
        save(key, value == null ? null : new Gson().toJson(value));
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * The typed getters read a key with the type it was saved with; SharedPreferences throws
     * ClassCastException when a key holds another type.
     */
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = getString(key, null);
        // Gson rebuilds an instance of the requested class from the stored text; text that is not
        // valid JSON makes Gson throw.
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
