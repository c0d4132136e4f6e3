package obvalin.tookantrack.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvalin.tookantrack.R;
import obvalin.tookantrack.Trackio;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.appdata.TKeys;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.callback.ETAListener;
import obvalin.tookantrack.callback.OnMapInitiateCallback;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.metering.GAPIDirections;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TrackerProgressDialog;

/**
 * Map screen of a watch session: the agent's marker, the job markers, the ETA and, on flight maps,
 * the route to the first job. Session events may come from any thread; they are handled on the
 * main thread and dropped once the fragment is no longer added.
 */
public class TrackerFragment extends Fragment implements TrackListener {

    /**
     * Zoom of the first camera move to the agent; later moves keep the user's zoom.
     */
    private static final float AGENT_ZOOM = 15f;

    /**
     * Session events are posted here from whatever thread raises them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These markers belong to the current map only, so onDestroyView empties the list along with
     * the map.
     */
    private final List<Marker> jobMarkers = new ArrayList<>();

    private int trackerType;
    private String uniqueId;
    private OnMapInitiateCallback mapInitiateCallback;
    private TrackerOptions options;
    /**
     * This lives in the fragment, not the view, so a re-created view never starts a second
     * session.
     */
    private boolean trackingStarted;

    private MapView mapView;
    private TextView tvEta;
    private TextView tvAgentName;
    private GoogleMap googleMap;
    private Marker agentMarker;
    private Polyline routePolyline;

