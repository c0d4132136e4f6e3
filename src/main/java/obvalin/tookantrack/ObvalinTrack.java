/*
 * Static shortcuts that each forward to the shared ObvalinTrackImpl instance, so callers can check
 * location permission and GPS, or show the accuracy dialog, without holding that instance.
 */
package obvalin.tookantrack;

import android.app.Activity;

/**
 * Static entry points over the ObvalinTrackImpl instance.
 */
public class ObvalinTrack {

    public static boolean checkLocationPermissions(Activity activity) {
        return ObvalinTrackImpl.getInstance().checkLocationPermissions(activity);
    }

    public static boolean isGPSEnabled(Activity activity) {
        return ObvalinTrackImpl.getInstance().isGPSEnabled(activity);
    }

    public static void showImproveAccuracyDialog(Activity activity) {
        ObvalinTrackImpl.getInstance().showImproveAccuracyDialog(activity);
    }
}
