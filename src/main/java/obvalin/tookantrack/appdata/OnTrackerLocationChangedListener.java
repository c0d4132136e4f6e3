package obvalin.tookantrack.appdata;

import android.location.Location;

public interface OnTrackerLocationChangedListener {

    /**
     * Called with each new location and an int action code whose meaning is set by the caller.
     */
    void onLocationChanged(Location location, int action);

}
