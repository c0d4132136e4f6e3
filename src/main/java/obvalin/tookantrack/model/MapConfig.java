/*
 * Bundles an integer map type with three provider settings objects, for Google, HERE and Mapbox,
 * and passes them through a Parcel. Each nested object is written with writeParcelable and read
 * back with its own class loader. Any of them may therefore be null and still round-trip as null.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MapConfig implements Parcelable {
    private int type;
    private GoogleMap googleMap;
    private HereMap hereMap;
    private MapBox mapBox;

    /**
     * The order must match writeToParcel: the type int first, then the Google, HERE and Mapbox
     * objects. Each readParcelable relies on the matching class loader to rebuild its object.
     */
    protected MapConfig(Parcel in) {
        type = in.readInt();
        googleMap = in.readParcelable(GoogleMap.class.getClassLoader());
        hereMap = in.readParcelable(HereMap.class.getClassLoader());
        mapBox = in.readParcelable(MapBox.class.getClassLoader());
    }

    public static final Creator<MapConfig> CREATOR = new Creator<MapConfig>() {
        @Override
        public MapConfig createFromParcel(Parcel in) {
            return new MapConfig(in);
        }

        @Override
        public MapConfig[] newArray(int size) {
            return new MapConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(googleMap, flags);
        dest.writeParcelable(hereMap, flags);
        dest.writeParcelable(mapBox, flags);
    }

    public int getType() {
        return type;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public HereMap getHereMap() {
        return hereMap;
    }

    public MapBox getMapBox() {
        return mapBox;
    }
}
