/*
 * Carries a single Mapbox access token string across Android Parcels and exposes it through a
 * read-only getter.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapBox implements Parcelable {
    private String access_token;

    /**
     * Reads the one string writeToParcel writes. If a field is added, both methods must read and
     * write it in the same position.
     */
    protected MapBox(Parcel in) {
        access_token = in.readString();
    }

    public static final Creator<MapBox> CREATOR = new Creator<MapBox>() {
        @Override
        public MapBox createFromParcel(Parcel in) {
            return new MapBox(in);
        }

        @Override
        public MapBox[] newArray(int size) {
            return new MapBox[size];
        }
    };

    public String getAccessToken() {
        return access_token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
    }
}
