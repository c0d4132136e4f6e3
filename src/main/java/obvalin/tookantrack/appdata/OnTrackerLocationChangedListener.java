package obvalin.tookantrack.appdata;

import android.location.Location;

public interface OnTrackerLocationChangedListener {

    /**
     * Called with each new location and the LocationPriority the fetcher was created with.
     */
    void onLocationChanged(Location location, int priority);

}
