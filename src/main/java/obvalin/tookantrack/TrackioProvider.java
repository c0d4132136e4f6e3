package obvalin.tookantrack;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system when the app starts; keeps the application context that Trackio.get()
 * builds its default instance from. It serves no data.
 */
public class TrackioProvider extends ContentProvider {

    /**
     * Set in onCreate, which the system runs before Application.onCreate. It stays null until
     * then.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        // Returning true reports the provider as loaded. The data methods below answer nothing.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
