/*
 * Measures the distance travelled during a tracking session from location updates and sends the
 * recorded path out over MQTT. A single instance receives fixes through the static
 * gpsLocationUpdate callback and filters them by accuracy, movement and speed. Steps shorter than
 * 200 m are added to totalDistance at once; longer ones go to a directions request and count the
 * route length if it is at most 1.5 times the straight line, or the straight line otherwise. Each
 * counted step becomes a path row in TrackerDatabaseMM, and retrievePaths batches rows into one
 * JSON message that publishMessage sends, connecting first if needed, and deliveryComplete
 * acknowledges. Preferences hold the last position, distance, time, tracking flag and the
 * "t_hit_in_progress" flag, which allows only one upload at a time.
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
import android.text.format.DateUtils;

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

import obvalin.tookantrack.TrackerLocationTracking;
import obvalin.tookantrack.appdata.TrackerConfig;
import obvalin.tookantrack.appdata.TrackerConstants;
import obvalin.tookantrack.appdata.TrackerDependencies;
import obvalin.tookantrack.metering.datastructure.TrackerCurrentPathItem;
import obvalin.tookantrack.metering.datastructure.TrackerLatLngPair;
import obvalin.tookantrack.metering.interfaces.ObvalinLocationListener;
import obvalin.tookantrack.metering.interfaces.TrackerGPSLocationUpdate;
import obvalin.tookantrack.metering.utils.TrackerHttpRequester;
import obvalin.tookantrack.metering.utils.TrackerMapUtils;
import obvalin.tookantrack.metering.utils.TrackerMeteringUtils;
import obvalin.tookantrack.metering.utils.TrackerPrefs;
import obvalin.tookantrack.utils.CommonUtils;
import obvalin.tookantrack.utils.TrackerLog;

/**
 * Only one instance exists at a time, and callers reach it through getInstance; the constructor is
 * private.
 */
public class TrackerGpsDistanceCalculator {

    private static final String TAG = TrackerGpsDistanceCalculator.class.getSimpleName();

    /**
     * Metres counted in the current session. The value -1 marks a reset state, and
     * drawLocationChanged turns it into 0 on the next usable fix.
     */
    public double totalDistance;
    /**
     * The last fix accepted by drawLocationChanged. While it is null, the previous point comes
     * from the latitude and longitude saved in preferences.
     */
    public Location lastGPSLocation;
    public Location lastFusedLocation;
    /**
     * Wall-clock milliseconds of the last counted step or reset. getSpeed measures elapsed time
     * from this value, so any reset here also changes the next speed check.
     */
    public static long lastGoodLocationTime;
    /**
     * A single client shared by every upload; establishMQTTConnection closes it and replaces it
     * each time it runs.
     */
    private static MqttAndroidClient mqttAndroidClient;

    /**
     * Receives every fix that passes the time and mode check in onGPSLocationChanged, whether or
     * not that fix is counted.
     */
    private static ObvalinLocationListener obvalinLocationListener;

    /**
     * setupMeteringAlarm and cancelMeteringAlarm both use this request code together with
     * CHECK_LOCATION, so they address the same PendingIntent.
     */
    private static int METERING_PI_REQUEST_CODE = 112;

    private Context context;
    /**
     * Steps already added to totalDistance. updateTotalDistance refuses a pair that this list
     * already contains (by TrackerLatLngPair equality), so the same step is not counted twice.
     */
    private ArrayList<TrackerLatLngPair> deltaLatLngPairs = new ArrayList<TrackerLatLngPair>();
    /**
     * Directions requests still running. callGoogleDirectionsAPI skips a task equal to one in this
     * list, and each task removes itself when it finishes.
     */
    private ArrayList<DirectionsAsyncTask> directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();

    /**
     * In metres. A step at or above this is checked against a route from the directions request
     * instead of being counted directly.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200;
    public static final double MAX_SPEED_THRESHOLD = 28; //Meters per second which is equivalent to 100kms/hour
    public static final double MAX_ACCURACY = 20; //if accuracy is worse than 20 meters, forces the handler to reconnect

    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    /**
     * The metering alarm first fires 20 s after setup and then repeats every 30 s.
     */
    private static final long ALARM_REPEAT_INTERVAL = DateUtils.SECOND_IN_MILLIS * 30;
    /**
     * Created once, in initializeGpsLocationUpdate. Because it is static and only built when null,
     * it stays bound to the instance that first created it.
     */
    public static TrackerGPSLocationUpdate gpsLocationUpdate;

    /**
     * Milliseconds, set only when the singleton is first constructed, and passed to the location
     * fetcher.
     */
    private static long LOCATION_REFRESH_INTERVAL;

    private static TrackerGpsDistanceCalculator instance;

    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;


