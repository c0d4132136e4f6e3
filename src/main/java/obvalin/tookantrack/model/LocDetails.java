/*
 * Stores one recorded location point: coordinates, timestamp, accuracy, altitude, speed, bearing,
 * battery level and three flags kept as integers. It round-trips through an Android Parcel by
 * writing and reading its eleven fields in one fixed order. It exposes read-only getters, and the
 * flag getters turn the integer 1 into true.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocDetails implements Parcelable {
    private double lat;
    private double lng;
    private long tm_stmp;
    private int acc;
    private int alt;
    private int spd;
    private int mock;
    private int gps;
    private int net;
    private int bat_lvl;
    private float bearing;

    /**
     * Sets only the coordinates; every other field keeps Java's default of 0. As a result getTime
     * returns 0 and isMock, isGps and isNet all return false.
     */
    public LocDetails(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field needs
     * the same change on both sides, or later values are read from the wrong slots.
     */
    protected LocDetails(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        tm_stmp = in.readLong();
        acc = in.readInt();
        alt = in.readInt();
        spd = in.readInt();
        mock = in.readInt();
        gps = in.readInt();
        net = in.readInt();
        bat_lvl = in.readInt();
        bearing = in.readFloat();
    }

    public static final Creator<LocDetails> CREATOR = new Creator<LocDetails>() {
        @Override
        public LocDetails createFromParcel(Parcel in) {
            return new LocDetails(in);
        }

        @Override
        public LocDetails[] newArray(int size) {
            return new LocDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeLong(tm_stmp);
        dest.writeInt(acc);
        dest.writeInt(alt);
        dest.writeInt(spd);
        dest.writeInt(mock);
        dest.writeInt(gps);
        dest.writeInt(net);
        dest.writeInt(bat_lvl);
        dest.writeFloat(bearing);
    }

    public double getLat() {
        return lat;
    }

    /**
     * Builds a new LatLng on each call from the stored coordinates. Unlike Job.getLatLng, it does
     * not return null for (0, 0).
     */
    public LatLng getLatLng() {
        return new LatLng(this.lat,this.lng);
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return tm_stmp;
    }

    public int getAccuracy() {
        return acc;
    }

    public int getAltitude() {
        return alt;
    }

    public int getSpeed() {
        return spd;
    }

    /**
     * Only the exact value 1 counts as true, so 0, 2 or -1 all give false. isGps and isNet follow
     * the same rule.
     */
    public boolean isMock() {
        return mock == 1;
    }

    public boolean isGps() {
        return gps == 1;
    }

    public boolean isNet() {
        return net == 1;
    }

    public int getBatLevel() {
        return bat_lvl;
    }

    public float getBearing() {
        return bearing;
    }
}
