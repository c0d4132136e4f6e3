/** Stand-in for Google Play services (not available here): result of a successful settings check. */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
}
