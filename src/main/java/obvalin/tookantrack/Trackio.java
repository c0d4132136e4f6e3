/*
 * Exposes a tracking service as a process-wide singleton. Builder saves keys, user id and options
 * through TDependencies, and get() builds an instance lazily from TrackioProvider.context.
 * startTrackerLocation asks the REST backend for an agent or task session and stores the reply;
 * setupTrackSession then saves the session id and connects an MQTT client that subscribes to a
 * topic named by that id. Incoming MQTT messages either forward location points or merge job
 * changes into the stored job list, and each outcome is reported to the registered TrackListener.
 * The ETA methods look up a stored job and query a directions service, and cancelAllEvent drops
 * the listener and disconnects when a lifecycle is destroyed.
 */
package obvalin.tookantrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.callback.ApiCallBack;
import obvalin.tookantrack.callback.ETAListener;
import obvalin.tookantrack.callback.OnMapInitiateCallback;
import obvalin.tookantrack.callback.TrackListener;
import obvalin.tookantrack.callback.onStartTrackingListener;
import obvalin.tookantrack.callback.onStopTrackingListener;
import obvalin.tookantrack.metering.GAPIDirections;
import obvalin.tookantrack.metering.TrackerGpsDistanceCalculator;
import obvalin.tookantrack.metering.TrackerLocationAccess;
import obvalin.tookantrack.metering.TrackerLocationUtils;
import obvalin.tookantrack.metering.interfaces.LocationListener;
import obvalin.tookantrack.model.DirectionData;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocData;
import obvalin.tookantrack.model.LocDetails;
import obvalin.tookantrack.model.RouteModel;
import obvalin.tookantrack.model.TBaseModel;
import obvalin.tookantrack.model.TrackAgentData;
import obvalin.tookantrack.model.TrackerOptions;
import obvalin.tookantrack.model.TrackingData;
import obvalin.tookantrack.retrofit2.TAPIError;
import obvalin.tookantrack.retrofit2.TCommonParams;
import obvalin.tookantrack.retrofit2.TResponseResolver;
import obvalin.tookantrack.retrofit2.TRestClient;
import obvalin.tookantrack.ui.TrackerFragment;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TLog;

/**
 * Observes a lifecycle through cancelAllEvent and otherwise delegates most checks to
 * TDependencies, TrackerLocationUtils and CommonUtils while holding the MQTT session state itself.
 */
public class Trackio implements LifecycleObserver {

    /**
     * Log tag used by the ETA callbacks.
     */
    private static final String TAG = "Trackio";
    /**
     * Set lazily by get() or set once by setSingletonInstance; it is never reset to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Trackio sInstance = null;
    /**
     * When created through Builder this is the application context, so the static instance holds
     * no activity.
     */
    private final Context mContext;
    /**
     * Null until the first session needs a connection; establishMQTTConnection replaces it with a
     * fresh client.
     */
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Receives every session event; it is null after clearTrackerCallback, and most callbacks
     * check for that before calling it.
     */
    private TrackListener trackListener;
    /**
     * In-memory copy of the stored jobs, refreshed by getAllJobs, saveTrackingData and updateJobs;
     * getAllJobs falls back to it when storage holds no jobs.
     */
    private ArrayList<Job> jobList;

    public Trackio(Context context) {
        mContext = context;
    }

