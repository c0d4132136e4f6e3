/*
 * Turns location fixes into a running travelled distance and a stored, uploaded path, with one
 * shared instance per process. Each fix reaches the static gpsLocationUpdate callback. It is then
 * filtered for accuracy and speed and turned by addLatLngPathToDistance into a segment row. Short
 * segments are counted at once. Long ones wait for a directions lookup (DirectionsAsyncTask, then
 * updateGAPIDistance). Counted rows go to retrievePaths, which sends them over MQTT through
 * publishMessage; the delivery callback marks them acknowledged. Preference keys, the static
 * fields and the "t_hit_in_progress" flag carry state across calls. Because of that flag, only one
 * upload runs at a time.
 */
package obvalin.tookantrack.metering;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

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
import org.json.JSONArray;
import org.json.JSONObject;

import obvalin.tookantrack.TLocationTracking;
import obvalin.tookantrack.appdata.TConfig;
import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.appdata.TDependencies;
import obvalin.tookantrack.metering.datastructure.TCurrentPathItem;
import obvalin.tookantrack.metering.datastructure.TLatLngPair;
import obvalin.tookantrack.metering.interfaces.LocationListener;
import obvalin.tookantrack.metering.interfaces.TGPSLocationUpdate;
import obvalin.tookantrack.metering.utils.TrackerHttpRequester;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TLog;

/**
 * <h>TGpsDistanceCalculator</h>
 * <p>
 * This class will be used for drawing location points,path between 2 loctions and calculating total
 * distance while tracking. it will calculate total distance and provides helper methods
 * to get totaldistance, lastGoodLocationTime and saved latitude,longitude
 */
public class TGpsDistanceCalculator {
    /**
     * A fix is rejected unless its reported accuracy is below 20. A fix that follows an accepted
     * one must also lie more than 20 metres away from it before it is drawn.
     */
    public static final double MAX_ACCURACY = 20;
    /**
     * drawLocationChanged rejects any fix whose speed, from getSpeed, exceeds this. For example,
     * 300 metres in 10 seconds is 30 m/s and is rejected.
     */
    public static final double MAX_SPEED_THRESHOLD = 28;// meters per second
    private static final String TAG = TGpsDistanceCalculator.class.getSimpleName();
    /**
     * The alarm intent action. setupMeteringAlarm, cancelMeteringAlarm and the FLAG_NO_CREATE
     * probe must all build the same action and request code, or the PendingIntents would not
     * match.
     */
    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    /**
     * Segments shorter than this are counted as a straight line. Those at or beyond it get a
     * directions lookup before any distance is counted.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200;
    /**
     * Repeat period of the metering alarm in milliseconds, i.e. 30 seconds.
     */
    private static final long ALARM_REPEAT_INTERVAL = 30 * 1000;
    /**
     * Static, so it is shared with getSpeed. It marks the start of the interval a speed is
     * measured over and is reset whenever distance is accepted or a path restarts.
     */
    public static long lastGoodLocationTime;
    /**
     * Created once per process by initializeGpsLocationUpdate. Its anonymous class reads and
     * writes the fields of the instance that created it.
     */
    public static TGPSLocationUpdate gpsLocationUpdate;
    private static TGpsDistanceCalculator instance;
    /**
     * Holds the refresh frequency multiplied by 1000, set in the constructor. It stays 0 until the
     * first instance is built, so getInstance logs 0 before then.
     */
    private static long LOCATION_REFRESH_INTERVAL;
    /**
     * Shared by alarm setup and cancellation so both address the same PendingIntent.
     */
    private static int METERING_PI_REQUEST_CODE = 112;
    /**
     * One client is kept for every publish. establishMQTTConnection closes and replaces it when a
     * publish finds it disconnected.
     */
    private static MqttAndroidClient mqttAndroidClient;
    /**
     * A single slot: startLocationListening replaces any earlier listener. It is told of every fix
     * that reaches the end of onGPSLocationChanged.
     */
    private static LocationListener locationListener;
    /**
     * Metres travelled. The value -1 marks a reset session, and drawLocationChanged turns it into
     * 0 on the next accepted fix.
     */
    public double totalDistance;
    /**
     * lastGPSLocation is the last fix that passed the speed check and is the start of the next
     * segment. lastFusedLocation is only ever set to null here.
     */
    public Location lastGPSLocation, lastFusedLocation;
    private Context context;
    /**
     * Segments already counted. updateTotalDistance uses contains on this list so that a pair, as
     * TLatLngPair equality defines it, is added only once.
     */
    private ArrayList<TLatLngPair> deltaLatLngPairs = new ArrayList<>();
    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;
    /**
     * Directions lookups in flight. A new lookup is skipped when contains finds a match under
     * DirectionsAsyncTask.equals, and each task removes itself when it finishes.
     */
    private ArrayList<DirectionsAsyncTask> directionsAsyncTasks = new ArrayList<>();


    private TGpsDistanceCalculator(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        TLog.e(TAG, "TGpsDistanceCalculator constructor");

        // The location mode's refresh frequency is multiplied by 1000 before it goes to the
        // fetcher; a frequency of 5 becomes 5000.
        LOCATION_REFRESH_INTERVAL = TLocationTracking.getLocationMode(context).getLocationRefreshFrequency();
        LOCATION_REFRESH_INTERVAL *= 1000;
        TLog.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);

