/*
 * Holds nine integer settings for a tracking session, such as chat, masking, rating and redirect
 * flags, a status and whether the customer has rated. It carries them across Android Parcels as
 * plain ints in one fixed order.
 */
package obvalin.tookantrack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Setup implements Parcelable {
    private int map_overlays;
    private int fugu_chat_in_customer_app;
    private int fugu_chat;
    private int c_masking;
    private int disable_rating;
    private int single_tracking;
    private int is_redirect_tracking_link;
    private int status;
    private int is_customer_rated;

    /**
     * Reads the nine ints in the same order writeToParcel writes them. Because every field has the
     * same type, a mismatch would not fail; it would silently put values into the wrong fields.
     */
    protected Setup(Parcel in) {
        map_overlays = in.readInt();
        fugu_chat_in_customer_app = in.readInt();
        fugu_chat = in.readInt();
        c_masking = in.readInt();
        disable_rating = in.readInt();
        single_tracking = in.readInt();
        is_redirect_tracking_link = in.readInt();
        status = in.readInt();
        is_customer_rated = in.readInt();
    }

    public static final Creator<Setup> CREATOR = new Creator<Setup>() {
        @Override
        public Setup createFromParcel(Parcel in) {
            return new Setup(in);
        }

        @Override
        public Setup[] newArray(int size) {
            return new Setup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(map_overlays);
        dest.writeInt(fugu_chat_in_customer_app);
        dest.writeInt(fugu_chat);
        dest.writeInt(c_masking);
        dest.writeInt(disable_rating);
        dest.writeInt(single_tracking);
        dest.writeInt(is_redirect_tracking_link);
        dest.writeInt(status);
        dest.writeInt(is_customer_rated);
    }
}