    /**
     * Double-checked lazy creation: the outer test skips locking once an instance exists, and the
     * inner test under the class lock stops two threads from both building one. The Builder here
     * gets only the context, with no keys or user id set.
     */
    public static Trackio get() {
        if (sInstance == null) {
            synchronized (Trackio.class) {
                if (sInstance == null) {
                    if (TrackioProvider.context == null) {
                        throw new IllegalStateException("context == null");
                    }
                    sInstance = new Builder(TrackioProvider.context).build();
                }
            }
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static void setSingletonInstance(@NonNull Trackio trackio) {
        if (trackio == null) {
            throw new IllegalArgumentException("Trackio must not be null.");
        }
        synchronized (Trackio.class) {
            if (sInstance != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            sInstance = trackio;
        }
    }

    /**
     * The loader flag is read from the stored tracker options on every call, so options saved
     * later by a new Builder take effect.
     */
    public void startTracking(Activity context, final onStartTrackingListener listener) {
        TrackerApi.startTracking(context, TDependencies.getTrackingOptions(context).getLoaderEnabledBoolean(), listener);
    }

    public void stopTracking(Activity context, boolean isTrackingStop, onStopTrackingListener listener) {
        TrackerApi.stopTracking(context,isTrackingStop,listener);
    }

    public String getAPIKey() {
        return TDependencies.getKey(mContext);
    }

    public String getUserID() {
        return TDependencies.getUserId(mContext);
    }

    public void showImproveAccuracyDialog(Activity activity) {
        TrackerLocationAccess.showImproveAccuracyDialog(activity);
    }

    public boolean internetCheck() {
        return CommonUtils.internetCheck(mContext);
    }

    boolean isPlayServicesAvailable() {
        return TrackerLocationUtils.isPlayServicesAvailable(mContext);
    }

    public boolean checkLocationPermissions(Activity activity) {
        return TrackerLocationUtils.checkLocationPermissions(activity);
    }

    public boolean isNetworkEnabled() {
        return TrackerLocationUtils.isNetworkEnabled(mContext);
    }

    public boolean isGPSEnabled() {
        return TrackerLocationUtils.isGPSEnabled(mContext);
    }

    public boolean isMockLocationsEnabled() {
        return TrackerLocationUtils.isMockLocationsEnabled(mContext);
    }

    public Location getLastLocation() {
        return TrackerLocationUtils.getLastLocation(mContext);
    }

    public void saveLocation(Location location) {
        TrackerLocationUtils.saveLocation(mContext, location);
    }

    public void startLocationListening(LocationListener locationListener) {
        TrackerGpsDistanceCalculator.startLocationListening(locationListener);
    }

    public void stopLocationListening() {
        TrackerGpsDistanceCalculator.stopLocationListening();
    }

    public boolean isSessionRunning() {
        return TDependencies.isSessionRunning(mContext);
    }

    /**
     * Shows the accuracy dialog only when GPS is off; nothing happens when it is already on.
     */
    public void requestLocationServices(Activity activity) {
        if (!isGPSEnabled()) {
            showImproveAccuracyDialog(activity);
        }
    }

    public void setLocationMode(int locationMode) {
        TrackerLocationTracking.setLocationMode(mContext, locationMode);
    }

    /**
     * sessionId is sent as fleet_id for AGENT and as job_id for TASK. An empty id throws
     * NullPointerException, and any other type throws IllegalArgumentException before the listener
     * hears anything.
     */
    public void startTrackerLocation(final int trackerType, String sessionId) {
        if (CommonUtils.isEmpty(sessionId)) {
            throw new NullPointerException();
        }
        if (trackerType == TrackerType.AGENT) {
            {
                TCommonParams apiParams = new TCommonParams.Builder()
                        .add("shared_secret", "YOUR_SHARED_SECRET")
                        .add("user_id", getUserID())
                        .add("fleet_id", sessionId)
                        .add("request_type", 1)
                        .build();
                // onStarted fires before the request is queued and is called without a null test,
                // so setTrackerCallback must come first.
                trackListener.onStarted();
                // The reply is handled asynchronously: it is stored first, so getAllJobs can see
                // it, and then the session is set up from the agent's own coordinates.
                TRestClient.getApiInterface(mContext).trackAgent(apiParams.getMap()).enqueue(new TResponseResolver<TBaseModel>(mContext, false, true) {
                    @Override
                    public void success(TBaseModel baseModel) {
                        TrackAgentData pojo = baseModel.toResponseModel(TrackAgentData.class);
                        saveTrackingData(pojo);
                        setupTrackSession(pojo.getSessionId(), pojo.getLatitude(), pojo.getLongitude(), trackerType);
                    }

                    @Override
                    public void failure(TAPIError error) {
                        if (trackListener != null) {
                            trackListener.onFailure(error.getMessage());
                        }
                    }
                });
            }
        } else if (trackerType == TrackerType.TASK) {
            // Task requests also carry fleet_tracking, and the reply is read as TrackingData with
            // a job list.
            TCommonParams apiParams = new TCommonParams.Builder()
                    .add("shared_secret", "YOUR_SHARED_SECRET")
                    .add("user_id", getUserID())
                    .add("job_id", sessionId)
                    .add("request_type", 1)
                    .add("fleet_tracking", 1).build();
            trackListener.onStarted();
            TRestClient.getApiInterface(mContext).createUserTrackingSession(apiParams.getMap())
                    .enqueue(new TResponseResolver<TBaseModel>(mContext, false, false) {
                        @Override
                        public void success(TBaseModel baseModel) {
                            // Only the first job of the reply is used, both for the listener and
                            // for the starting fleet position.
                            TrackingData pojo = baseModel.toResponseModel(TrackingData.class);
                            if (trackListener != null) {
                                // The false flag marks the initial details; MQTT fleet changes
                                // later report a job with true.
                                trackListener.onJobDetailsReceived(pojo.getJobsData().getJobs().get(0), false);
                            }
                            saveTrackingData(pojo);
                            setupTrackSession(pojo.getSessionId(), pojo.getJobsData().getJobs().get(0).getFleetLatitude(), pojo.getJobsData().getJobs().get(0).getFleetLongitude(), trackerType);
                        }

                        @Override
                        public void failure(TAPIError error) {
                            if (trackListener != null) {
                                trackListener.onFailure(error.getMessage());
                            }
                        }
                    });
        } else {
            throw new IllegalArgumentException("Wrong Tracker Type");
        }

    }

    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public void setTrackerCallback(TrackListener trackListener) {
        this.trackListener = trackListener;
    }

    public void clearTrackerCallback() {
        this.trackListener = null;
    }

    /**
     * Saves the session id before connecting because subscribeLocations reads the topic back from
     * storage. If either coordinate parses to 0, no starting point is sent: for example latitude
     * "28.6" with longitude "0" leaves locDetails null, so no initial onLocationUpdate is made.
     */
    private void setupTrackSession(String sessionToken, String fleetlat, String fleetlang, int trackingType) {
        TDependencies.saveSessionId(mContext, sessionToken);
        LocDetails locDetails = null;
        double latitude = CommonUtils.toDouble(fleetlat);
        double longitude = CommonUtils.toDouble(fleetlang);
        if (latitude != 0 && longitude != 0) {
            locDetails = new LocDetails(latitude, longitude);
        }
        // A client that is still connected is reused; otherwise, including after
        // stopTrackingLocation, a new one is built.
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            subscribeLocations(locDetails, trackingType);
        } else {
            establishMQTTConnection(locDetails, trackingType);
        }
    }

    /**
     * Builds a client with a freshly generated id, installs the message handling, then connects
     * through subscribeLocations.
     */
    private void establishMQTTConnection(final LocDetails locDetails, int trackingType) {
        final String clientId = MqttClient.generateClientId();

        if (mqttAndroidClient != null) {
            // the client of an earlier session is released before its successor is made
            mqttAndroidClient.close();
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(mContext, "ssl://tracking.example", clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            // Nothing is done on connect or reconnect; subscription happens only in the connect
            // listener of subscribeLocations.
            public void connectComplete(boolean b, String s) {
            }

            public void connectionLost(Throwable throwable) {
                // The Android client reports its own disconnect (stopTrackingLocation) with no
                // cause; only a real loss is a failure.
                if (trackListener != null && throwable != null) {
                    trackListener.onFailure("Connection Lost");
                }
            }

            // The payload is parsed as a JSON array and only its first element is examined. A
            // location list takes priority over a job list, and any parse or processing error is
            // caught and printed, so a malformed message is dropped without reaching the listener.
            public void messageArrived(String topic, final MqttMessage mqttMessage) {
                TLog.i("message", "" + mqttMessage.toString());
                TLog.i("topic", "" + topic);
                try {
                    ArrayList<LocData> locDetailsArrayList = new Gson().fromJson
                            (mqttMessage.toString(), new TypeToken<ArrayList<LocData>>() {
                            }.getType());
                    if (CommonUtils.hasData(locDetailsArrayList)) {
                        if (CommonUtils.hasData(locDetailsArrayList.get(0).getLocation())) {   // Location Pojo
                            ArrayList<LocDetails> locationDetailsList = locDetailsArrayList.get(0).getLocation();
                            // Each point in the batch is delivered separately and in order.
                            for (LocDetails details : locationDetailsList) {
                                if (trackListener != null) {
                                    trackListener.onLocationUpdate(details);
                                }
                            }
                        } else if (CommonUtils.hasData(locDetailsArrayList.get(0).getJobs())) {
                            // Job updates are applied only for TASK sessions; for AGENT sessions a
                            // job payload is ignored.
                            if (trackingType == TrackerType.TASK) {        // Job Pojo
                                ArrayList<Job> updatedJobs = locDetailsArrayList.get(0).getJobs();
                                for (Job nJob : updatedJobs) {
                                    // The stored jobs are reloaded for each incoming job, so a
                                    // change saved by updateJobs for one job is visible when the
                                    // next one is matched.
                                    jobList = getAllJobs();
                                    boolean isJobUpdated = false;
                                    boolean isFleetUpdated = false;
                                    for (int i = 0; i < jobList.size(); i++) {
                                        Job oldJob = jobList.get(i);
                                        if (oldJob.getJobId().equalsIgnoreCase(nJob.getJobId())) {
                                            // A job counts as changed when its latitude or
                                            // longitude string differs ignoring case, or its
                                            // status differs. Only then are position, address and
                                            // status copied, so an address change alone is not
                                            // applied.
                                            if (!nJob.getLatitude().equalsIgnoreCase(oldJob.getLatitude()) || !nJob.getLongitude().equalsIgnoreCase(oldJob.getLongitude()) || nJob.getJob_status() != oldJob.getJob_status()) {
                                                jobList.get(i).setLatitude(nJob.getLatitude());
                                                jobList.get(i).setLongitude(nJob.getLongitude());
                                                jobList.get(i).setJobAddress(nJob.getJobAddress());
                                                jobList.get(i).setJobStatus(nJob.getJob_status());
                                                isJobUpdated = true;
                                            }
                                            // A fleet change needs a different fleet id and also a
                                            // different name or fleet coordinate. For example, the
                                            // same fleet id with moved coordinates sets nothing
                                            // here.
                                            if (nJob.getFleet_id() != oldJob.getFleet_id() && (!nJob.getFleet_name().equalsIgnoreCase(oldJob.getFleet_name()) 
                                                    || !nJob.getFleetLatitude().equalsIgnoreCase(oldJob.getFleetLatitude())
                                                    || !nJob.getFleetLongitude().equalsIgnoreCase(oldJob.getFleetLongitude()))) {
                                                isFleetUpdated = true;
                                            }

                                        }
                                    }
                                    // Changes are written back and onStatusUpdate is fired only
                                    // while a listener is registered.
                                    if (isJobUpdated && trackListener != null) {
                                        updateJobs(jobList);
                                        trackListener.onStatusUpdate();
                                    }
                                    if (isFleetUpdated && trackListener != null) {
                                        // The incoming job itself, not the merged stored copy, is
                                        // passed with true.
                                        trackListener.onJobDetailsReceived(nJob, true);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                TLog.d("MQTT ", " MQTT deliveryComplete");
            }
        });
        subscribeLocations(locDetails, trackingType);
    }

    /**
     * Accepts either reply type because it only hands the object to storage; the job cache is then
     * refreshed through getAllJobs.
     */
    private void saveTrackingData(Object trackingData) {
        TDependencies.saveTrackingData(mContext, trackingData);
        jobList = getAllJobs();
    }


    /**
     * Connects with automatic reconnect and a persistent broker session. On success it subscribes
     * to the session-id topic at QoS 2, which is exactly-once delivery, and then reports success,
     * the starting point, and for TASK a status update. Every failure path reports the same
     * error_publishing string.
     */
    private void subscribeLocations(final LocDetails locDetails, final int trackingType) {
        try {
            MqttConnectOptions connectOptions = new MqttConnectOptions();
            connectOptions.setAutomaticReconnect(true);
            connectOptions.setCleanSession(false);
            // connect is asynchronous, so the listener methods run later, after this method has
            // returned.
            mqttAndroidClient.connect(connectOptions, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken iMqttToken) {
                    TLog.d("MQTT ", " MQTT onSuccess");
                    // The topic is read at connect time, so it is the id last saved by
                    // setupTrackSession.
                    String trackId = TDependencies.getSessionId(mContext);
                    try {
                        TLog.i("TrackingID", "==" + trackId);
                        mqttAndroidClient.subscribe(trackId, 2);
                        if (trackListener != null) {
                            trackListener.onSuccess();
                            if (locDetails != null) {
                                trackListener.onLocationUpdate(locDetails);
                            }
                            if (trackingType == TrackerType.TASK) {
                                trackListener.onStatusUpdate();
                            }

                        }
                    } catch (Exception e) {
                        TLog.i("Error Publishing: ", "==" + e.getMessage());
                        if (trackListener != null) {
                            trackListener.onFailure(mContext.getString(R.string.error_publishing));
                        }
                        e.printStackTrace();
                    }
                }

                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    TLog.d("MQTT ", "MQTT exception" + throwable);
                    if (trackListener != null) {
                        trackListener.onFailure(mContext.getString(R.string.error_publishing));
                    }
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
            if (trackListener != null) {
                trackListener.onFailure(mContext.getString(R.string.error_publishing));
            }
        }
    }

    /**
     * Disconnects only a connected client and keeps the object; the next setupTrackSession then
     * sees it disconnected, and establishMQTTConnection closes it before building a new one.
     */
    public void stopTrackingLocation() {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when an observed Lifecycle reaches ON_DESTROY. The listener is cleared first so no
     * later callback reaches a destroyed screen, and then the connection is dropped.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cancelAllEvent() {
        TLog.e("Trackio", "cancel All Event");
        get().clearTrackerCallback();
        stopTrackingLocation();
    }


    /**
     * Checks that a key exists for the selected map provider, FlightMap or Google, and throws
     * NullPointerException if not. It then swaps a new TrackerFragment into the container.
     */
    public void setupTrackingFragment(Activity activity, int trackerType, String id, int container, FragmentManager fragmentManager, OnMapInitiateCallback mapInitiateCallback) {
        TrackerOptions trackerOptions = TDependencies.getTrackingOptions(activity);
        if (trackerOptions.getFlightMapBoolean()) {
            if (CommonUtils.isEmpty(trackerOptions.getFlightMapkey()) || trackerOptions.getFlightMapkey() == null) {
                throw new NullPointerException("FlightMap Key cannot be null or empty");
            }
        } else {
            if (CommonUtils.isEmpty(trackerOptions.getGoogleMapKey()) || trackerOptions.getGoogleMapKey() == null) {
                throw new NullPointerException("GoogleMap Key cannot be null or empty");
            }
        }

        Intent intent = new Intent(activity, TrackerFragment.class);
        intent.putExtra("tracker_type", trackerType);
        intent.putExtra("unique_id", id);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the container holds, and the fragment is tagged by its
        // canonical class name so it can be looked up later; commit runs the transaction
        // asynchronously.
        fragmentTransaction.replace(container, TrackerFragment.newInstance(trackerType, id, mapInitiateCallback), TrackerFragment.class.getCanonicalName());
        fragmentTransaction.commit();

    }

    /**
     * Returns the routed jobs, or null rather than an empty list when there are none.
     */
    public ArrayList<Job> getWaypoints() {
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null && CommonUtils.hasData(trackingData.getJobsData().getRoutedJobs())) {
            return trackingData.getJobsData().getRoutedJobs();
        } else {
            return null;
        }
    }

    /**
     * Refreshes the cache from storage when stored jobs exist; otherwise it returns the cache
     * unchanged, which is null before any data has been loaded.
     */
    public ArrayList<Job> getAllJobs() {
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null && CommonUtils.hasData(trackingData.getJobsData().getJobs())) {
            jobList = trackingData.getJobsData().getJobs();
            return jobList;
        } else {
            return jobList;
        }
    }

    /**
     * The cache is always replaced, but storage is updated only when jobs data already exists
     * there.
     */
    private void updateJobs(ArrayList<Job> jobList) {
        this.jobList = jobList;
        TrackingData trackingData = TDependencies.getTrackingData(mContext);
        if (trackingData.getJobsData() != null) {
            trackingData.getJobsData().setJobs(jobList);
            saveTrackingData(trackingData);
        }
    }

    /**
     * Compares job ids ignoring case and returns the first match, or null when the id is absent or
     * no jobs are stored.
     */
    public Job getCurrentJobDetails(String jobId) {
        ArrayList<Job> jobList = getAllJobs();
        if (CommonUtils.hasData(jobList)) {
            for (Job job : jobList) {
                if (job.getJobId().equalsIgnoreCase(jobId)) {
                    return job;
                }
            }
        }
        return null;
    }

    /**
     * Builds a driving-directions request from the given location to the job's coordinates, adding
     * the stored routed jobs as optimised waypoints. The result arrives through etaListener on the
     * Retrofit callback.
     */
    public void getETA(String uniqueId, LocDetails locDetails, ETAListener etaListener) {
        CommonUtils.checkNotNull(locDetails,"Location must not be null");
        CommonUtils.checkNotNull(uniqueId,"unique Id must not be null");
        Job details=getCurrentJobDetails(uniqueId);
        CommonUtils.checkNotNull(details,"No job found for ETA");

        TCommonParams.Builder builder = new TCommonParams.Builder()
                .add("origin", locDetails.getLat()+","+locDetails.getLng())
                .add("destination", details.getLatitude()+","+details.getLongitude())
                .add("sensor", false)
                .add("mode", "driving")
                .add("alternatives", "false")
                .add("key", TDependencies.getGoogleApiKey(mContext))
                .add("channel", TDependencies.getAppName(mContext));

        // Uses the singleton rather than this, so the waypoints come from the instance returned by
        // get().
        ArrayList<Job> jobList=get().getWaypoints();
        if(CommonUtils.hasData(jobList)){
            StringBuilder builder1=new StringBuilder();
            // For routed jobs at (1,2) and (3,4), this builds "optimize:true|1,2|3,4".
            builder1.append("optimize:true");
            for(Job job:jobList){
                builder1.append("|");
                builder1.append(job.getLatitude()).append(",").append(job.getLongitude());
            }
            builder.add("waypoints", builder1.toString());

        }
        Call<RouteModel> call = TRestClient.getGoogleApiInterface().getWaypointsDirectionApi(builder.build().getMap());
        call.enqueue(new Callback<RouteModel>() {
            @Override
            public void onResponse(Call<RouteModel> call, Response<RouteModel> response) {
                TLog.e(TAG, "Body :: " + response.body());
                // Retrofit gives a null body for non-success HTTP codes too, so those also end as
                // "No Data Found".
                if(response.body() !=null) {
                    RouteModel route = response.body();
                    etaListener.onSuccess(route.getEta());
                }else{
                    etaListener.onFailure("No Data Found");
                }
            }

            @Override
            public void onFailure(Call<RouteModel> call, Throwable t) {
                TLog.e(TAG, "Message :: " + t.getMessage());
                etaListener.onFailure(t.getMessage());

            }
        });
    }

    /**
     * The job's coordinate strings go through Double.parseDouble, so a non-numeric value throws
     * NumberFormatException before any request is sent. A result reports the first path's ETA
     * text.
     */
    public void getETAJungleMap(String uniqueId, LocDetails locDetails, final ETAListener etaListener) {
        GAPIDirections gapiDirections=new GAPIDirections();
        CommonUtils.checkNotNull(locDetails,"Location must not be null");
        CommonUtils.checkNotNull(uniqueId,"unique Id must not be null");
        Job details=getCurrentJobDetails(uniqueId);
        CommonUtils.checkNotNull(details,"No job found for ETA");
        gapiDirections.apiDirections(mContext,new LatLng(locDetails.getLat(),locDetails.getLng()),new LatLng(Double.parseDouble(details.getLatitude()),Double.parseDouble(details.getLongitude())), new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data responseData) {
                if (responseData != null) {
                    List<DirectionData.Path> paths = responseData.getPaths();
                    etaListener.onSuccess(paths.get(0).getETAText());

                } else {
                    etaListener.onFailure("No Data Found");
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                etaListener.onFailure(errorMsg);
            }
        });
    }

    /**
     * Values accepted by startTrackerLocation and passed on to the MQTT handling.
     */
    public interface TrackerType {
        int AGENT = 1;
        int TASK = 2;
    }


    /**
     * Collects settings that are saved only when build() runs; the setters themselves store
     * nothing.
     */
    public static class Builder {
        private final Context mContext;
        private String googleApiKey;
        private String apiKey;
        private String appName;
        private String userId;
        private TrackerOptions trackerOptions;

        public Builder(@NonNull Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            // The application context is kept so the singleton does not hold an activity.
            mContext = context.getApplicationContext();
        }

        public Builder apiKey(String key) {
            apiKey = key;
            return this;
        }

        public Builder appName(String appName) {
            CommonUtils.checkNotNull(appName, "App Name must not be null");
            this.appName = appName;
            return this;
        }

        public Builder mapKey(String googleMapKey) {
            CommonUtils.checkNotNull(googleMapKey, "GoogleMap must not be null");
            googleApiKey = googleMapKey;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder trackerOptions(TrackerOptions trackerOptions) {
            this.trackerOptions = trackerOptions;
            return this;
        }

        /**
         * Requires a user id and defaults the options. Each value is saved even when it was never
         * set, and the returned instance is not installed as the singleton; setSingletonInstance
         * does that.
         */
        public Trackio build() {

            CommonUtils.checkNotNull(userId, "User ID == null");

            trackerOptions = trackerOptions == null ? new TrackerOptions() : trackerOptions;

            TDependencies.saveTrackingOptions(mContext, trackerOptions);
            TDependencies.saveKey(mContext, apiKey);
            TDependencies.saveUserId(mContext, userId);
            TDependencies.saveAppName(mContext, appName);
            TDependencies.saveGoogleApiKey(mContext, googleApiKey);

            return new Trackio(mContext);
        }

    }
}
