/*
 * Keeps the device's last position in two static doubles mirrored to preferences, plus a separate
 * "good" position kept only in preferences, and offers location helpers around them. Each
 * coordinate is stored as the raw 64-bit pattern of the double in a long preference, so what
 * saveLocation writes comes back unchanged through init, getLastLocation and getLastLatLng. An
 * absent key reads as bits 0, which is 0.0. The other methods check provider and mock-location
 * settings, Play services and permissions, or reverse-geocode an address, and share no state with
 * the stored coordinates.
 */
package obvalin.tookantrack.metering;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import obvalin.tookantrack.R;
import obvalin.tookantrack.TrackerLocationTracking;
import obvalin.tookantrack.appdata.TrackerConfig;
import obvalin.tookantrack.appdata.TrackerConstants;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TrackerLog;

public class TrackerLocationUtils {

	/**
	 * Set by saveLocation and loaded by init; both stay 0.0 until one of them runs with data.
	 */
	public static double LATITUDE = 0.0, LONGITUDE = 0.0;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1972;


	/**
	 * Gives the coordinate as text only in foreground mode, for example 12.5 becomes "12.5"; any
	 * other mode gets an empty string, so callers see no position there.
	 */
	public static String getLATITUDE(Context context){
		if(TrackerLocationTracking.getLocationMode(context) == TrackerConstants.LocationMode.FOREGROUND_MODE) {
			return Double.toString(LATITUDE);
		} else{
			return "";
		}
	}

	public static String getLONGITUDE(Context context){
		if(TrackerLocationTracking.getLocationMode(context) == TrackerConstants.LocationMode.FOREGROUND_MODE) {
			return Double.toString(LONGITUDE);
		} else{
			return "";
		}
	}

	/**
	 * Reloads the statics from the bits saveLocation stored. On any exception it removes both keys
	 * and calls itself again, so the retry reads the default 0 bits, giving 0.0 and 0.0.
	 */
	public static void init(Context context){
        try {
            long latitudeBits = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
            long longitudeBits = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
            LATITUDE = Double.longBitsToDouble(latitudeBits);
            LONGITUDE = Double.longBitsToDouble(longitudeBits);
        } catch (Exception ex) {
			TrackerPrefs.with(context).remove("t_obvalin_latitude");
			TrackerPrefs.with(context).remove("t_obvalin_longitude");
			init(context);
		}
	}

	/**
	 * A null location changes neither the statics nor preferences. Both are written so that an
	 * init after a restart restores the same position.
	 */
	public static void saveLocation(Context context, Location location) {
		if(location == null){return;}
		LATITUDE = location.getLatitude();
		LONGITUDE = location.getLongitude();
		TrackerPrefs.with(context).save("t_obvalin_latitude", Double.doubleToRawLongBits(LATITUDE));
		TrackerPrefs.with(context).save("t_obvalin_longitude", Double.doubleToRawLongBits(LONGITUDE));
	}

	/**
	 * Uses keys apart from saveLocation's, so the good position is read only by
	 * getLastGoodLocation and never touches the statics.
	 */
	public static void saveGoodLocation(Context context, Location location){
		if(location == null){return;}
		TrackerPrefs.with(context).save("t_good_latitude",
				Double.doubleToRawLongBits(location.getLatitude()));
		TrackerPrefs.with(context).save("t_good_longitude",
				Double.doubleToRawLongBits(location.getLongitude()));
	}

	/**
	 * Never returns null: with nothing saved it still returns a Location at 0.0, 0.0.
	 */
	public static Location getLastGoodLocation(Context context) {
		long lat = TrackerPrefs.with(context).getLong("t_good_latitude", 0);
		long lng = TrackerPrefs.with(context).getLong("t_good_longitude", 0);
		double latitude = Double.longBitsToDouble(lat);
		double longitude = Double.longBitsToDouble(lng);

		Location lastLocation = new Location("LAST_LOCATION");
		lastLocation.setLatitude(latitude);
		lastLocation.setLongitude(longitude);

		return lastLocation;
	}



