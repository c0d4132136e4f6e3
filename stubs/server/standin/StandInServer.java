/*
 * A stand-in for the tracking, map-directions and Google directions servers, for the example.
 * It does the work from its input: sessions are issued here, positions come from the data file
 * (jobs.json), from start_sharing and from what sharing agents publish over MQTT (relayed to the
 * watch sessions of that agent), and routes are straight lines through the given points
 * (haversine distance, a fixed driving speed, Google's encoded polyline format).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    static final int DEFAULT_PORT = 443;
    static final String DEFAULT_KEYSTORE = "target/tls/server.p12";
    static final String DEFAULT_PASSWORD = "changeit";
    static final String DEFAULT_JOBS = "stubs/server/jobs.json";
    static final String DEFAULT_MQTT_URI = "tcp://127.0.0.1:1883";

    /** Fixed driving speed used for every ETA and duration: 10 m/s (36 km/h). */
    static final double DRIVING_SPEED_MPS = 10.0;

    private static final String USAGE =
            "usage: java standin.StandInServer [port [keystore.p12 [password [jobs.json [mqttUri]]]]]\n"
            + "  defaults: " + DEFAULT_PORT + " " + DEFAULT_KEYSTORE + " " + DEFAULT_PASSWORD + " "
            + DEFAULT_JOBS + " " + DEFAULT_MQTT_URI;

    private static final String[] JOB_STRING_FIELDS = {
        "job_latitude", "job_longitude", "job_pickup_latitude", "job_pickup_longitude",
        "job_address", "job_pickup_address"
    };

    /** An agent from the data file with its last known position. */
    static final class Fleet {
        final int id;
        final String name;
        final String uniqueUserId;
        private double lat;
        private double lng;

        Fleet(int id, String name, String uniqueUserId, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.uniqueUserId = uniqueUserId;
            this.lat = lat;
            this.lng = lng;
        }

        synchronized double[] position() {
            return new double[] {lat, lng};
        }

        synchronized void moveTo(double newLat, double newLng) {
            lat = newLat;
            lng = newLng;
        }
    }

    /** One start_sharing session. */
    static final class Sharing {
        final String sessionId;
        final String uniqueUserId;
        final String topic;

        Sharing(String sessionId, String uniqueUserId, String topic) {
            this.sessionId = sessionId;
            this.uniqueUserId = uniqueUserId;
            this.topic = topic;
        }
    }

    private final Map<Integer, Fleet> fleets = new ConcurrentHashMap<>();
    private final Map<Integer, List<JsonObject>> jobsById = new ConcurrentHashMap<>();
    /** start_sharing session id -> session. */
    private final Map<String, Sharing> sharingSessions = new ConcurrentHashMap<>();
    /** unique_user_id -> last position given by that user. */
    private final Map<String, double[]> userPositions = new ConcurrentHashMap<>();
    /** watch session id (also its MQTT topic) -> ids of the agents it watches. */
    private final Map<String, Set<Integer>> watchSessions = new ConcurrentHashMap<>();

    private final HttpsServer http;
    private final ExecutorService httpExecutor;
    private final ExecutorService relayExecutor;
    private final ScheduledExecutorService mqttConnector;
    private final MqttClient mqtt;
    private final MqttConnectOptions mqttOptions;
    private volatile boolean stopped;

    private StandInServer(int port, File keystore, String password, File jobsJson, String mqttUri)
            throws Exception {
        loadData(jobsJson);

        relayExecutor = Executors.newSingleThreadExecutor(threads("standin-relay"));
        mqttConnector = Executors.newSingleThreadScheduledExecutor(threads("standin-mqtt"));
        mqtt = new MqttClient(mqttUri, "standin-" + UUID.randomUUID().toString().substring(0, 8),
                new MemoryPersistence());
        mqttOptions = new MqttConnectOptions();
        mqttOptions.setCleanSession(true);
        mqttOptions.setAutomaticReconnect(true);
        mqttOptions.setConnectionTimeout(5);
        mqttOptions.setKeepAliveInterval(30);
        mqtt.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    mqttConnector.execute(StandInServer.this::subscribe);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (!stopped) {
                    System.err.println("standin: MQTT connection lost: " + cause);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onMessage(topic, message.getPayload());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });

        httpExecutor = Executors.newFixedThreadPool(4, threads("standin-http"));
        try {
            http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
            http.setExecutor(httpExecutor);
            http.createContext("/", this::handle);
            http.start();
        } catch (Exception e) {
            httpExecutor.shutdownNow();
            relayExecutor.shutdownNow();
            mqttConnector.shutdownNow();
            throw e;
        }

        // Connect once now, so relaying works as soon as start() returns; keep retrying otherwise.
        if (!connectAndSubscribe()) {
            System.err.println("standin: MQTT broker " + mqttUri + " not reachable yet; retrying");
            mqttConnector.schedule(this::retryConnect, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Starts the server on 127.0.0.1:{@code port}. Null arguments take the defaults
     * ({@value #DEFAULT_KEYSTORE}, {@value #DEFAULT_PASSWORD}, {@value #DEFAULT_JOBS},
     * {@value #DEFAULT_MQTT_URI}).
     */
    public static StandInServer start(int port, File keystoreP12, String password, File jobsJson,
            String mqttUri) {
        try {
            return new StandInServer(port,
                    keystoreP12 != null ? keystoreP12 : new File(DEFAULT_KEYSTORE),
                    password != null ? password : DEFAULT_PASSWORD,
                    jobsJson != null ? jobsJson : new File(DEFAULT_JOBS),
                    mqttUri != null ? mqttUri : DEFAULT_MQTT_URI);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /** Stops the HTTPS server and the MQTT relay. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        mqttConnector.shutdownNow();
        http.stop(0);
        httpExecutor.shutdownNow();
        relayExecutor.shutdownNow();
        try {
            if (mqtt.isConnected()) {
                mqtt.disconnect(0);
            }
        } catch (MqttException e) {
            try {
                mqtt.disconnectForcibly(0, 500);
            } catch (MqttException ignored) {
                // closing anyway
            }
        }
        try {
            mqtt.close(true);
        } catch (MqttException e) {
            // nothing left to do
        }
    }

    public static void main(String[] args) {
        if (args.length > 5 || (args.length > 0 && (args[0].equals("-h") || args[0].equals("--help")))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("bad port: " + args[0] + "\n" + USAGE);
                System.exit(2);
            }
        }
        File keystore = new File(args.length > 1 ? args[1] : DEFAULT_KEYSTORE);
        String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        File jobs = new File(args.length > 3 ? args[3] : DEFAULT_JOBS);
        String mqttUri = args.length > 4 ? args[4] : DEFAULT_MQTT_URI;
        final StandInServer server;
        try {
            server = start(port, keystore, password, jobs, mqttUri);
        } catch (RuntimeException e) {
            System.err.println("standin: could not start: " + e.getMessage());
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "standin-shutdown"));
    }

    // ---------------------------------------------------------------- setup

    private static ThreadFactory threads(final String name) {
        final AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    private static SSLContext sslContext(File keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void loadData(File jobsJson) throws IOException {
        JsonObject root;
        try (Reader r = new InputStreamReader(new FileInputStream(jobsJson), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("bad data file " + jobsJson + ": " + e.getMessage(), e);
        }
        JsonArray fleetArray = root.has("fleets") ? root.getAsJsonArray("fleets") : new JsonArray();
        for (JsonElement e : fleetArray) {
            JsonObject f = e.getAsJsonObject();
            int id = intOf(f, "fleet_id");
            fleets.put(id, new Fleet(id, strOf(f, "fleet_name"), strOf(f, "unique_user_id"),
                    parseCoord(strOf(f, "latitude"), 0), parseCoord(strOf(f, "longitude"), 0)));
        }
        JsonArray jobArray = root.has("jobs") ? root.getAsJsonArray("jobs") : new JsonArray();
        for (JsonElement e : jobArray) {
            JsonObject j = e.getAsJsonObject();
            jobsById.computeIfAbsent(intOf(j, "job_id"), k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(j);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            if (path == null) {
                path = "/";
            }
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String last = path.substring(path.lastIndexOf('/') + 1);

            JsonObject reply = null;
            if (path.equals("/maps/api/directions/json") || path.endsWith("/maps/api/directions/json")) {
                if (method.equals("GET")) {
                    reply = googleDirections(parseQuery(ex.getRequestURI().getRawQuery()));
                }
            } else if (method.equals("POST")) {
                String text = new String(body, StandardCharsets.UTF_8);
                switch (last) {
                    case "start_sharing":
                        reply = startSharing(params(ex, text));
                        break;
                    case "stop_sharing":
                        reply = stopSharing(params(ex, text));
                        break;
                    case "sdk_track_agent":
                        reply = trackAgent(params(ex, text));
                        break;
                    case "create_sdk_tracking_session":
                        reply = createTrackingSession(params(ex, text));
                        break;
                    case "directions":
                        reply = directions(text, ex);
                        break;
                    default:
                        break;
                }
            }
            if (reply == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Exception e) {
            System.err.println("standin: error handling " + ex.getRequestMethod() + " "
                    + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject startSharing(Map<String, String> p) {
        String apiKey = p.get("api_key");
        String userId = p.get("unique_user_id");
        if (isEmpty(apiKey) || isEmpty(userId)) {
            return status(400, "api_key and unique_user_id are required");
        }
        String sessionId = newSessionId();
        sharingSessions.put(sessionId, new Sharing(sessionId, userId, apiKey + userId));
        double lat = parseCoord(p.get("lat"), Double.NaN);
        double lng = parseCoord(p.get("lng"), Double.NaN);
        if (isLatLng(lat, lng)) {
            userPositions.put(userId, new double[] {lat, lng});
            for (Fleet f : fleetsOfUser(userId)) {
                f.moveTo(lat, lng);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sessionId);
        JsonObject reply = status(200, "Sharing started");
        reply.add("data", data);
        return reply;
    }

    private JsonObject stopSharing(Map<String, String> p) {
        String sessionId = p.get("session_id");
        String userId = p.get("unique_user_id");
        Sharing s = isEmpty(sessionId) ? null : sharingSessions.get(sessionId);
        if (s == null || (!isEmpty(userId) && !userId.equals(s.uniqueUserId))) {
            return status(404, "Sharing session not found");
        }
        sharingSessions.remove(sessionId);
        return status(200, "Sharing stopped");
    }

    private JsonObject trackAgent(Map<String, String> p) {
        String fleetId = p.get("fleet_id");
        if (isEmpty(fleetId)) {
            return status(400, "fleet_id is required");
        }
        Fleet f = fleets.get(parseId(fleetId));
        if (f == null) {
            return status(404, "Agent not found");
        }
        String sessionId = newSessionId();
        watchSessions.put(sessionId, Collections.singleton(f.id));
        double[] pos = f.position();
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sessionId);
        data.addProperty("latitude", coordText(pos[0]));
        data.addProperty("longitude", coordText(pos[1]));
        JsonObject reply = status(200, "Tracking session created");
        reply.add("data", data);
        return reply;
    }

    private JsonObject createTrackingSession(Map<String, String> p) {
        String jobId = p.get("job_id");
        if (isEmpty(jobId)) {
            return status(400, "job_id is required");
        }
        List<JsonObject> found = jobsById.get(parseId(jobId));
        if (found == null || found.isEmpty()) {
            return status(404, "Job not found");
        }
        JsonArray jobs = new JsonArray();
        Set<Integer> watched = new LinkedHashSet<>();
        synchronized (found) {
            for (JsonObject src : found) {
                jobs.add(jobJson(src));
                watched.add(intOf(src, "fleet_id"));
            }
        }
        String sessionId = newSessionId();
        watchSessions.put(sessionId, Collections.unmodifiableSet(watched));
        JsonObject jobsData = new JsonObject();
        jobsData.add("jobs", jobs);
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sessionId);
        data.add("jobs_data", jobsData);
        JsonObject reply = status(200, "Tracking session created");
        reply.add("data", data);
        return reply;
    }

    private JsonObject jobJson(JsonObject src) {
        JsonObject j = new JsonObject();
        j.addProperty("job_id", intOf(src, "job_id"));
        j.addProperty("job_type", intOf(src, "job_type"));
        for (String field : JOB_STRING_FIELDS) {
            j.addProperty(field, strOf(src, field));
        }
        j.addProperty("job_status", intOf(src, "job_status"));
        int fleetId = intOf(src, "fleet_id");
        j.addProperty("fleet_id", fleetId);
        Fleet f = fleets.get(fleetId);
        if (f != null) {
            double[] pos = f.position();
            j.addProperty("fleet_name", f.name);
            j.addProperty("fleet_latitude", coordText(pos[0]));
            j.addProperty("fleet_longitude", coordText(pos[1]));
        } else {
            j.addProperty("fleet_name", strOf(src, "fleet_name"));
            j.addProperty("fleet_latitude", "");
            j.addProperty("fleet_longitude", "");
        }
        return j;
    }

    /** The map server's directions: a straight-line path through the given points. */
    private JsonObject directions(String text, HttpExchange ex) {
        JsonElement pointsEl = null;
        JsonElement root = null;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException notJson) {
            // a form body, read below
        }
        if (root != null && root.isJsonObject()) {
            pointsEl = root.getAsJsonObject().get("points");
        } else {
            String form = params(ex, text).get("points");
            pointsEl = form == null ? null : new JsonPrimitive(form);
        }
        List<double[]> points = parsePoints(pointsEl);
        if (points == null || points.size() < 2) {
            return status(400, "points must be a JSON array of at least two {lat, lng} points");
        }
        double metres = 0;
        for (int i = 1; i < points.size(); i++) {
            metres += haversine(points.get(i - 1), points.get(i));
        }
        long minutes = (long) Math.ceil(metres / DRIVING_SPEED_MPS / 60.0);
        JsonObject path = new JsonObject();
        path.addProperty("points", encodePolyline(points));
        path.addProperty("eta_text", minutes == 1 ? "1 min" : minutes + " mins");
        JsonArray paths = new JsonArray();
        paths.add(path);
        JsonObject data = new JsonObject();
        data.add("paths", paths);
        JsonObject reply = status(200, "OK");
        reply.add("data", data);
        return reply;
    }

    private static List<double[]> parsePoints(JsonElement el) {
        try {
            if (el == null || el.isJsonNull()) {
                return null;
            }
            if (el.isJsonPrimitive()) {
                el = JsonParser.parseString(el.getAsString());
            }
            if (!el.isJsonArray()) {
                return null;
            }
            List<double[]> out = new ArrayList<>();
            for (JsonElement e : el.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                double lat = parseCoord(strOf(o, "lat"), Double.NaN);
                double lng = parseCoord(strOf(o, "lng"), Double.NaN);
                if (!isLatLng(lat, lng)) {
                    return null;
                }
                out.add(new double[] {lat, lng});
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Google's directions JSON shape, straight legs origin -> waypoints -> destination. */
    private static JsonObject googleDirections(Map<String, String> q) {
        List<double[]> points = new ArrayList<>();
        double[] origin = parseLatLng(q.get("origin"));
        double[] destination = parseLatLng(q.get("destination"));
        if (origin == null || destination == null) {
            return invalidRequest();
        }
        points.add(origin);
        String waypoints = q.get("waypoints");
        if (!isEmpty(waypoints)) {
            for (String w : waypoints.split("\\|")) {
                w = w.trim();
                if (w.isEmpty() || w.startsWith("optimize:")) {
                    continue;
                }
                if (w.startsWith("via:")) {
                    w = w.substring(4);
                }
                double[] wp = parseLatLng(w);
                if (wp == null) {
                    return invalidRequest();
                }
                points.add(wp);
            }
        }
        points.add(destination);

        JsonArray legs = new JsonArray();
        for (int i = 1; i < points.size(); i++) {
            double metres = haversine(points.get(i - 1), points.get(i));
            long dist = Math.round(metres);
            long secs = Math.round(metres / DRIVING_SPEED_MPS);
            JsonObject distance = new JsonObject();
            distance.addProperty("value", dist);
            distance.addProperty("text", distanceText(dist));
            JsonObject duration = new JsonObject();
            duration.addProperty("value", secs);
            duration.addProperty("text", durationText(secs));
            JsonObject leg = new JsonObject();
            leg.add("distance", distance);
            leg.add("duration", duration);
            leg.add("start_location", latLngJson(points.get(i - 1)));
            leg.add("end_location", latLngJson(points.get(i)));
            legs.add(leg);
        }
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encodePolyline(points));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        reply.add("routes", routes);
        return reply;
    }

    private static JsonObject invalidRequest() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "INVALID_REQUEST");
        reply.add("routes", new JsonArray());
        return reply;
    }

    private static JsonObject latLngJson(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static String distanceText(long metres) {
        if (metres < 1000) {
            return metres + " m";
        }
        return String.format(Locale.ROOT, "%.1f km", metres / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long hours = minutes / 60;
        minutes %= 60;
        String m = minutes == 1 ? "1 min" : minutes + " mins";
        if (hours == 0) {
            return m;
        }
        String h = hours == 1 ? "1 hour" : hours + " hours";
        return minutes == 0 ? h : h + " " + m;
    }

    // ---------------------------------------------------------------- MQTT relay

    private boolean connectAndSubscribe() {
        try {
            mqtt.connect(mqttOptions);
        } catch (MqttException e) {
            return false;
        }
        subscribe();
        return true;
    }

    private void retryConnect() {
        if (stopped) {
            return;
        }
        if (!connectAndSubscribe() && !stopped) {
            mqttConnector.schedule(this::retryConnect, 5, TimeUnit.SECONDS);
        }
    }

    private void subscribe() {
        try {
            mqtt.subscribe("#", 1);
        } catch (MqttException e) {
            if (!stopped) {
                System.err.println("standin: MQTT subscribe failed: " + e);
            }
        }
    }

    private void onMessage(String topic, byte[] payload) {
        String userId = null;
        for (Sharing s : sharingSessions.values()) {
            if (s.topic.equals(topic)) {
                userId = s.uniqueUserId;
                break;
            }
        }
        if (userId == null) {
            return; // not a sharing user's topic (e.g. our own relayed messages)
        }
        final String user = userId;
        try {
            relayExecutor.execute(() -> relay(user, payload));
        } catch (RuntimeException rejected) {
            // stopping
        }
    }

    private void relay(String userId, byte[] payload) {
        List<JsonObject> points;
        try {
            points = parseSharedPoints(new String(payload, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            System.err.println("standin: unreadable location payload from " + userId + ": " + e.getMessage());
            return;
        }
        if (points.isEmpty()) {
            return;
        }
        JsonObject lastPoint = points.get(points.size() - 1);
        double lastLat = lastPoint.get("lat").getAsDouble();
        double lastLng = lastPoint.get("lng").getAsDouble();
        userPositions.put(userId, new double[] {lastLat, lastLng});

        for (Fleet f : fleetsOfUser(userId)) {
            JsonArray location = new JsonArray();
            synchronized (f) {
                double[] prev = f.position();
                for (JsonObject p : points) {
                    double[] cur = {p.get("lat").getAsDouble(), p.get("lng").getAsDouble()};
                    JsonObject out = new JsonObject();
                    out.addProperty("lat", cur[0]);
                    out.addProperty("lng", cur[1]);
                    if (p.has("tm_stmp")) {
                        out.add("tm_stmp", p.get("tm_stmp"));
                    }
                    if (prev != null && haversine(prev, cur) > 0.01) {
                        out.addProperty("bearing", Math.round(bearing(prev, cur) * 100) / 100.0);
                    }
                    location.add(out);
                    prev = cur;
                }
                f.moveTo(lastLat, lastLng);
            }
            JsonObject item = new JsonObject();
            item.add("location", location);
            JsonArray message = new JsonArray();
            message.add(item);
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
            for (Map.Entry<String, Set<Integer>> w : watchSessions.entrySet()) {
                if (w.getValue().contains(f.id)) {
                    publish(w.getKey(), bytes);
                }
            }
        }
    }

    private void publish(String topic, byte[] bytes) {
        try {
            MqttMessage m = new MqttMessage(bytes);
            m.setQos(1);
            mqtt.publish(topic, m);
        } catch (MqttException e) {
            if (!stopped) {
                System.err.println("standin: MQTT publish to " + topic + " failed: " + e);
            }
        }
    }

    /**
     * Reads an agent's publication: an array (or a single object) of items whose {@code location}
     * is a JSON array, usually encoded as a string. Returns points with numeric lat/lng, in order.
     */
    static List<JsonObject> parseSharedPoints(String payload) {
        JsonElement root = JsonParser.parseString(payload);
        JsonArray items;
        if (root.isJsonArray()) {
            items = root.getAsJsonArray();
        } else {
            items = new JsonArray();
            items.add(root);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement item : items) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonElement loc = item.getAsJsonObject().get("location");
            if (loc == null || loc.isJsonNull()) {
                continue;
            }
            if (loc.isJsonPrimitive()) {
                loc = JsonParser.parseString(loc.getAsString());
            }
            JsonArray arr;
            if (loc.isJsonArray()) {
                arr = loc.getAsJsonArray();
            } else {
                arr = new JsonArray();
                arr.add(loc);
            }
            for (JsonElement e : arr) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject o = e.getAsJsonObject();
                double lat = parseCoord(strOf(o, "lat"), Double.NaN);
                double lng = parseCoord(strOf(o, "lng"), Double.NaN);
                if (!isLatLng(lat, lng)) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.addProperty("lat", lat);
                p.addProperty("lng", lng);
                if (o.has("tm_stmp") && !o.get("tm_stmp").isJsonNull()) {
                    p.add("tm_stmp", o.get("tm_stmp"));
                }
                out.add(p);
            }
        }
        return out;
    }

    private List<Fleet> fleetsOfUser(String uniqueUserId) {
        List<Fleet> out = new ArrayList<>();
        for (Fleet f : fleets.values()) {
            if (uniqueUserId.equals(f.uniqueUserId)) {
                out.add(f);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- geometry

    static double haversine(double[] a, double[] b) {
        final double r = 6371000.0;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0]))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** Initial great-circle bearing from a to b, degrees in [0, 360). */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        double deg = Math.toDegrees(Math.atan2(y, x));
        return (deg + 360.0) % 360.0;
    }

    /** Google's encoded polyline algorithm format (1e5 precision). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static String newSessionId() {
        return UUID.randomUUID().toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isLatLng(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isNaN(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    private static double parseCoord(String s, double fallback) {
        if (isEmpty(s)) {
            return fallback;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isInfinite(d) ? fallback : d;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double[] parseLatLng(String s) {
        if (isEmpty(s)) {
            return null;
        }
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        double lat = parseCoord(parts[0], Double.NaN);
        double lng = parseCoord(parts[1], Double.NaN);
        return isLatLng(lat, lng) ? new double[] {lat, lng} : null;
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static String coordText(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }

    private static String strOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return 0;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException notInt) {
            return parseId(e.getAsString());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Query parameters merged with the body's fields (form, or a JSON object); the body wins. */
    private static Map<String, String> params(HttpExchange ex, String body) {
        Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            try {
                JsonObject o = JsonParser.parseString(trimmed).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (!e.getValue().isJsonNull()) {
                        p.put(e.getKey(), e.getValue().isJsonPrimitive()
                                ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
                return p;
            } catch (RuntimeException notJson) {
                // fall through to form decoding
            }
        }
        p.putAll(parseQuery(trimmed));
        return p;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.put(key, value);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
