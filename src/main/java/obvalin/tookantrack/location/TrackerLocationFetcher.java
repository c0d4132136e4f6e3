package obvalin.tookantrack.location;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.util.Date;

import obvalin.tookantrack.appdata.OnTrackerLocationChangedListener;
import obvalin.tookantrack.metering.TrackerLocationUtils;
import obvalin.tookantrack.utils.TrackerLog;

/**
 * Wraps the fused location client; connect checks settings and permissions before requesting
 * updates.
 */
public class TrackerLocationFetcher {
    private static final String TAG = TrackerLocationFetcher.class.getSimpleName();
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private OnTrackerLocationChangedListener onLocationChangeListener;
    private int priority;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Provides access to the Settings API.
     */
    private SettingsClient mSettingsClient;
    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest mLocationRequest;
    /**
     * Stores the types of location services the client is interested in using. Used for checking
     * settings to determine if the device has optimal location settings.
     */
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Callback for Location events.
     */
    private LocationCallback mLocationCallback;
    /**
     * Represents a geographical location.
     */
    private Location mCurrentLocation;
    /**
     * Tracks the status of the location updates request.
     */
    private Boolean mRequestingLocationUpdates = false;

    /**
     * Time when the location was updated represented as a String.
     */
    private String mLastUpdateTime;
    /**
     * Holds the activity passed in; the settings resolution dialog casts it back to Activity.
     */
    private Context context;
    private long requestInterval;

    /**
     * Constructor
     *
     * @param activity
     * @param onLocationChangeListener
     * @param requestInterval
     * @param priority
     */
    public TrackerLocationFetcher(Activity activity, OnTrackerLocationChangedListener onLocationChangeListener
            , long requestInterval, int priority) {
        this.onLocationChangeListener = onLocationChangeListener;
        this.context = activity;
        this.requestInterval = requestInterval;
        this.priority = priority;
        // Connecting starts at construction, so callers need not call connect afterwards.
        connect();
    }

    /**
     * Sets up the location client and starts location updates if a location provider is enabled.
     */
    public void connect() {
        // With neither GPS nor network provider enabled, nothing is set up and no update is
        // requested.
        if (!isLocationEnabled(context)) return;
        TrackerLog.e(TAG, "connect");
        // Order matters: the settings request is built from mLocationRequest, so the request must
        // exist first.
        init();
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
        startLocationUpdates();
    }

    public boolean isLocationEnabled(Context context) {
        TrackerLog.e(TAG, "isLocationEnabled");
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Any exception while reading provider state is treated as location disabled.
            boolean gps_status = Settings.Secure
                    .isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);
            boolean network_status = Settings.Secure
                    .isLocationProviderEnabled(contentResolver, LocationManager.NETWORK_PROVIDER);
            TrackerLog.e(TAG, "isLocationEnabled :: " + (gps_status || network_status));
            return gps_status || network_status;
        } catch (Exception e) {
            e.printStackTrace();
            TrackerLog.e(TAG, "isLocationEnabled" + false);
        }
        return false;
    }

    /**
     * Stops the location updates.
     */
    public void destroy() {
        TrackerLog.e(TAG, "destroy");
        // Only removes updates; a later connect builds a new client and callback.
        stopLocationUpdates();
    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Fixes at exactly zero latitude or longitude are dropped and never saved or
                // reported.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                if (mCurrentLocation != null && mCurrentLocation.getLatitude() != 0 && mCurrentLocation.getLongitude() != 0) {
                    TrackerLocationUtils.saveLocation(context, mCurrentLocation);
                    onLocationChangeListener.onLocationChanged(mCurrentLocation, priority);
                }
            }
        };
    }

    /**
     * Sets up the location request with the requested interval, half of it as the fastest
     * interval, and high accuracy priority.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(requestInterval);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(requestInterval / 2);

        // High accuracy is always requested regardless of the priority field.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void init() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        mSettingsClient = LocationServices.getSettingsClient(context);

        mLastUpdateTime = "";
        // Resetting the flag here means a fresh connect loses track of any earlier request still
        // active.
        mRequestingLocationUpdates = false;
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Checks the location settings and, if they are satisfied and a location permission is
     * granted, requests location updates from the FusedLocationApi.
     */
    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        TrackerLog.i(TAG, "All location settings are satisfied.");
                        //noinspection MissingPermission
                        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED) {

                            return;
                        } else {
                            // Callbacks run on the calling thread's looper.
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                                    Looper.myLooper());
                        }

                        mRequestingLocationUpdates = true;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Assumes the failure is an ApiException; any other exception type throws
                        // ClassCastException here.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                TrackerLog.i(TAG, "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the
                                    // result in onActivityResult().
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The result arrives in the activity's onActivityResult under
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult((Activity) context, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    TrackerLog.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                TrackerLog.e(TAG, errorMessage);

                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

                                // Other status codes are ignored and leave the flag as it was.
                                mRequestingLocationUpdates = false;
                        }

                    }
                });
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopLocationUpdates() {
        // Skipped when updates were never requested, avoiding removal of an unregistered callback.
        if (!mRequestingLocationUpdates) {
            TrackerLog.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // The flag clears only once removal completes, whatever the task's
                        // outcome.
                        mRequestingLocationUpdates = false;
                    }
                });
    }
}