	/**
	 * Checks only in release builds and is false otherwise. From API 23 it asks the location
	 * itself; below that it reads the device-wide allow-mock setting, true for any value other
	 * than "0". A missing setting or null location throws, and the catch leaves the result false.
	 */
	public static boolean isMockLocation(Context mContext, Location location){
		boolean isMockLocation = false;
		if (TrackerConfig.isRelease()) {
			try {
				if (Build.VERSION.SDK_INT >= 23) {
					isMockLocation = location.isFromMockProvider();
				} else
					isMockLocation = !Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isMockLocation;
	}

	/**
	 * Any exception from the manager is reported as disabled.
	 */
	private static boolean isProviderEnabled(Context context, String provider) {
		LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		try {
			return manager.isProviderEnabled(provider);
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean isGPSEnabled(Context context){
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}

	public static boolean isNetworkEnabled(Context context){
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}


	/**
	 * Reads the keys saveLocation writes, from preferences rather than the statics, and gives 0.0,
	 * 0.0 when nothing is stored.
	 */
	public static Location getLastLocation(Context context) {
		long lat = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
		long lng = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
		double latitude = Double.longBitsToDouble(lat);
		double longitude = Double.longBitsToDouble(lng);

		Location lastLocation = new Location("LAST_LOCATION");
		lastLocation.setLatitude(latitude);
		lastLocation.setLongitude(longitude);

		return lastLocation;
	}

	public static Location toLocation(double latitude, double longitude) {
		Location location = new Location("Location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
	}

	public static Location toLocation(LatLng locationLatLng) {
		if(locationLatLng == null){return null;}
		return toLocation(locationLatLng.latitude, locationLatLng.longitude);
	}

	public static LatLng getLastLatLng(Context context) {
		long lat = TrackerPrefs.with(context).getLong("t_obvalin_latitude", 0);
		long lng = TrackerPrefs.with(context).getLong("t_obvalin_longitude", 0);
		double latitude = Double.longBitsToDouble(lat);
		double longitude = Double.longBitsToDouble(lng);

		return new LatLng(latitude, longitude);
	}

	/**
	 * Asks the Geocoder for at most one result and joins its address lines, each followed by a
	 * newline. A null list leaves the empty string; an empty list throws on get(0), and that or
	 * any other exception also ends with an empty string.
	 */
	public static String getAddressFromLatLng(Context context, LatLng latLng){
		String strAdd = "";
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		try {
			List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addresses != null) {
				Address returnedAddress = addresses.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");

				// The max index is inclusive, hence <=; a value of -1 for no lines skips the loop
				// and leaves the text empty.
				for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
					strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
				}
				strAdd = strReturnedAddress.toString();
                TrackerLog.i("Address","=="+strAdd);
			} else{
                TrackerLog.i("Else","=="+strAdd);
			}
		} catch (Exception e) {
			e.printStackTrace();
            TrackerLog.i("Exception","=="+strAdd);
		}
		return strAdd;
	}

    /**
     * From API 23 this is always false, since the global setting is read only below that level;
     * isMockLocation checks per location instead.
     */
    public static boolean isMockLocationsEnabled(Context context){
		// Determine if the device settings allow mock locations
		boolean mockLocation = false;

		if (Build.VERSION.SDK_INT < 23) {
			mockLocation = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
		}
		return mockLocation;
	}

	public static boolean isPlayServicesAvailable(Context context) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		// A user-resolvable error also shows the platform dialog on a screen, but the result is
		// still false.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result) && context instanceof Activity) {
				googleAPI.getErrorDialog((Activity) context, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Request code 1 identifies this request in the activity's permission result callback.
	 */
	public static boolean checkLocationPermissions(Activity activity){
		String[] permissionsRequired = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
		return askUserToGrantPermission(activity, permissionsRequired,
				activity.getString(R.string.tracker_please_grant_permission_location_text),
				1);
	}


	/**
	 * Returns true only when every listed permission is already granted. Otherwise it takes the
	 * first missing one: if a rationale should be shown it only shows the explanation in a
	 * snackbar, else it requests the whole array. Both paths return false, so the caller must wait
	 * for the result callback or check again before using the permissions.
	 */
	public static boolean askUserToGrantPermission(Activity activity, String[] permissions, String explanation, int requestCode){
		TrackerLog.e("ContentValues", "askUserToGrantPermission");
		String permissionRequired = null;
		for(String permission : permissions){
			if(!CommonUtils.isPermissionGranted(activity, permission)){
				permissionRequired = permission;
				break;
			}
		}

		if(permissionRequired == null){
			return true;
		}

		boolean explanationRequired = (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionRequired));
		TrackerLog.e("ContentValues", "askUserToGrantPermission: explanationRequired(" +
				explanationRequired+"): "+permissionRequired);

		if (explanationRequired) {
			if(explanation == null){
				explanation = "Please grant permission";
			}

			CommonUtils.snackBar(activity, explanation, Toast.LENGTH_SHORT);
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}

		return false;
	}
}
