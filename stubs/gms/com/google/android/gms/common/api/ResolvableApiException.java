/** Stand-in for Google Play services (not available here): failure the user can resolve through an intent. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    public ResolvableApiException(int statusCode, String message, Intent resolution) {
        super(statusCode, message);
        this.resolution = resolution;
    }

    /** Starts the resolution intent; its result arrives in the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // Play services uses startIntentSenderForResult here instead.
        activity.startActivityForResult(resolution, requestCode);
    }
}
