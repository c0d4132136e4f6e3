/** Stand-in for Google Play services (not available here): availability check that always succeeds. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in is always present, so this is always {@link ConnectionResult#SUCCESS}. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Any code other than {@link ConnectionResult#SUCCESS} can be shown to the user. */
    public boolean isUserResolvableError(int errorCode) {
        // In Play services only some error codes are user-resolvable; here every non-zero code is.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** A plain dialog stating the error code; {@code requestCode} is not used. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are not available (error code " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
