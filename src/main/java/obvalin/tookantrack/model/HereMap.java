/*
 * Carries the two HERE map strings, app id and app code, across Android Parcels and exposes them
 * through read-only getters.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HereMap implements Parcelable {
    private String app_id;
    private String app_code;

    /**
     * The order must match writeToParcel: app_id first, then app_code. Both are strings, so a
     * mismatch would silently swap them.
     */
    protected HereMap(Parcel in) {
        app_id = in.readString();
        app_code = in.readString();
    }

    public static final Creator<HereMap> CREATOR = new Creator<HereMap>() {
        @Override
        public HereMap createFromParcel(Parcel in) {
            return new HereMap(in);
        }

        @Override
        public HereMap[] newArray(int size) {
            return new HereMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(app_id);
        dest.writeString(app_code);
    }

    public String getAppId() {
        return app_id;
    }

    public String getAppCode() {
        return app_code;
    }
}