    /**
     * The type and id go to the arguments; the callback is only kept in a field, so it is lost if
     * the system re-creates the fragment.
     */
    public static TrackerFragment newInstance(int trackerType, String uniqueId, OnMapInitiateCallback callback) {
        TrackerFragment fragment = new TrackerFragment();
        Bundle args = new Bundle();
        args.putInt(TKeys.Extras.TRACKER_TYPE, trackerType);
        args.putString(TKeys.Extras.UNIQUE_ID, uniqueId);
        fragment.setArguments(args);
        fragment.mapInitiateCallback = callback;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            trackerType = args.getInt(TKeys.Extras.TRACKER_TYPE);
            uniqueId = args.getString(TKeys.Extras.UNIQUE_ID);
        }
        // With no stored options the defaults are used, so options is never null after this.
        options = TDependencies.getTrackingOptions(requireContext());
        if (options == null) {
            options = new TrackerOptions();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tracker_fragment, container, false);
        mapView = view.findViewById(R.id.mapView);
        tvEta = view.findViewById(R.id.tvEta);
        tvAgentName = view.findViewById(R.id.tvAgentName);
        // MapView needs each lifecycle call forwarded from the fragment. onCreate must come first
        // and gets the saved state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                onMapLoaded(map);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Pause is forwarded before super, mirroring onResume, which forwards after it.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Drops the map state with the views; a loader left open by this screen is closed too.
     */
    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (options.getLoaderEnabledBoolean()) {
            TrackerProgressDialog.dismiss();
        }
        // Tasks still queued after this find the views null and return. The fragment can stay
        // added after its view is gone, so the isAdded check alone would not stop them.
        mapView = null;
        tvEta = null;
        tvAgentName = null;
        googleMap = null;
        agentMarker = null;
        routePolyline = null;
        jobMarkers.clear();
        super.onDestroyView();
    }

    /**
     * The first map starts the session; a map of a re-created view only gets the style and the
     * known job markers, the agent marker comes back with the next location.
     */
    private void onMapLoaded(GoogleMap map) {
        // The map can arrive after the view is destroyed or the fragment is detached.
        if (!isAdded() || mapView == null) {
            return;
        }
        googleMap = map;
        // A style of 0 means no style resource is set.
        if (options.getResMapStyle() != 0) {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), options.getResMapStyle()));
        }
        if (trackingStarted) {
            showJobMarkers();
            return;
        }
        // The flag is set before the start, so a map that is ready later only redraws.
        trackingStarted = true;
        if (mapInitiateCallback != null) {
            mapInitiateCallback.onMapInitiated();
        }
        // The callback is set before the start so that events raised by the start reach this
        // fragment.
        Trackio.get().setTrackerCallback(this);
        getLifecycle().addObserver(Trackio.get());
        Trackio.get().startTrackerLocation(trackerType, uniqueId);
    }

    @Override
    public void onStarted() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (options.getLoaderEnabledBoolean()) {
                    TrackerProgressDialog.show(requireActivity());
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                TrackerProgressDialog.dismiss();
            }
        });
    }

    @Override
    public void onFailure(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                TrackerProgressDialog.dismiss();
                // A null or blank message shows no toast.
                if (CommonUtils.hasData(message)) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onLocationUpdate(final LocDetails locDetails) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A location that arrives before the map is ready is dropped; the next one places
                // the marker.
                if (googleMap == null || locDetails == null) {
                    return;
                }
                showAgent(locDetails);
                // The ETA is only asked on TASK maps.
                if (trackerType == Trackio.TrackerType.TASK) {
                    requestEta(locDetails);
                }
            }
        });
    }

    @Override
    public void onJobDetailsReceived(final Job job, boolean isFleetUpdated) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (tvAgentName == null) {
                    return;
                }
                if (options.getShowAgentInfo() && job != null) {
                    // A null or blank fleet name shows as an empty text.
                    tvAgentName.setText(CommonUtils.assign(job.getFleet_name()));
                    tvAgentName.setVisibility(View.VISIBLE);
                } else {
                    tvAgentName.setVisibility(View.GONE);
                }
                showJobMarkers();
            }
        });
    }

    @Override
    public void onStatusUpdate() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showJobMarkers();
            }
        });
    }

    /**
     * Places the agent marker and moves the camera to it; only the first move sets the zoom.
     */
    private void showAgent(LocDetails locDetails) {
        LatLng latLng = locDetails.getLatLng();
        if (agentMarker == null) {
            // The centre anchor makes the bearing turn the icon around the position.
            agentMarker = googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(options.getMarkerIcon()))
                    .rotation(locDetails.getBearing())
                    .anchor(0.5f, 0.5f));
            // The first move jumps to the point with a zoom. Later moves animate with newLatLng,
            // which keeps the current zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, AGENT_ZOOM));
        } else {
            agentMarker.setPosition(latLng);
            agentMarker.setRotation(locDetails.getBearing());
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Replaces the job markers with one per job that has a position.
     */
    private void showJobMarkers() {
        if (googleMap == null) {
            return;
        }
        // Markers are removed from the map before the list forgets them; otherwise they would stay
        // drawn.
        for (Marker marker : jobMarkers) {
            marker.remove();
        }
        jobMarkers.clear();
        Context context = requireContext();
        for (Job job : getJobs()) {
            LatLng latLng = job.getLatLng();
            // A job with no position gets no marker.
            if (latLng == null) {
                continue;
            }
            jobMarkers.add(googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(getJobIcon(job.getTaskType())))
                    .title(job.getJobAddress())
                    .snippet(TConstants.TaskStatus.getTaskStatusByValue(job.getJob_status()).getPassive(context))));
        }
    }

    /**
     * Asks the ETA to the first job; flight maps also draw the route to it. Nothing is asked
     * while there is no job or the job has no position.
     */
    private void requestEta(LocDetails locDetails) {
        List<Job> jobs = getJobs();
        if (jobs.isEmpty()) {
            return;
        }
        // Only the first job's ETA and route are asked.
        Job job = jobs.get(0);
        LatLng jobLatLng = job.getLatLng();
        if (jobLatLng == null) {
            return;
        }
        // The application context is used because the directions reply may come after the fragment
        // is gone.
        Context context = requireContext().getApplicationContext();
        if (options.getFlightMapBoolean()) {
            // Every location update asks for both the ETA and a new route.
            Trackio.get().getETAJungleMap(job.getJobId(), locDetails, etaListener);
            GAPIDirections.getInstance().getPolyLineOptionsFromDirection(context, locDetails.getLatLng(), jobLatLng, new ApiCallBack<PolylineOptions>() {
                @Override
                public void onDataObtained(final PolylineOptions polylineOptions) {
                    // The directions callback is re-posted to the main thread, where it is dropped
                    // if the fragment is no longer added.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            showRoute(polylineOptions);
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    // The previous route stays until a new one arrives.
                }
            });
        } else {
            Trackio.get().getETA(job.getJobId(), locDetails, etaListener);
        }
    }

    /**
     * Draws the route in the configured colour in place of the previous one.
     */
    private void showRoute(PolylineOptions polylineOptions) {
        if (googleMap == null || polylineOptions == null) {
            return;
        }
        // Only one route is kept on the map.
        if (routePolyline != null) {
            routePolyline.remove();
        }
        // The option holds a colour resource id; the polyline needs the resolved colour value.
        polylineOptions.color(ContextCompat.getColor(requireContext(), options.getPolylineColor()));
        routePolyline = googleMap.addPolyline(polylineOptions);
    }

    /**
     * One listener serves all ETA requests; it is created with the fragment.
     */
    private final ETAListener etaListener = new ETAListener() {
        @Override
        public void onSuccess(final String eta) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (tvEta == null) {
                        return;
                    }
                    tvEta.setText(eta);
                    tvEta.setTextColor(ContextCompat.getColor(requireContext(), options.getEtaTextColor()));
                }
            });
        }

        @Override
        public void onFailure(String message) {
            // The last ETA stays on screen until a new one arrives.
        }
    };

    /**
     * Icon of a job marker: the configured icon for pickup, delivery and appointment, else the
     * default of the task type.
     */
    private int getJobIcon(TConstants.TaskType taskType) {
        switch (taskType) {
            case PICK_UP:
                return options.getPickIcon();
            case DELIVERY:
                return options.getDeliveryIcon();
            case APPOINTMENT:
                return options.getAppointmentIcon();
            default:
                // Other task types use the marker resource of the type itself.
                return taskType.markerResourceId;
        }
    }

    /**
     * The session's jobs, or an empty list while no tracking data is stored.
     */
    private List<Job> getJobs() {
        // With no stored tracking data the list is empty, even if Trackio still holds jobs.
        if (TDependencies.getTrackingData(requireContext()) == null) {
            return Collections.emptyList();
        }
        List<Job> jobs = Trackio.get().getAllJobs();
        return jobs == null ? Collections.<Job>emptyList() : jobs;
    }

    /**
     * Runs the task in a later message on the main thread if the fragment is still added then.
     */
    private void runOnMain(final Runnable task) {
        // The task is posted even on the main thread, so it always runs later. isAdded is checked
        // when it runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    task.run();
                }
            }
        });
    }
}
