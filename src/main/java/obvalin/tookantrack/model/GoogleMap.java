/*
 * Carries three Google map strings (API key, signature and client id) and passes them across
 * Android Parcels. The class has no setters and only a protected Parcel constructor, so the
 * getters return whatever was read in.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GoogleMap implements Parcelable {
    private String api_key;
    private String signature;
    private String client_id;

    /**
     * Reads the strings in the same order writeToParcel writes them. Since all three are strings,
     * reordering one side would not fail but would swap values between fields.
     */
    protected GoogleMap(Parcel in) {
        api_key = in.readString();
        signature = in.readString();
        client_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(api_key);
        dest.writeString(signature);
        dest.writeString(client_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleMap> CREATOR = new Creator<GoogleMap>() {
        @Override
        public GoogleMap createFromParcel(Parcel in) {
            return new GoogleMap(in);
        }

        @Override
        public GoogleMap[] newArray(int size) {
            return new GoogleMap[size];
        }
    };

    public String getClientId() {
        return client_id;
    }

    public String getSignature() {
        return signature;
    }

    public String getApiKey() {
        return api_key;
    }
}