    /**
     * The instance is created on the first call only. Every call, including the first, then
     * overwrites context, totalDistance and lastGoodLocationTime with the arguments, so callers
     * should pass the current persisted values.
     */
    public static TrackerGpsDistanceCalculator getInstance(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        TrackerLog.e(TAG, "getInstance");
        TrackerLog.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        if (instance == null) {
            instance = new TrackerGpsDistanceCalculator(context, totalDistance, lastLocationTime, totalHaversineDistance);
        }
        instance.context = context;
        instance.totalDistance = totalDistance;
        lastGoodLocationTime = lastLocationTime;
        return instance;
    }

    private TrackerGpsDistanceCalculator(Context context, double totalDistance, long lastLocationTime, double totalHaversineDistance) {
        TrackerLog.e(TAG, "TrackerGpsDistanceCalculator constructor");
        // The location mode gives its frequency in seconds; for example, 5 becomes 5000 ms here.
        LOCATION_REFRESH_INTERVAL = TrackerLocationTracking.getLocationMode(context).getLocationRefreshFrequency() * 1000;
        TrackerLog.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        this.context = context;
        this.totalDistance = totalDistance;
        lastGPSLocation = null;
        lastFusedLocation = null;
        lastGoodLocationTime = lastLocationTime;
        deltaLatLngPairs = new ArrayList<TrackerLatLngPair>();
        directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        disconnectGPSListener(); //checks instances of objects for its existence required
        gpsForegroundLocationFetcher = null;
        // This builds the fetcher and the callback but does not connect them; fixes only start
        // arriving after start calls connectGPSListener.
        initializeGPSForegroundLocationFetcher(context);

        TrackerLog.e("TrackerGpsDistanceCalculator", "=totalDistance=" + totalDistance);
    }

    /**
     * Fetches a route between the two ends of a long step away from the main thread. It then
     * either hands the response to updateGAPIDistance or, when no response came back, counts the
     * straight line. rowId is the path row inserted for that step.
     */
    private class DirectionsAsyncTask extends AsyncTask<Void, Void, String> {

        String url;
        LatLng source, destination;
        double displacementToCompare;
        Location currentLocation;
        long rowId;

