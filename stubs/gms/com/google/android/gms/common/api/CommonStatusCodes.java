/** Stand-in for Google Play services (not available here): common status codes. */
package com.google.android.gms.common.api;

public final class CommonStatusCodes {

    public static final int RESOLUTION_REQUIRED = 6;

    private CommonStatusCodes() {
    }
}
