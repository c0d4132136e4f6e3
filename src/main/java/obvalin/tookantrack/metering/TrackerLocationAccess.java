/*
 * Asks Play services whether the device's location settings meet a high-accuracy request and, when
 * the user can change them, opens the system dialog to do so. Failures are split by status code: a
 * resolvable one starts that dialog for the given activity, and one that cannot be changed here is
 * logged and shown in a toast. The dialog's result goes to the activity's onActivityResult under
 * request code 1.
 */
package obvalin.tookantrack.metering;

import android.app.Activity;
import android.content.IntentSender;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import obvalin.tookantrack.utils.TrackerLog;

public class TrackerLocationAccess {
    private static final String TAG = TrackerLocationAccess.class.getSimpleName();
    /**
     * The dialog's result comes back to the activity's onActivityResult with this request code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;


    public static void showImproveAccuracyDialog(final Activity activity) {


        LocationRequest locationRequest = LocationRequest.create();

        // The request is only used to describe the settings needed; no location updates are
        // started from it.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5 * 1000); // 5 seconds, in milliseconds


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks for the dialog to be shown every time the settings check is resolvable.
        builder.setAlwaysShow(true);

        SettingsClient mSettingsClient = LocationServices.getSettingsClient(activity);

        // Both listeners are tied to the activity, so Play services removes them when the activity
        // stops and no callback runs after that.
        mSettingsClient.checkLocationSettings(builder.build()).addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                TrackerLog.i(TAG, "All location settings are satisfied.");
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // Any status code other than the two cases below falls through the switch with
                // nothing done.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        TrackerLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            TrackerLog.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings.";
                        TrackerLog.e(TAG, errorMessage);
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }

        });
    }

}