        public DirectionsAsyncTask(LatLng source, LatLng destination, double displacementToCompare, Location currentLocation, long rowId) {
            TrackerLog.e(TAG, "DirectionsAsycTask");
            this.source = source;
            this.destination = destination;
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
            TrackerHttpRequester httpRequester = new TrackerHttpRequester();
            return httpRequester.getJSONFromUrl(url);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                TrackerLog.e(TAG, "Directions url:" + url);
                TrackerLog.e(TAG, "Directions url:" + url);
                // The response is parsed and compared against displacementToCompare, the
                // straight-line length of the step.
                TrackerGpsDistanceCalculator.this.updateGAPIDistance(result, displacementToCompare, source, destination, currentLocation, rowId);
            } else {
                // No route: the straight line counts and the row is completed, as for a refused route.
                if (updateTotalDistance(source, destination, displacementToCompare, currentLocation)) {
                    TrackerDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0, 0);
                }
                retrievePaths(context, false);
            }
            // Removal uses equals, so a later step with the same endpoints can start a new
            // request.
            directionsAsyncTasks.remove(this);
        }

        /**
         * Two tasks are equal when their sources match or when their destinations match, using
         * compareDouble on each coordinate. A null argument or a different type raises an
         * exception inside the try and gives false.
         */
        @Override
        public boolean equals(Object o) {
            try {
                DirectionsAsyncTask matchO = (DirectionsAsyncTask) o;
                return (TrackerMeteringUtils.compareDouble(matchO.source.latitude, this.source.latitude) == 0 && TrackerMeteringUtils.compareDouble(matchO.source.longitude, this.source.longitude) == 0)
                        || (TrackerMeteringUtils.compareDouble(matchO.destination.latitude, this.destination.latitude) == 0 && TrackerMeteringUtils.compareDouble(matchO.destination.longitude, this.destination.longitude) == 0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Both values are stored as strings. stop writes 0,0, which drawLocationChanged treats as
     * having no previous position.
     */
    public static synchronized void saveLatLngToSP(Context context, double latitude, double longitude) {
        TrackerLog.e(TAG, "saveLatLngToSP");
        TrackerPrefs.with(context).save("SP_location_lat", "" + latitude);
        TrackerPrefs.with(context).save("SP_location_lng", "" + longitude);
    }

    /**
     * A missing key reads as "0", so with nothing saved this returns (0,0).
     */
    public static synchronized LatLng getSavedLatLngFromSP(Context context) {
        TrackerLog.e(TAG, "getSavedLatLngFromSP");
        return new LatLng(Double.parseDouble(TrackerPrefs.with(context).getString("SP_location_lat", "0")),
                Double.parseDouble(TrackerPrefs.with(context).getString("SP_location_lng", "0")));
    }


    /**
     * Writes the same value to preferences and to the database; -1 is the reset marker that start
     * and stop write.
     */
    public static synchronized void saveTotalDistanceToSP(Context context, double totalDistance) {
        TrackerLog.e(TAG, "saveTotalDistanceToSP");
        TrackerPrefs.with(context).save("SP_total_distance", "" + totalDistance);
        TrackerDatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    /**
     * Returns the larger of the two stores. For example, preferences 1200 and database 1150 give
     * 1200, and a missing preference (-1) falls back to the database value.
     */
    public static synchronized double getTotalDistanceFromSP(Context context) {
        TrackerLog.e(TAG, "getTotalDistanceFromSP");
        double spDistance = Double.parseDouble(TrackerPrefs.with(context).getString("SP_total_distance", "-1"));
        double dbDistance = TrackerDatabaseMM.getInstance(context).getTotalDistance();
        return spDistance >= dbDistance ? spDistance : dbDistance;
    }


    /**
     * Returns -1 when nothing has been stored under this key.
     */
    public static synchronized double getTotalHaversineDistanceFromSP(Context context) {
        TrackerLog.e(TAG, "getTotalHaversineDistanceFromSP");
        return Double.parseDouble(TrackerPrefs.with(context).getString("SP_total_haversine_distance", "-1"));
    }

    public static synchronized void saveLastLocationTimeToSP(Context context, long lastLocationTime) {
        TrackerLog.e(TAG, "saveLastLocationTimeToSP");
        TrackerPrefs.with(context).save("SP_location_time", "" + lastLocationTime);
    }

    /**
     * A missing key reads as the current time, so the result is never older than now in that case.
     */
    public static synchronized long getLastLocationTimeFromSP(Context context) {
        TrackerLog.e(TAG, "getLastLocationTimeFromSP");
        return Long.parseLong(TrackerPrefs.with(context).getString("SP_location_time", "" + System.currentTimeMillis()));
    }

    public static synchronized void saveTrackingToSP(Context context, int isTrackingActive) {
        TrackerLog.e(TAG, "saveTrackingToSP");
        TrackerPrefs.with(context).save("SP_tracking", isTrackingActive);
    }

    /**
     * If reading the flag throws, it is rewritten as 0 and 0 is returned.
     */
    public static synchronized int getTrackingFromSP(Context context) {
        TrackerLog.e(TAG, "getTrackingFromSP");
        int isTrackingActive = 0;
        try {
            isTrackingActive = TrackerPrefs.with(context).getInt("SP_tracking", 0);
        } catch (Exception e) {
            e.printStackTrace();
            saveTrackingToSP(context, 0);
        }
        return isTrackingActive;
    }

    /**
     * The checks run in order. A stored 1 means active, and any other stored value means inactive.
     * Only when the key has never been written are the database metering state and the
     * "SP_meteringstate" preference consulted; a "t_on" in either then writes 1, so later calls
     * are settled by the first check.
     */
    public static synchronized boolean isMeteringStateActive(Context context) {
        TrackerLog.e(TAG, "isMeteringStateActive");
        int isTrackingActive = getTrackingFromSP(context);
        if (1 == isTrackingActive) {
            return true;
        }
        boolean hasKey = TrackerPrefs.with(context).contains("SP_tracking");
        if (hasKey) {
            return false;
        }
        String meteringState = TrackerDatabaseMM.getInstance(context).getMetringState();
        String meteringStateSp = TrackerPrefs.with(context).getString("SP_meteringstate", "t_off");
        if ("t_on".equalsIgnoreCase(meteringState) || "t_on".equalsIgnoreCase(meteringStateSp)) {
            saveTrackingToSP(context, 1);
            return true;
        }
        return false;
    }

    /**
     * Divides the straight-line distance by whole seconds since lastGoodLocationTime, with the
     * milliseconds truncated. For example, 300 m after 10 s gives 30 m/s. Under one second of
     * elapsed time, the result is 0, so such a fix always passes the speed check.
     */
    public static double getSpeed(LatLng lastLatLng, LatLng currentLatLng) {
        long newLocationTime = System.currentTimeMillis();
        long millisDiff = newLocationTime - lastGoodLocationTime;
        long secondsDiff = millisDiff / 1000;

        double displacement = TrackerMapUtils.distance(lastLatLng, currentLatLng);
        double speedMPS = 0;

        if (secondsDiff > 0) {
            speedMPS = displacement / secondsDiff;
        }
        return speedMPS;
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    public static void startLocationListening(ObvalinLocationListener listener) {
        obvalinLocationListener = listener;
    }

    public static void stopLocationListening() {
        obvalinLocationListener = null;
    }


    /**
     * Connects a fresh client under a newly generated client id, then publishes the waiting
     * message from onSuccess, where publishMessage now finds a connected client. On failure, the
     * upload flag is cleared so that a later retrievePaths can try again. If this was the final
     * flush, the session is ended anyway and the rows stay unacknowledged.
     */
    private static void establishMQTTConnection(final Context context, final String publishMessage, final ArrayList<TrackerCurrentPathItem> validCurrentPathItems, final boolean isLastLocation) {
        String clientId = MqttClient.generateClientId();
        if (mqttAndroidClient != null) {
            // the client that lost its connection is released before its successor is made
            mqttAndroidClient.close();
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(context, "ssl://mqtt.example", clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }

            @Override
            public void connectionLost(Throwable cause) {

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                TrackerLog.i("message", "" + message);
                TrackerLog.i("topic", "" + topic);
            }

            // The token's user context is the row list that publishMessage passed to publish.
            // Those rows are marked acknowledged, and the upload flag is released.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                TrackerLog.d(TAG, " MQTT deliveryComplete");
                ArrayList<TrackerCurrentPathItem> validCurrentPathItems = new ArrayList<>();
                // the rows this message carried (publishMessage hands them on with it)
                validCurrentPathItems.addAll((ArrayList<TrackerCurrentPathItem>) token.getUserContext());
                clearDatabase(context, validCurrentPathItems);
                TrackerPrefs.with(context).save("t_hit_in_progress", false);
            }
        });

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(true);
        // A persistent MQTT session keeps the broker's state for this client id across reconnects,
        // but each new client here gets a new id.
        mqttConnectOptions.setCleanSession(false);
        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    TrackerLog.d(TAG, " MQTT onSuccess");
                    publishMessage(context, publishMessage, validCurrentPathItems, isLastLocation);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    TrackerLog.d(TAG, "MQTT exception" + exception);
                    TrackerPrefs.with(context).save("t_hit_in_progress", false);
                    if (isLastLocation) {
                        TrackerDependencies.saveSessionId(context, null);
                        new TrackerMeter(context).stop();
                    }
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uploads only when the device is online; with no session id, the meter is stopped instead.
     * "t_hit_in_progress" works as a lock. If it is set and the last payload was built more than
     * 80 s ago, it is cleared, but this call still returns and the next one does the upload. A
     * final flush (isLastLocation) ignores the lock.
     */
    public static void retrievePaths(final Context context, final boolean isLastLocation) {
        try {
            if (TrackerMeteringUtils.isDeviceOnline(context)) {
                if (TrackerDependencies.getSessionId(context) == null) {
                    new TrackerMeter(context).stop();
                } else {
                    if (isLastLocation) {
                        TrackerPrefs.with(context).save("t_hit_in_progress", false);
                    } else if (TrackerPrefs.with(context).getBoolean("t_hit_in_progress", false)) {
                        long lastTimeStamp = getLastLocationUpdated(context);
                        if (System.currentTimeMillis() - lastTimeStamp > DateUtils.SECOND_IN_MILLIS * 80) {
                            TrackerPrefs.with(context).save("t_hit_in_progress", false);
                        }
                        return;
                    }

                    TrackerPrefs.with(context).save("t_hit_in_progress", true);
                    // The database read and the JSON building run on a new thread; the lock was
                    // set before the thread starts, so a second call meanwhile returns early.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<TrackerCurrentPathItem> validCurrentPathItems = new ArrayList<>();
                                validCurrentPathItems.addAll(TrackerDatabaseMM.getInstance(context).getCurrentPathItemsToUpload());
                                JSONArray locationDataArr = new JSONArray();
                                JSONObject locationData;


                                LatLng fromLatLng = null;
                                TrackerLog.e(TAG, "Locations" + validCurrentPathItems.size());
                                if (validCurrentPathItems.size() > 0) {
                                    for (int i = 0; i < validCurrentPathItems.size(); i++) {
                                        TrackerCurrentPathItem currentPathItem = validCurrentPathItems.get(i);
                                        LatLng toLatLng = null;
                                        // Rows whose googlePath is 1 are left out of the payload
                                        // but stay in the list, so they are still acknowledged
                                        // with the rest after delivery.
                                        if (1 != currentPathItem.googlePath) {
                                            try {
                                                // The first row that is sent starts the chain of
                                                // fromLatLng and toLatLng.
                                                if (null == fromLatLng) {
                                                    fromLatLng = currentPathItem.sLatLng;
                                                    toLatLng = currentPathItem.sLatLng;
                                                }

                                                // If this row's end lies within 2 m of the next
                                                // row's start, toLatLng is this row's end; otherwise
                                                // it is the next row's start. The last row always
                                                // uses its own end, and the result becomes
                                                // fromLatLng for the next row.
                                                if (i < validCurrentPathItems.size() - 1) {
                                                    if (TrackerMapUtils.distance(currentPathItem.dLatLng, validCurrentPathItems.get(i + 1).sLatLng) < 2) {
                                                        if (!(TrackerMapUtils.distance(fromLatLng, currentPathItem.dLatLng) < 0.0)) {
                                                            toLatLng = currentPathItem.dLatLng;
                                                        }
                                                    } else {
                                                        toLatLng = validCurrentPathItems.get(i + 1).sLatLng;
                                                    }
                                                } else {
                                                    toLatLng = currentPathItem.dLatLng;
                                                }
                                                // Each payload entry is the row's start point with
                                                // the readings stored for it, plus the key, user id
                                                // and session id. "offline" marks entries sent by
                                                // the final flush.
                                                locationData = new JSONObject();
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
                                                locationData.put("api_key", TrackerDependencies.getKey(context));
                                                locationData.put("unique_user_id", TrackerDependencies.getUserId(context));
                                                locationData.put("session_id", TrackerDependencies.getSessionId(context));
                                                if (isLastLocation) {
                                                    locationData.put("offline", true);
                                                }
                                                locationDataArr.put(locationData);
                                                fromLatLng = toLatLng;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                TrackerPrefs.with(context).save("t_hit_in_progress", false);
                                            }
                                        }
                                    }
                                    // This timestamp is what the 80-second lock check in
                                    // retrievePaths compares against.
                                    setLastLocationUpdated(context, System.currentTimeMillis());
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject jsonObject = new JSONObject();
                                    // The location array is embedded as a string, not as a nested
                                    // array. origin is 2 in release builds and 1 otherwise.
                                    jsonObject.put("location", locationDataArr.toString());
                                    jsonObject.put("origin", TrackerConfig.isRelease() ? 2 : 1);
                                    jsonArray.put(jsonObject);
                                    publishMessage(context, "" + jsonArray, validCurrentPathItems, isLastLocation);
                                    TrackerLog.i("publish message", "==" + jsonArray);
                                } else {
                                    // Nothing to send, so the lock is released straight away.
                                    TrackerPrefs.with(context).save("t_hit_in_progress", false);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The topic is the key followed directly by the user id, and QoS 2 is used. The row list
     * travels as the publish user context so deliveryComplete can acknowledge exactly those rows.
     * For a final flush, the session is ended right after publish is called, without waiting for
     * delivery.
     */
    public static void publishMessage(final Context context, String publishMessage, ArrayList<TrackerCurrentPathItem> validCurrentPathItems, boolean isLastLocation) {
        if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
            try {
                MqttMessage message = new MqttMessage();
                message.setPayload(publishMessage.getBytes());
                message.setQos(2);
                mqttAndroidClient.publish(TrackerDependencies.getKey(context) + "" + TrackerDependencies.getUserId(context), message, validCurrentPathItems, null);
            } catch (MqttException e) {
                TrackerLog.i("Error Publishing: ", "==" + e.getMessage());
                e.printStackTrace();
                TrackerPrefs.with(context).save("t_hit_in_progress", false);
            }
            if (isLastLocation) {
                TrackerDependencies.saveSessionId(context, null);
                new TrackerMeter(context).stop();
            }
        } else {
            // The message and rows are carried into the connection attempt and published from its
            // success callback.
            establishMQTTConnection(context, publishMessage, validCurrentPathItems, isLastLocation);
        }
    }


    /**
     * Marks every given row as acknowledged in a single database call; errors are only printed.
     */
    private static void clearDatabase(Context context, ArrayList<TrackerCurrentPathItem> validCurrentPathItems) {
        try {
            ArrayList<Long> rowIds = new ArrayList<>();
            for (TrackerCurrentPathItem currentPathItem : validCurrentPathItems) {
                rowIds.add(currentPathItem.id);
            }
            TrackerDatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(rowIds, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLastLocationUpdated(Context context, long timeStamp) {
        TrackerPrefs.with(context).save("t_last_location_update_timestamp", timeStamp);
    }

    public static long getLastLocationUpdated(Context context) {
        return TrackerPrefs.with(context).getLong("t_last_location_update_timestamp", 0);
    }


    /**
     * The session state is reset only when metering is not already active: the flag is set to 1,
     * the distance to -1 (so the first fix starts it at 0) and the time to now. A session already
     * active keeps its persisted values. Both branches then connect the fetcher and schedule the
     * alarm.
     */
    public void start() {
        TrackerLog.e(TAG, "start");
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            saveTotalDistanceToSP(context, -1);
            saveLastLocationTimeToSP(context, System.currentTimeMillis());
            TrackerPrefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        connectGPSListener(context);
        setupMeteringAlarm(context);
        TrackerLog.e("TrackerGpsDistanceCalculator start", "=totalDistance=" + totalDistance);

    }

    /**
     * Persists the last accepted fix and time; does nothing while lastGPSLocation is null.
     */
    public void saveState() {
        TrackerLog.e(TAG, "saveState");
        saveData(context, lastGPSLocation, lastGoodLocationTime);
    }

    /**
     * Writes the reset values to preferences and the database (position 0,0, distance -1, tracking
     * 0) and clears the in-memory state, after stopping location updates and the alarm.
     */
    public void stop() {
        TrackerLog.e(TAG, "stop");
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
        TrackerLog.e("stop instance=", "=" + instance);

    }

    public void setupMeteringAlarm(Context context) {
        TrackerLog.e(TAG, "setupMeteringAlarm");
        // FLAG_NO_CREATE only looks up an existing PendingIntent, without creating one, so this
        // tells whether an alarm is already set up.
        boolean alarmUp = (PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE,
                new Intent(context, TrackerMeteringAlarmReceiver.class).setAction(
                        CHECK_LOCATION), PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp) {
            cancelMeteringAlarm(context);
        }


        Intent intent = new Intent(context, TrackerMeteringAlarmReceiver.class);
        intent.setAction(CHECK_LOCATION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device to deliver the broadcast.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + DateUtils.SECOND_IN_MILLIS * 20,
                ALARM_REPEAT_INTERVAL, pendingIntent);
    }

    public void cancelMeteringAlarm(Context context) {
        TrackerLog.e(TAG, "cancelMeteringAlarm");
        Intent intent = new Intent(context, TrackerMeteringAlarmReceiver.class);
        intent.setAction(CHECK_LOCATION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, METERING_PI_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent too makes the FLAG_NO_CREATE lookup in setupMeteringAlarm
        // return null afterwards.
        pendingIntent.cancel();
    }

    /**
     * The fetcher is built at most once per instance, using the refresh interval fixed at
     * construction.
     */
    private void initializeGPSForegroundLocationFetcher(Context context) {
        TrackerLog.e(TAG, "initializeGPSForegroundLocationFetcher");
        if (gpsForegroundLocationFetcher == null) {
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, LOCATION_REFRESH_INTERVAL);
        }
        initializeGpsLocationUpdate();
    }

    private void initializeGpsLocationUpdate() {
        TrackerLog.e(TAG, "initializeFusedLocationUpdate");
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate = new TrackerGPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // The raw fix is saved before any filtering, so it is kept even when the
                    // checks below reject it.
                    TrackerLocationUtils.saveLocation(context, location);

                    try {
                        // Nothing is counted and no listener is called when the device clock is
                        // not set automatically or when the mode is foreground.
                        if (!CommonUtils.isTimeAutomatic(context) || TrackerLocationTracking.getLocationMode(context) == TrackerConstants.LocationMode.FOREGROUND_MODE) {
                            return;
                        }
                        boolean isMock = false;
                        // Fixes must be more accurate than 20 m; a worse fix restarts the fetcher
                        // through reconnectGPSHandler.
                        if (!isMock && location.getAccuracy() < MAX_ACCURACY) {
                            TrackerMeteringAlarmReceiver.cancelNotification(context);
                            if (lastGPSLocation != null) {
                                // Once a previous fix exists, the new one must lie more than 20 m
                                // from it (the accuracy limit is reused as a minimum movement) and
                                // have non-zero coordinates.
                                if (TrackerMapUtils.distance(lastGPSLocation, location) > MAX_ACCURACY && TrackerMeteringUtils.compareDouble(location.getLatitude(), 0.0) != 0 && TrackerMeteringUtils.compareDouble(location.getLongitude(), 0.0) != 0) {
                                    drawLocationChanged(location);
                                }
                            } else {
                                if (TrackerMeteringUtils.compareDouble(location.getLatitude(), 0.0) != 0 && TrackerMeteringUtils.compareDouble(location.getLongitude(), 0.0) != 0) {
                                    drawLocationChanged(location);
                                }
                            }
                        } else {
                            reconnectGPSHandler();
                        }

                        // The listener hears accepted fixes and also those rejected for poor
                        // accuracy or little movement.
                        if (obvalinLocationListener != null) {
                            obvalinLocationListener.onLocationArrive(location);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    reconnectGPSHandler();
                }
            };
        }
    }

    /**
     * Disconnects first so only one fetcher connection is active; any connection error is printed
     * and otherwise swallowed.
     */
    private void connectGPSListener(Context context) {
        TrackerLog.e(TAG, "connectGPSListener");
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectGPSListener() {
        TrackerLog.e(TAG, "disconnectGPSListener");
        try {
            if (gpsForegroundLocationFetcher != null) {
                gpsForegroundLocationFetcher.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void drawLocationChanged(Location location) {
        TrackerLog.e(TAG, "drawLocationChanged");
        try {
            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The reset marker -1 starts a new count: the distance becomes 0, the previous fix is
            // forgotten and the speed clock restarts.
            if (TrackerMeteringUtils.compareDouble(totalDistance, -1) == 0) {
                totalDistance = 0;
                lastGPSLocation = null;
                lastGoodLocationTime = System.currentTimeMillis();
            }

            LatLng lastLatLng;
            if (lastGPSLocation != null) {
                lastLatLng = new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude());
            } else {
                // After a restart or reset, the previous point comes from preferences, which is
                // 0,0 when nothing was saved.
                lastLatLng = getSavedLatLngFromSP(context);
            }

            Double speedMPS = getSpeed(lastLatLng, currentLatLng);

            if (speedMPS <= MAX_SPEED_THRESHOLD) {
                if (TrackerMeteringUtils.compareDouble(lastLatLng.latitude, 0) != 0 && TrackerMeteringUtils.compareDouble(lastLatLng.longitude, 0) != 0) {
                    addLatLngPathToDistance(lastLatLng, currentLatLng, location, speedMPS);
                } else {
                    //No previous position to measure from; still refresh the time of the last good location.
                    lastGoodLocationTime = System.currentTimeMillis();
                    saveData(context, lastGPSLocation, lastGoodLocationTime);
                }
                // The fix becomes the previous point even when its step was not counted, for
                // example a duplicate pair.
                lastGPSLocation = location;
                TrackerLocationUtils.saveGoodLocation(context, lastGPSLocation);
            } else {
                // Faster than 28 m/s: the fix is dropped, the previous point is kept and the
                // fetcher is restarted.
                reconnectGPSHandler();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, and the reconnection runs 3 s after the
     * disconnect.
     */
    public void reconnectGPSHandler() {
        TrackerLog.e(TAG, "reconnectGPSHandler");
        disconnectGPSListener(); //checks instances of objects for its existence required
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGPSListener(context);
            }
        }, 3000);
    }

    /**
     * A step of 150 m is counted at once, stored with both flags at 0 and uploaded. A step of 250
     * m is stored with both flags at 1 and counted only when its directions request finishes. The
     * row's accuracy and altitude come from lastGPSLocation, which here is still the previous fix
     * (-1 when absent).
     */
    private synchronized void addLatLngPathToDistance(final LatLng lastLatLng, final LatLng currentLatLng, final Location currentLocation, double speedMPS) {
        TrackerLog.e(TAG, "addLatLngPathToDistance");
        try {
            double displacement = TrackerMapUtils.distance(lastLatLng, currentLatLng);

            boolean isMock = TrackerLocationUtils.isMockLocation(context, currentLocation);
            boolean isInternet = TrackerMeteringUtils.isDeviceOnline(context);
            boolean isGpsEnabled = TrackerLocationUtils.isGPSEnabled(context);
            int batteryLevel = TrackerMeteringUtils.getBatteryLevel(context);

            if (TrackerMeteringUtils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                boolean validDistance = updateTotalDistance(lastLatLng, currentLatLng, displacement, currentLocation);
                TrackerLog.e("checkvalid distance", validDistance + "");
                if (validDistance) {
                    TrackerDatabaseMM.getInstance(context).insertCurrentPathItem(-1, lastLatLng.latitude, lastLatLng.longitude,
                            currentLatLng.latitude, currentLatLng.longitude, displacement, 0,
                            0, System.currentTimeMillis(), isMock ? 1 : 0,
                            lastGPSLocation != null && lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1, isGpsEnabled ? 1 : 0,
                            speedMPS, lastGPSLocation != null && lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1,
                            isInternet ? 1 : 0, batteryLevel);
                    retrievePaths(context, false);

                }
            } else {
                long rowId = TrackerDatabaseMM.getInstance(context).insertCurrentPathItem(-1, lastLatLng.latitude, lastLatLng.longitude,
                        currentLatLng.latitude, currentLatLng.longitude, displacement, 1,
                        1, System.currentTimeMillis(), isMock ? 1 : 0,
                        lastGPSLocation != null && lastGPSLocation.hasAccuracy() ? lastGPSLocation.getAccuracy() : -1, isGpsEnabled ? 1 : 0,
                        speedMPS, lastGPSLocation != null && lastGPSLocation.hasAltitude() ? lastGPSLocation.getAltitude() : -1,
                        isInternet ? 1 : 0, batteryLevel);
                callGoogleDirectionsAPI(lastLatLng, currentLatLng, displacement, currentLocation, rowId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a step only when 0 < delta < 20001 m, the pair is new and the running total is under
     * 200001 m. For example, a total of 199990 plus 50 is accepted to give 200040, and every later
     * step is then refused. An accepted step refreshes the time and persists the state.
     */
    private synchronized boolean updateTotalDistance(LatLng lastLatLng, LatLng currentLatLng, double deltaDistance, Location currentLocation) {
        TrackerLog.e(TAG, "updateTotalDistance");
        boolean validDistance = false;
        if (deltaDistance > 0 && deltaDistance < 20001.0) {
            TrackerLatLngPair latLngPair = new TrackerLatLngPair(lastLatLng, currentLatLng, deltaDistance);
            if (deltaLatLngPairs == null) {
                deltaLatLngPairs = new ArrayList<TrackerLatLngPair>();
            }
            if (!deltaLatLngPairs.contains(latLngPair) && totalDistance < 200001.0) {
                totalDistance = totalDistance + deltaDistance;
                deltaLatLngPairs.add(latLngPair);
                validDistance = true;
                lastGoodLocationTime = System.currentTimeMillis();
                saveData(context, lastGPSLocation, lastGoodLocationTime);
            }

        }
        return validDistance;
    }

    private synchronized void callGoogleDirectionsAPI(LatLng lastLatLng, LatLng currentLatLng, double displacement, Location currentLocation, long rowId) {
        TrackerLog.e(TAG, "callGoogleDirectionsAPI");
        if (directionsAsyncTasks == null) {
            directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        }
        DirectionsAsyncTask directionsAsyncTask = new DirectionsAsyncTask(lastLatLng, currentLatLng, displacement, currentLocation, rowId);
        // Skips the request while a pending task shares this step's source or destination.
        if (!directionsAsyncTasks.contains(directionsAsyncTask)) {
            directionsAsyncTasks.add(directionsAsyncTask);
            directionsAsyncTask.execute();
        }
    }

    /**
     * With status OK, the distance of the first leg of the first route is used; any other status
     * leaves Double.MAX_VALUE, which always exceeds the limit. For example, a 300 m straight step
     * with a 420 m route counts 420, since 420 ≤ 450. A 500 m route throws into the catch below,
     * which counts 300. If the route length is refused by updateTotalDistance, nothing else
     * happens here.
     */
    private synchronized void updateGAPIDistance(final String result, final double displacementToCompare, final LatLng source, final LatLng destination, final Location currentLocation, long rowId) {
        TrackerLog.e(TAG, "updateGAPIDistance");
        try {
            JSONObject jsonObject;
            double distanceOfPath = Double.MAX_VALUE;
            jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if ("OK".equalsIgnoreCase(status)) {
                JSONArray routesArray = jsonObject.getJSONArray("routes");
                JSONObject leg0 = routesArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0);
                distanceOfPath = leg0.getJSONObject("distance").getDouble("value");
            }
            TrackerLog.e(TAG, "distanceOfPath:" + distanceOfPath);
            TrackerLog.e(TAG, "displacementToCompare:" + displacementToCompare);
            TrackerLog.e(TAG, "comaprisoin:" + TrackerMeteringUtils.compareDouble(distanceOfPath, 1.5 * displacementToCompare));
            if (TrackerMeteringUtils.compareDouble(distanceOfPath, 1.5 * displacementToCompare) > 0) {
                throw new Exception();
            }
            boolean validDistance = updateTotalDistance(source, destination, distanceOfPath, currentLocation);
            if (validDistance) {

                JSONArray routeArray = jsonObject.getJSONArray("routes");
                JSONObject routes = routeArray.getJSONObject(0);
                JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
                String encodedString = overviewPolylines.getString("points");
                List<LatLng> list = TrackerMapUtils.decodeDirectionsPolyline(encodedString);
                PolylineOptions polylineOptions = new PolylineOptions();
                // n decoded points give n−1 segment rows, each linked to rowId and stored with
                // fixed readings rather than measured ones.
                for (int z = 0; z < list.size() - 1; z++) {
                    LatLng src = list.get(z);
                    LatLng dest = list.get(z + 1);
                    polylineOptions.add(new LatLng[]{new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude)});
                    boolean isMock = false;
                    boolean isInternet = TrackerMeteringUtils.isDeviceOnline(context);
                    boolean isGpsEnabled = TrackerLocationUtils.isGPSEnabled(context);
                    int batteryLevel = TrackerMeteringUtils.getBatteryLevel(context);
                    TrackerDatabaseMM.getInstance(context).insertCurrentPathItem(rowId, src.latitude, src.longitude, dest.latitude,
                            dest.longitude, TrackerMapUtils.distance(src, dest), 0,
                            0, System.currentTimeMillis(), isMock ? 1 : 0, 10,
                            isGpsEnabled ? 1 : 0, 14, 10, isInternet ? 1 : 0, batteryLevel);
                }

                // The parent row's section is marked complete before the new rows are uploaded.
                TrackerDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(rowId, 0);
                retrievePaths(context, false);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any parse failure or rejected route ends here: the straight-line length is counted
            // instead, and the row gets both flags cleared so it is uploaded itself.
            final boolean validDistance = updateTotalDistance(source, destination, displacementToCompare, currentLocation);
            if (validDistance) {
                TrackerDatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(rowId, 0,
                        0);
                retrievePaths(context, false);
            }
        }
    }


    /**
     * Does nothing without a location. Otherwise the larger total wins: with 800 m in memory and
     * 950 m stored, memory becomes 950; with 1000 m in memory, 1000 is written to both stores.
     */
    public void saveData(Context context, Location lastLocation, long lastLocationTime) {
        TrackerLog.e(TAG, "saveData");
        if (lastLocation != null) {
            saveLatLngToSP(context, lastLocation.getLatitude(), lastLocation.getLongitude());
            double savedTotalDist = getTotalDistanceFromSP(context);
            if (totalDistance < savedTotalDist) {
                totalDistance = savedTotalDist;
            } else {
                saveTotalDistanceToSP(context, totalDistance);
            }
            saveLastLocationTimeToSP(context, lastLocationTime);
        }
    }

}