        this.context = context;
        this.totalDistance = totalDistance;
        this.lastGPSLocation = null;
        this.lastFusedLocation = null;
        lastGoodLocationTime = lastLocationTime;
        deltaLatLngPairs = new ArrayList<>();
        directionsAsyncTasks = new ArrayList<>();

        disconnectGPSListener();
        gpsForegroundLocationFetcher = null;
        // Builds the fetcher with the scaled interval and installs the static location callback if
        // none exists yet.
        initializeGPSForegroundLocationFetcher(context);

        TLog.e("TGpsDistanceCalculator", "=totalDistance=" + totalDistance);
    }

    /**
     * Creates the singleton lazily. Every call, including on an existing instance, overwrites
     * context, totalDistance and lastGoodLocationTime with the arguments, so the caller's values
     * win over what the instance held.
     */
    public static TGpsDistanceCalculator getInstance(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        TLog.e(TAG, "getInstance");
        TLog.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        if (instance == null) {
            instance = new TGpsDistanceCalculator(context, totalDistance, lastLocationTime, totalHaversineDistance);
        }
        instance.context = context;
        instance.totalDistance = totalDistance;
        lastGoodLocationTime = lastLocationTime;
        return instance;
    }

    public static synchronized void saveLatLngToSP(Context context, double latitude, double longitude) {
        TLog.e(TAG, "saveLatLngToSP");
        // Both coordinates are stored as strings and parsed back by getSavedLatLngFromSP.
        TrackerPrefs.with(context).save("SP_location_lat", latitude + "");
        TrackerPrefs.with(context).save("SP_location_lng", longitude + "");
    }

    public static synchronized LatLng getSavedLatLngFromSP(Context context) {
        TLog.e(TAG, "getSavedLatLngFromSP");
        // Missing keys parse as "0", giving (0,0). drawLocationChanged treats a zero latitude or
        // longitude as having no previous point.
        return new LatLng(Double.parseDouble(TrackerPrefs.with(context).getString("SP_location_lat", "0")),
                Double.parseDouble(TrackerPrefs.with(context).getString("SP_location_lng", "0"))
        );
    }

    public static synchronized void saveTotalDistanceToSP(Context context, double totalDistance) {
        TLog.e(TAG, "saveTotalDistanceToSP");
        // Written to both preferences and the database so that getTotalDistanceFromSP can compare
        // the two copies.
        TrackerPrefs.with(context).save("SP_total_distance", totalDistance + "");
        TDatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    public static synchronized double getTotalDistanceFromSP(Context context) {
        TLog.e(TAG, "getTotalDistanceFromSP");
        double spDistance = Double.parseDouble(TrackerPrefs.with(context).getString("SP_total_distance", "-1"));
        double dbDistance = TDatabaseMM.getInstance(context).getTotalDistance();
        // The larger of the two copies wins. For example, 120 in preferences and 150 in the
        // database returns 150. A missing preference reads as -1, so the database value is used.
        return spDistance >= dbDistance ? spDistance : dbDistance;
    }

       public static synchronized double getTotalHaversineDistanceFromSP(Context context) {
        TLog.e(TAG, "getTotalHaversineDistanceFromSP");
        // Returns -1 when nothing has been stored under this key.
        return Double.parseDouble(TrackerPrefs.with(context).getString("SP_total_haversine_distance", "-1"));
    }

    public static synchronized void saveLastLocationTimeToSP(Context context, long time) {
        TLog.e(TAG, "saveLastLocationTimeToSP");
        TrackerPrefs.with(context).save("SP_location_time", time + "");
    }

    public static synchronized long getLastLocationTimeFromSP(Context context) {
        TLog.e(TAG, "getLastLocationTimeFromSP");
        // When no time is stored, the current time is returned, so a first read looks like a
        // location just received.
        return Long.parseLong(TrackerPrefs.with(context).getString("SP_location_time", System.currentTimeMillis() + ""));
    }

    public static synchronized void saveTrackingToSP(Context context, int tracking) {
        TLog.e(TAG, "saveTrackingToSP");
        TrackerPrefs.with(context).save("SP_tracking", tracking);
    }


    public static synchronized int getTrackingFromSP(Context context) {
        TLog.e(TAG, "getTrackingFromSP");
        // Any exception while reading the value resets the stored flag to 0 and reports 0, so
        // later reads succeed.
        try {
            return TrackerPrefs.with(context).getInt("SP_tracking", 0);
        } catch (Exception e) {
            e.printStackTrace();
            saveTrackingToSP(context, 0);
            return 0;
        }
    }

    public static synchronized boolean isMeteringStateActive(Context context) {
        TLog.e(TAG, "isMeteringStateActive");
        // A stored 1 means active. Any other stored value means inactive. Only when the key is
        // absent does the check fall back to the database state and the older "SP_meteringstate"
        // preference.
        int t = getTrackingFromSP(context);
        if (1 == t) {
            return true;
        } else {
            boolean ans = TrackerPrefs.with(context).contains("SP_tracking");

            if (ans) {
                return false;
            } else {
                String metringState = TDatabaseMM.getInstance(context).getMetringState();
                String oldMeteringState = TrackerPrefs.with(context).getString("SP_meteringstate", "t_off");
                // If either older source says "t_on", the state is migrated by writing 1 to
                // "SP_tracking", so later calls answer from the first branch.
                if ("t_on".equalsIgnoreCase(metringState) || "t_on".equalsIgnoreCase(oldMeteringState)) {
                    saveTrackingToSP(context, 1);
                    return true;
                }
            }
            return false;
        }
    }


    public static double getSpeed(LatLng lastLatLng, LatLng currentLatLng) {
        final long newLocationTime = System.currentTimeMillis();
        long millisDiff = newLocationTime - lastGoodLocationTime;
        // Integer division truncates to whole seconds, so 1999 ms becomes 1 s. Under one second
        // the speed stays 0 and any displacement passes the speed cap.
        long secondsDiff = (millisDiff / 1000);
        double displacement = TrackerMapUtils.distance(lastLatLng, currentLatLng);
        double speedMPS = 0;
        if (secondsDiff > 0) {
            speedMPS = displacement / secondsDiff;
        }
        return speedMPS;
    }


    public static void startLocationListening(LocationListener listener) {
        // Only the listener set last is notified; stopLocationListening clears it.
        locationListener = listener;
    }

    public static void stopLocationListening() {
        locationListener = null;
    }

    /**
     * Builds a new client with a fresh generated id and connects it asynchronously. publishMessage
     * is re-entered on success, and now finds the client connected and publishes.
     */
    private static void establishMQTTConnection(final Context context, final String publishMessage, final ArrayList<TCurrentPathItem> validCurrentPathItems, final boolean isLastLocation) {
        String clientId = MqttClient.generateClientId();
        if (mqttAndroidClient != null) {
            // the client that lost its connection is released before its successor is made
            mqttAndroidClient.close();
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient =
                new MqttAndroidClient(context, "ssl://tracking.example", clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
            }

            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                TLog.i("message", "" + message);
                TLog.i("topic", "" + topic);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                TLog.d(TAG, " MQTT deliveryComplete");
                ArrayList<TCurrentPathItem> validCurrentPathItems = new ArrayList<>();
                // the rows this message carried (publishMessage hands them on with it)
                validCurrentPathItems.addAll((ArrayList<TCurrentPathItem>) token.getUserContext());
                // Rows are marked acknowledged only here, once the broker reports delivery. The
                // in-progress flag is then released so the next retrievePaths can run.
                clearDatabase(context, validCurrentPathItems);
                TrackerPrefs.with(context).save("t_hit_in_progress", false);
            }
        });

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();

        // Automatic reconnect lets the library restore a dropped link. A non-clean session asks
        // the broker to keep session state across those reconnects.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);

        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TLog.d(TAG, " MQTT onSuccess");
                    // publishMessage is called again with the same payload and row list, not a
                    // fresh query, so the message built before connecting is the one sent.
                    publishMessage(context, publishMessage, validCurrentPathItems, isLastLocation);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    TLog.d(TAG, "MQTT exception" + exception);
                    // A failed connect releases the upload flag so a later call can retry. On the
                    // final upload the session is still cleared and metering stopped, even though
                    // nothing was sent.
                    TrackerPrefs.with(context).save("t_hit_in_progress", false);
                    if (isLastLocation) {
                        TDependencies.saveSessionId(context, null);
                        new TMeter(context).stop();
                    }
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * This method is used to create JsonObject from current path items and hit it to Network.
     *
     * @param context
     * @param isLastLocation
     */
    public static void retrievePaths(final Context context, final boolean isLastLocation) {
        try {
            // While offline nothing is touched, so the rows and the flag stay as they are for a
            // later call.
            if (!TrackerMeteringUtils.isDeviceOnline(context)) {
                return;
            }
            // Without a session id there is nothing to upload against, so metering is stopped
            // instead.
            if (TDependencies.getSessionId(context) == null) {
                new TMeter(context).stop();
                return;
            }

            // A final upload ignores any upload in progress. Otherwise an in-progress flag blocks
            // this call. A flag older than 80 seconds since the last upload is cleared, e.g. 90 s
            // ago, but this call still returns and the next one proceeds.
            if (isLastLocation) {
                TrackerPrefs.with(context).save("t_hit_in_progress", false);
            }else if (TrackerPrefs.with(context).getBoolean("t_hit_in_progress", false)) {
                long lastTimeStamp = getLastLocationUpdated(context);
                if (System.currentTimeMillis() - lastTimeStamp > 80 * 1000) {
                    TrackerPrefs.with(context).save("t_hit_in_progress", false);
                }
                return;
            }

            // Set before the thread starts so that calls arriving meanwhile see the flag and back
            // off.
            TrackerPrefs.with(context).save("t_hit_in_progress", true);
            // The database query and JSON building run on a new thread, off the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<TCurrentPathItem> validCurrentPathItems = new ArrayList<>();
                        validCurrentPathItems.addAll(TDatabaseMM.getInstance(context).getCurrentPathItemsToUpload());
                        JSONArray locationDataArr = new JSONArray();
                        TLog.e(TAG, "Locations" + validCurrentPathItems.size());
                        if (validCurrentPathItems.size() > 0) {
                            LatLng pathSource = null;
                            for (int i = 0; i < validCurrentPathItems.size(); i++) {
                                TCurrentPathItem currentPathItem = validCurrentPathItems.get(i);
                                LatLng pathDest = null;
                                // Rows whose googlePath is 1 are left out of the payload.
                                // addLatLngPathToDistance inserts long segments with 1 in that
                                // position until their directions lookup settles.
                                if (1 == currentPathItem.googlePath) {
                                    continue;
                                }
                                try {
                                    if (pathSource == null) {
                                        pathSource = currentPathItem.sLatLng;
                                        pathDest = currentPathItem.sLatLng;
                                    }
                                    // pathDest becomes this row's end when the next row starts
                                    // within 2 metres of it, and the next row's start otherwise.
                                    // The last row ends at its own end.
                                    if (i < validCurrentPathItems.size() - 1) {
                                        double diff = TrackerMapUtils.distance(currentPathItem.dLatLng, validCurrentPathItems.get(i + 1).sLatLng);
                                        if (diff < 2) {
                                            if (!(TrackerMapUtils.distance(pathSource, currentPathItem.dLatLng) < 0)) {
                                                pathDest = currentPathItem.dLatLng;
                                            }
                                        } else {
                                            pathDest = validCurrentPathItems.get(i + 1).sLatLng;
                                        }
                                    } else {
                                        pathDest = currentPathItem.dLatLng;
                                    }

                                    // Each entry carries the segment's start point and the
                                    // metadata recorded with it, plus the key, user id and session
                                    // id, read again for every row.
                                    JSONObject locationData = new JSONObject();
                                    locationData.put("lat", currentPathItem.sLatLng.latitude);
                                    locationData.put("lng", currentPathItem.sLatLng.longitude);
                                    locationData.put("tm_stmp", currentPathItem.colTimestamp);
                                    locationData.put("acc", currentPathItem.colAccuracy);
                                    locationData.put("alt", currentPathItem.colAltitude);
                                    locationData.put("spd", currentPathItem.colSpeed);
                                    locationData.put("mock", currentPathItem.colIsMock);
                                    locationData.put("gps", currentPathItem.colIsHighAccuracy);
                                    locationData.put("net", currentPathItem.colInternetAvailable);
                                    locationData.put("bat_lvl", currentPathItem.colBatteryLevels);
                                    locationData.put("d_acc", 1);
                                    locationData.put("api_key", TDependencies.getKey(context));
                                    locationData.put("unique_user_id", TDependencies.getUserId(context));
                                    locationData.put("session_id", TDependencies.getSessionId(context));
                                    // Entries sent on the final upload are marked offline.
                                    if (isLastLocation) {
                                        locationData.put("offline", true);
                                    }
                                    locationDataArr.put(locationData);

                                    pathSource = pathDest;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    TrackerPrefs.with(context).save("t_hit_in_progress", false);
                                }
                            }
                            // Feeds the 80-second expiry of a stuck in-progress flag in later
                            // calls.
                            setLastLocationUpdated(context, System.currentTimeMillis());
                            JSONArray jsonArray = new JSONArray();
                            JSONObject jsonObject = new JSONObject();
                            // The entries go in as a string, not a nested array, under "location".
                            // The origin is 2 in release builds and 1 otherwise.
                            jsonObject.put("location",locationDataArr.toString());
                            jsonObject.put("origin",TConfig.isRelease() ? 2 : 1);
                            jsonArray.put(jsonObject);
                            publishMessage(context, jsonArray+"", validCurrentPathItems, isLastLocation);
                            // the payload carries the api key, so only its size is logged
                            TLog.i("publish message","=="+locationDataArr.length());
                        } else {
                            // No rows to send, so the flag is released at once.
                            TrackerPrefs.with(context).save("t_hit_in_progress", false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the client is connected, the payload is published with QoS 2 to a topic made of the key
     * followed by the user id. The row list rides along as user context for deliveryComplete.
     * Otherwise a connection is made, and it publishes on success.
     */
    public static void publishMessage(Context context,String publishMessage,final ArrayList<TCurrentPathItem> validCurrentPathItems, final boolean isLastLocation) {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(publishMessage.getBytes());
                message.setQos(2);
                // The null listener means only the client callback's deliveryComplete reacts to
                // this publish.
                mqttAndroidClient.publish(TDependencies.getKey(context) + "" + TDependencies.getUserId(context), message, validCurrentPathItems, null);
            } catch (MqttException e) {
                TLog.i("Error Publishing: ","=="+e.getMessage());
                e.printStackTrace();
                // A failed publish releases the flag so a later call can retry the same rows.
                TrackerPrefs.with(context).save("t_hit_in_progress", false);
            }
            // For the final upload the session is cleared and metering stopped right after publish
            // is issued, without waiting for delivery.
            if (isLastLocation) {
                TDependencies.saveSessionId(context, null);
                new TMeter(context).stop();
            }
        } else {
            establishMQTTConnection(context, publishMessage, validCurrentPathItems, isLastLocation);
        }
    }

    /**
     * Collects the ids of the delivered rows and marks them all acknowledged with one database
     * call. Any exception is only printed.
     */
    private static void clearDatabase(Context context, ArrayList<TCurrentPathItem> validCurrentPathItems) {
        try {
            ArrayList<Long> rowIds = new ArrayList<>();
            for (TCurrentPathItem currentPathItem : validCurrentPathItems) {
                rowIds.add(currentPathItem.id);
            }
            TDatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(rowIds, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored whenever retrievePaths builds a payload, and read back by the in-progress expiry
     * check.
     */
    public static void setLastLocationUpdated(Context context, long timeStamp) {
        TrackerPrefs.with(context).save("t_last_location_update_timestamp", timeStamp);
    }

    public static long getLastLocationUpdated(Context context) {
        // Defaults to 0 when never set, so the 80-second check treats a missing stamp as long
        // expired.
        return TrackerPrefs.with(context).getLong("t_last_location_update_timestamp", 0);
    }

    /**
     * Fresh state is written only when metering is not already active: tracking on, distance -1
     * and the time set to now. A resumed session keeps its stored values. In both cases the
     * listener is reconnected and the alarm re-armed.
     */
    public void start() {
        TLog.e(TAG, "start");
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            saveTotalDistanceToSP(context, -1);
            saveLastLocationTimeToSP(context, System.currentTimeMillis());
            TrackerPrefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        connectGPSListener(context);
        setupMeteringAlarm(context);
        TLog.e("TGpsDistanceCalculator start", "=totalDistance=" + totalDistance);
    }

    public void saveState() {
        TLog.e(TAG, "saveState");
        // Persists the last accepted fix, time and distance. Nothing is written while
        // lastGPSLocation is null.
        saveData(context, lastGPSLocation, lastGoodLocationTime);
    }

    /**
     * Undoes start: listener and alarm go, and stored position, distance, time and tracking flag
     * are reset. The in-memory state goes through the static instance. The saved (0,0) position
     * means the next session's first fix starts without a previous point.
     */
    public void stop() {
        TLog.e(TAG, "stop");
        disconnectGPSListener();
        cancelMeteringAlarm(context);
        saveLatLngToSP(context, 0, 0);
        saveTotalDistanceToSP(context, -1);
        saveLastLocationTimeToSP(context, System.currentTimeMillis());
        saveTrackingToSP(context, 0);
        instance.totalDistance = -1;
        lastGoodLocationTime = System.currentTimeMillis();
        instance.lastGPSLocation = null;
        instance.lastFusedLocation = null;
        TLog.e("stop instance=", "=" + instance);
    }

    public void setupMeteringAlarm(Context context) {
        TLog.e(TAG, "setupMeteringAlarm");
        // FLAG_NO_CREATE returns null unless a matching PendingIntent exists, so this only tests
        // for an armed alarm.
        boolean alarmUp = (PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE, new Intent(context, TMeteringAlarmReceiver.class).setAction(CHECK_LOCATION), PendingIntent.FLAG_NO_CREATE) != null);
        if (alarmUp)
            cancelMeteringAlarm(context);
        Intent intent = new Intent(context, TMeteringAlarmReceiver.class);
        intent.setAction(CHECK_LOCATION);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // Uses elapsed time since boot and wakes the device. It first fires 20 seconds from now,
        // then every ALARM_REPEAT_INTERVAL.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 20 * 1000,
                ALARM_REPEAT_INTERVAL,
                pendingIntent);
    }

    public void cancelMeteringAlarm(Context context) {
        TLog.e(TAG, "cancelMeteringAlarm");
        Intent intent = new Intent(context, TMeteringAlarmReceiver.class);
        intent.setAction(CHECK_LOCATION);

        // Builds a PendingIntent matching the one used in setup. The alarm is cancelled and the
        // PendingIntent itself is cancelled too, so the existence probe no longer finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, METERING_PI_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private void initializeGPSForegroundLocationFetcher(Context context) {
        TLog.e(TAG, "initializeGPSForegroundLocationFetcher");
        // Creates the fetcher only when the field is null, so reconnects reuse the same object.
        if (gpsForegroundLocationFetcher == null)
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, LOCATION_REFRESH_INTERVAL);
        initializeGpsLocationUpdate();
    }

    private void initializeGpsLocationUpdate() {
        TLog.e(TAG, "initializeFusedLocationUpdate");
        // The callback is created once per process. A later instance keeps the first one and its
        // captured instance.
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate = new TGPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // Every raw fix is saved before any filtering.
                    TLocationUtils.saveLocation(context, location);
                    try {
                        boolean isTimeAutomatic = CommonUtils.isTimeAutomatic(context);
                        // Fixes are dropped while the device time is not set automatically; speed
                        // and row timestamps come from System.currentTimeMillis.
                        if (!isTimeAutomatic) {
                            return;
                        }

                        TConstants.LocationMode locationMode = TLocationTracking.getLocationMode(context);
                        // In foreground mode this callback stops here, and the listener is not
                        // notified.
                        if (locationMode == TConstants.LocationMode.FOREGROUND_MODE) {
                            return;
                        }

                        boolean isMock = false;
                        // An inaccurate fix is not drawn and restarts the fetcher after a delay.
                        // Execution still falls through to notify the listener.
                        if (isMock || !(location.getAccuracy() < MAX_ACCURACY)) {
                            reconnectGPSHandler();
                        } else {
                            TMeteringAlarmReceiver.cancelNotification(context);
                            // After a previous accepted fix, a new one must be more than
                            // MAX_ACCURACY metres away. A fix with a zero latitude or longitude is
                            // never drawn.
                            if (lastGPSLocation != null) {
                                double distance = TrackerMapUtils.distance(lastGPSLocation, location);
                                if (distance > MAX_ACCURACY) {
                                    if (TrackerMeteringUtils.compareDouble(location.getLatitude(), 0.0) != 0 && TrackerMeteringUtils.compareDouble(location.getLongitude(), 0.0) != 0) {
                                        drawLocationChanged(location);
                                    }
                                }
                            } else {
                                if (TrackerMeteringUtils.compareDouble(location.getLatitude(), 0.0) != 0 && TrackerMeteringUtils.compareDouble(location.getLongitude(), 0.0) != 0) {
                                    drawLocationChanged(location);
                                }
                            }
                        }
                        // The listener hears every fix that passed the time and mode checks,
                        // whether or not it was drawn.
                        if (locationListener != null) {
                            locationListener.onLocationArrive(location);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    // Lets outside code force the same delayed restart of the fetcher.
                    reconnectGPSHandler();
                }
            };
        }
    }

    private void connectGPSListener(Context context) {
        TLog.e(TAG, "connectGPSListener");
        // The fetcher is destroyed and then connected again.
        // initializeGPSForegroundLocationFetcher keeps the existing object when the field is
        // non-null.
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectGPSListener() {
        TLog.e(TAG, "disconnectGPSListener");
        try {
            if (gpsForegroundLocationFetcher != null) {
                // Exceptions from destroy are only printed, so a disconnect never stops the
                // caller.
                gpsForegroundLocationFetcher.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void drawLocationChanged(Location location) {
        TLog.e(TAG, "drawLocationChanged");
        try {

            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // A -1 distance means a reset session. It starts at 0, and the fix before the reset no
            // longer counts as the segment start.
            if (TrackerMeteringUtils.compareDouble(totalDistance, -1) == 0) {
                totalDistance = 0;
                lastGPSLocation = null;
                lastGoodLocationTime = System.currentTimeMillis();
            }

            LatLng lastLatLng = null;
            if (lastGPSLocation != null) {
                lastLatLng = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
            } else {
                // Without a previous fix in memory, the position saved in preferences is used.
                // After stop that position is (0,0).
                lastLatLng = getSavedLatLngFromSP(context);
            }
            // For example, a previous point 100 m away with lastGoodLocationTime 5 s ago gives 20
            // m/s, which is accepted.
            Double speedMPS = getSpeed(lastLatLng, currentLatLng);
            if (speedMPS <= MAX_SPEED_THRESHOLD) {
                // A zero latitude or longitude means no real previous point. No segment is made,
                // and only the time is reset.
                if (TrackerMeteringUtils.compareDouble(lastLatLng.latitude, 0.0) != 0 && TrackerMeteringUtils.compareDouble(lastLatLng.longitude, 0.0) != 0) {
                    addLatLngPathToDistance(lastLatLng, currentLatLng, location, speedMPS);
                } else {
                    lastGoodLocationTime = System.currentTimeMillis();
                    // saveData writes nothing while lastGPSLocation is still null, which is the
                    // case for the first fix.
                    saveData(context, lastGPSLocation, lastGoodLocationTime);
                }
                // Only fixes that pass the speed check become the start of the next segment.
                lastGPSLocation = location;
                TLocationUtils.saveGoodLocation(context, lastGPSLocation);
            } else {
                // A fix that would be too fast is dropped, and the fetcher is restarted.
                reconnectGPSHandler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnectGPSHandler() {
        TLog.e(TAG, "reconnectGPSHandler");
        disconnectGPSListener();
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one. The listener comes back 3 seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGPSListener(context);
            }

        }, 3000);
    }

    /**
     * Under MAX_DISPLACEMENT_THRESHOLD, the straight line is counted, stored as a completed row
     * and uploaded. Otherwise the segment is stored with 1 in both flag positions and not counted
     * yet, and its row id is handed to a directions lookup.
     */
    private synchronized void addLatLngPathToDistance(LatLng lastLatLng, LatLng currentLatLng, Location currentLocation, double speedMPS) {
        TLog.e(TAG, "addLatLngPathToDistance");
        try {
            double displacement = TrackerMapUtils.distance(lastLatLng, currentLatLng);
            boolean isMock = TLocationUtils.isMockLocation(context, currentLocation);
            boolean isInternet = TrackerMeteringUtils.isDeviceOnline(context);
            boolean isGpsEnabled = TLocationUtils.isGPSEnabled(context);
            // Accuracy and altitude in both inserts come from lastGPSLocation, the segment's start
            // fix, with -1 when it is absent or lacks the value.
            int batteryLevel = TrackerMeteringUtils.getBatteryLevel(context);
            if (TrackerMeteringUtils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                boolean validDistance = updateTotalDistance(lastLatLng, currentLatLng, displacement, currentLocation);
                TLog.e("checkvalid distance",validDistance+"");
                if (validDistance) {
                    TDatabaseMM.getInstance(context).insertCurrentPathItem(
                            -1,
                            lastLatLng.latitude,
                            lastLatLng.longitude,
                            currentLatLng.latitude,
                            currentLatLng.longitude,
                            displacement,
                            0,
                            0,
                            System.currentTimeMillis(),
                            isMock ? 1 : 0,
                            lastGPSLocation != null && lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1,
                            isGpsEnabled ? 1 : 0,
                            speedMPS,
                            lastGPSLocation != null && lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1,
                            isInternet ? 1 : 0,
                            batteryLevel
                    );
                    // An upload is attempted only when the straight segment was counted.
                    retrievePaths(context, false);
                }
            } else {
                long rowId = TDatabaseMM.getInstance(context).insertCurrentPathItem(
                        -1,
                        lastLatLng.latitude,
                        lastLatLng.longitude,
                        currentLatLng.latitude,
                        currentLatLng.longitude,
                        displacement,
                        1,
                        1,
                        System.currentTimeMillis(),
                        isMock ? 1 : 0,
                        lastGPSLocation != null && lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1,
                        isGpsEnabled ? 1 : 0,
                        speedMPS,
                        lastGPSLocation != null && lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1,
                        isInternet ? 1 : 0,
                        batteryLevel
                );
                // The returned row id lets the lookup attach route rows to this segment and clear
                // its flags later.
                callGoogleDirectionsAPI(lastLatLng, currentLatLng, displacement, currentLocation, rowId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized boolean updateTotalDistance(LatLng lastLatLng, LatLng currentLatLng, double deltaDistance, Location currentLocation) {
        TLog.e(TAG, "updateTotalDistance");

        boolean validDistance = false;
        // Only deltas above 0 and up to 20001 metres count. A zero move or an implausible jump
        // adds nothing.
        if (deltaDistance > 0 && deltaDistance < 20000 + 1) {
            TLatLngPair latLngPair = new TLatLngPair(lastLatLng, currentLatLng, deltaDistance);
            if (deltaLatLngPairs == null) {
                deltaLatLngPairs = new ArrayList<>();
            }

            if (!deltaLatLngPairs.contains(latLngPair)) {
                // The cap is checked before adding. A total of 199,990 plus a delta of 50 is
                // accepted and reaches 200,040; every later delta is then refused.
                if (totalDistance < 200000 + 1) {
                    totalDistance += deltaDistance;
                    deltaLatLngPairs.add(latLngPair);
                    validDistance = true;
                    lastGoodLocationTime = System.currentTimeMillis();
                    // Each accepted delta is persisted immediately, together with the fix time.
                    saveData(context, lastGPSLocation, lastGoodLocationTime);
                }
            }
        }
        return validDistance;
    }

    private synchronized void callGoogleDirectionsAPI(LatLng lastLatLng, LatLng currentLatLng, double displacement, Location currentLocation, long rowId) {
        TLog.e(TAG, "callGoogleDirectionsAPI");
        if (directionsAsyncTasks == null) {
            directionsAsyncTasks = new ArrayList<>();
        }
        DirectionsAsyncTask directionsAsyncTask = new DirectionsAsyncTask(lastLatLng, currentLatLng, displacement, currentLocation, rowId);
        // Matching uses DirectionsAsyncTask.equals, so a lookup sharing a source or a destination
        // with one in flight is not started.
        if (!directionsAsyncTasks.contains(directionsAsyncTask)) {
            directionsAsyncTasks.add(directionsAsyncTask);
            directionsAsyncTask.execute();
        }
    }

    private synchronized void updateGAPIDistance(String result, double displacementToCompare, LatLng source, LatLng destination, Location currentLocation, long rowId) {
        TLog.e(TAG, "updateGAPIDistance");
        try {
            // Stays at MAX_VALUE unless the status is "OK". It then exceeds the 1.5x limit and
            // forces the straight-line fallback.
            double distanceOfPath = Double.MAX_VALUE;
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");

            if ("OK".equalsIgnoreCase(status)) {
                JSONObject leg0 = jsonObject
                        .getJSONArray("routes")
                        .getJSONObject(0)
                        .getJSONArray("legs")
                        .getJSONObject(0);
                // Uses the distance of the first leg of the first route.
                distanceOfPath = leg0.getJSONObject("distance").getDouble("value");
            }
            TLog.e(TAG, "distanceOfPath:" + distanceOfPath);
            TLog.e(TAG, "displacementToCompare:" + displacementToCompare);
            TLog.e(TAG, "comaprisoin:" + TrackerMeteringUtils.compareDouble(distanceOfPath, displacementToCompare * 1.5));
            // A route longer than 1.5 times the straight line is refused. For a 400 m
            // displacement, a 550 m route is counted and a 700 m route falls back to 400 m.
            if (TrackerMeteringUtils.compareDouble(distanceOfPath, displacementToCompare * 1.5) > 0) {
                throw new Exception();
            }
            // The route distance goes through the same range, duplicate and cap checks as a
            // straight segment.
            boolean validDistance = updateTotalDistance(source, destination, distanceOfPath, currentLocation);
            if (validDistance) {
                JSONArray routeArray = jsonObject.getJSONArray("routes");
                JSONObject routes = routeArray.getJSONObject(0);
                JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
                String encodedString = overviewPolylines.getString("points");
                List<LatLng> list = TrackerMapUtils.decodeDirectionsPolyline(encodedString);
                PolylineOptions polylineOptions = new PolylineOptions();
                // The decoded polyline is split into consecutive pairs. Each pair becomes a child
                // row under rowId, so n points give n-1 rows.
                for (int z = 0; z < list.size() - 1; z++) {
                    LatLng src = list.get(z);
                    LatLng dest = list.get(z + 1);
                    polylineOptions.add(new LatLng[]{
                            new LatLng(src.latitude, src.longitude),
                            new LatLng(dest.latitude, dest.longitude)});

                    boolean isMock = false;
                    boolean isInternet = TrackerMeteringUtils.isDeviceOnline(context);
                    boolean isGpsEnabled = TLocationUtils.isGPSEnabled(context);
                    int batteryLevel = TrackerMeteringUtils.getBatteryLevel(context);

                    // Child rows carry fixed values for accuracy, speed and altitude, not ones
                    // measured from a fix.
                    TDatabaseMM.getInstance(context).insertCurrentPathItem(
                            rowId,
                            src.latitude,
                            src.longitude,
                            dest.latitude,
                            dest.longitude,
                            TrackerMapUtils.distance(src, dest),
                            0,
                            0,
                            System.currentTimeMillis(),
                            isMock ? 1 : 0,
                            10,
                            isGpsEnabled ? 1 : 0,
                            14,
                            10,
                            isInternet ? 1 : 0,
                            batteryLevel
                    );
                }
                // Only the parent's first flag is cleared here before the upload.
                TDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(rowId, 0);
                retrievePaths(context, false);
            }
        } catch (Exception e) {
            // Malformed JSON and a refused route both end here. The straight-line displacement is
            // counted instead, and both flags of the parent row are cleared.
            e.printStackTrace();
            boolean validDistance = updateTotalDistance(source, destination, displacementToCompare, currentLocation);
            if (validDistance) {
                TDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0, 0);
                retrievePaths(context, false);
            }
        }
    }

    /**
     * Persists the position and time of the given fix and reconciles the distance with the stored
     * copy. With a null location nothing is saved.
     */
    public void saveData(Context context, Location location, long lastLocationTime) {
        TLog.e(TAG, "saveData");
        if (location != null) {
            saveLatLngToSP(context, location.getLatitude(), location.getLongitude());
            double savedTotalDist = getTotalDistanceFromSP(context);
            // The in-memory distance never drops below the stored one. For example, memory 500 and
            // stored 620 leaves 620 in memory; memory 700 writes 700 to storage.
            if (totalDistance < savedTotalDist) {
                totalDistance = savedTotalDist;
            } else {
                saveTotalDistanceToSP(context, totalDistance);
            }
            saveLastLocationTimeToSP(context, lastLocationTime);
        }
    }

    /**
     * Fetches directions for one long segment in the background and settles it on the main thread,
     * using the enclosing instance's state.
     */
    private class DirectionsAsyncTask extends AsyncTask<Void, Void, String> {
        String url;
        double displacementToCompare;
        LatLng source, destination;
        Location currentLocation;
        long rowId;

        public DirectionsAsyncTask(LatLng source, LatLng destination, double displacementToCompare, Location currentLocation, long rowId) {
            TLog.e(TAG, "DirectionsAsycTask");
            this.source = source;
            this.destination = destination;
            // The request URL is built once, when the task is created.
            this.url = TrackerMapUtils.makeDirectionsURL(source, destination);
            this.displacementToCompare = displacementToCompare;
            this.currentLocation = currentLocation;
            this.rowId = rowId;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            TrackerHttpRequester mTrackerHttpRequester = new TrackerHttpRequester();
            String result = mTrackerHttpRequester.getJSONFromUrl(url);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                TLog.e(TAG, "Directions url:" + url);
                TLog.e(TAG, "Directions url:" + url);
                // updateGAPIDistance decides between the route and the straight line and uploads
                // on success.
                updateGAPIDistance(result, displacementToCompare, source, destination, currentLocation, rowId);
            } else {
                // No route: the straight line counts and the row is completed, as for a refused route.
                if (updateTotalDistance(source, destination, displacementToCompare, currentLocation)) {
                    TDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0, 0);
                }
                retrievePaths(context, false);
            }
            // The task is removed once it has finished, whatever the outcome, so a later segment
            // from the same point can be looked up again.
            directionsAsyncTasks.remove(this);
        }

        @Override
        public boolean equals(Object o) {
            try {
                DirectionsAsyncTask matchO = (DirectionsAsyncTask) o;
                return (TrackerMeteringUtils.compareDouble(matchO.source.latitude, this.source.latitude) == 0 && TrackerMeteringUtils.compareDouble(matchO.source.longitude, this.source.longitude) == 0)
                        || (TrackerMeteringUtils.compareDouble(matchO.destination.latitude, this.destination.latitude) == 0 && TrackerMeteringUtils.compareDouble(matchO.destination.longitude, this.destination.longitude) == 0);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return false;
        }
    }
}
