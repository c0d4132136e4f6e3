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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Loads agents and jobs from the data file into in-memory maps at construction, then listens on
 * MQTT and HTTPS; nothing is persisted. A start_sharing call records a sharing session whose topic
 * is the api_key followed by the user id, and moves that user's agents to the given point. The two
 * tracking endpoints each open a watch session for one agent. Every broker message is handed to a
 * single relay thread, so relays run one at a time. A message on a sharing topic is forwarded to
 * each watch session of that user's agents and advances their positions, so a watch session gets
 * only messages relayed after it exists.
 */
public final class StandInServer {

    static final String KEYSTORE = "target/tls/server.p12";
    static final String PASSWORD = "changeit";
    static final String JOBS = "stubs/server/jobs.json";
    static final String MQTT_URI = "ssl://127.0.0.1:8883";

    /** Fixed driving speed used for every ETA and duration: 10 m/s (36 km/h). */
    static final double DRIVING_SPEED_MPS = 10.0;

    /** An endpoint: the JSON answer to a request's form body, JSON body or query. */
    private interface Endpoint {
        JsonObject answer(String request) throws IOException;
    }

    /** fleet_id -> agent from the data file. */
    private final Map<String, JsonObject> fleets = new HashMap<>();
    /** fleet_id -> the agent's last known position. */
    private final Map<String, double[]> positions = new ConcurrentHashMap<>();
    /** job_id -> job from the data file. */
    private final Map<String, JsonObject> jobs = new HashMap<>();
    /** start_sharing session id -> {unique_user_id, the MQTT topic the agent publishes on}. */
    private final Map<String, String[]> sharingSessions = new ConcurrentHashMap<>();
    /** watch session id (also its MQTT topic) -> fleet_id of the agent it watches. */
    private final Map<String, String> watchSessions = new ConcurrentHashMap<>();

    private final ExecutorService relayThread = Executors.newSingleThreadExecutor();
    private final MqttClient mqtt;
    private final HttpsServer http;

    private StandInServer(int port) throws Exception {
        JsonObject data = JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(JOBS)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("fleets")) {
            JsonObject f = e.getAsJsonObject();
            fleets.put(f.get("fleet_id").getAsString(), f);
            positions.put(f.get("fleet_id").getAsString(),
                    new double[] {f.get("latitude").getAsDouble(), f.get("longitude").getAsDouble()});
        }
        for (JsonElement e : data.getAsJsonArray("jobs")) {
            jobs.put(e.getAsJsonObject().get("job_id").getAsString(), e.getAsJsonObject());
        }

        mqtt = new MqttClient(MQTT_URI, "standin-" + UUID.randomUUID().toString().substring(0, 8),
                new MemoryPersistence());
        mqtt.connect();
        mqtt.subscribe("#", 1, (topic, message) -> relayThread.submit(() -> {
            relay(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            return null;
        }));

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        serve("/start_sharing", form -> startSharing(fields(form)));
        serve("/stop_sharing", form -> stopSharing(fields(form)));
        serve("/sdk_track_agent", form -> trackAgent(fields(form)));
        serve("/create_sdk_tracking_session", form -> createTrackingSession(fields(form)));
        serve("/directions", StandInServer::directions);
        serve("/maps/api/directions/json", query -> googleDirections(fields(query)));
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1:{@code port} with the key store that android-res.sh makes
     * ({@value #KEYSTORE}), the data file {@value #JOBS} and the broker at {@value #MQTT_URI}.
     */
    public static StandInServer start(int port) throws Exception {
        return new StandInServer(port);
    }

    /** Stops the HTTPS server and the MQTT relay. */
    public void stop() throws MqttException {
        mqtt.disconnect(0);
        mqtt.close();
        relayThread.shutdownNow();
        http.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers requests to {@code path}: the endpoint reads the query if there is one, else the body. */
    private void serve(String path, Endpoint endpoint) {
        http.createContext(path, ex -> {
            String request = ex.getRequestURI().getRawQuery();
            if (request == null) {
                request = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                        .lines().collect(Collectors.joining("\n"));
            }
            byte[] out = endpoint.answer(request).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
    }

    private JsonObject startSharing(Map<String, String> p) {
        String userId = p.get("unique_user_id");
        if (isEmpty(p.get("api_key")) || isEmpty(userId)) {
            return status(400, "api_key and unique_user_id are required");
        }
        String sessionId = UUID.randomUUID().toString();
        sharingSessions.put(sessionId, new String[] {userId, p.get("api_key") + userId});
        double[] at = {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))};
        for (String fleetId : fleetsOfUser(userId)) {
            positions.put(fleetId, at);
        }
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sessionId);
        JsonObject reply = status(200, "Sharing started");
        reply.add("data", data);
        return reply;
    }

    private JsonObject stopSharing(Map<String, String> p) {
        String[] sharing = sharingSessions.get(p.get("session_id"));
        if (sharing == null || !sharing[0].equals(p.get("unique_user_id"))) {
            return status(404, "Sharing session not found");
        }
        sharingSessions.remove(p.get("session_id"));
        return status(200, "Sharing stopped");
    }

    private JsonObject trackAgent(Map<String, String> p) {
        String fleetId = p.get("fleet_id");
        if (isEmpty(fleetId)) {
            return status(400, "fleet_id is required");
        }
        if (!fleets.containsKey(fleetId)) {
            return status(404, "Agent not found");
        }
        String sessionId = UUID.randomUUID().toString();
        watchSessions.put(sessionId, fleetId);
        double[] pos = positions.get(fleetId);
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
        if (!jobs.containsKey(jobId)) {
            return status(404, "Job not found");
        }
        JsonObject job = jobs.get(jobId).deepCopy();
        String fleetId = job.get("fleet_id").getAsString();
        double[] pos = positions.get(fleetId);
        job.add("fleet_name", fleets.get(fleetId).get("fleet_name"));
        job.addProperty("fleet_latitude", coordText(pos[0]));
        job.addProperty("fleet_longitude", coordText(pos[1]));
        String sessionId = UUID.randomUUID().toString();
        watchSessions.put(sessionId, fleetId);
        JsonArray list = new JsonArray();
        list.add(job);
        JsonObject jobsData = new JsonObject();
        jobsData.add("jobs", list);
        JsonObject data = new JsonObject();
        data.addProperty("session_id", sessionId);
        data.add("jobs_data", jobsData);
        JsonObject reply = status(200, "Tracking session created");
        reply.add("data", data);
        return reply;
    }

    /** The map server's directions: a straight-line path through the given points. */
    private static JsonObject directions(String body) {
        String pointsText = JsonParser.parseString(body).getAsJsonObject().get("points").getAsString();
        List<double[]> points = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(pointsText).getAsJsonArray()) {
            points.add(point(e.getAsJsonObject()));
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

    /** Google's directions JSON shape, straight legs origin -> waypoints -> destination. */
    private static JsonObject googleDirections(Map<String, String> q) {
        List<double[]> points = new ArrayList<>();
        points.add(point(q.get("origin")));
        if (q.containsKey("waypoints")) {
            for (String w : q.get("waypoints").split("\\|")) {
                // In Google's Directions API, an "optimize:true" entry at the head of the
                // waypoints lets the service reorder them and report the new order. Here the token
                // is dropped, the waypoints keep the order given, and no order is reported.
                if (!w.startsWith("optimize:")) {
                    points.add(point(w));
                }
            }
        }
        points.add(point(q.get("destination")));

        JsonArray legs = new JsonArray();
        for (int i = 1; i < points.size(); i++) {
            double metres = haversine(points.get(i - 1), points.get(i));
            JsonObject distance = new JsonObject();
            // Google's legs carry distance and duration as both a "value" and a readable "text",
            // along with start and end locations and steps. Here each leg has only the numeric
            // values.
            distance.addProperty("value", Math.round(metres));
            JsonObject duration = new JsonObject();
            duration.addProperty("value", Math.round(metres / DRIVING_SPEED_MPS));
            JsonObject leg = new JsonObject();
            leg.add("distance", distance);
            leg.add("duration", duration);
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
        // Google answers with statuses such as INVALID_REQUEST, ZERO_RESULTS or REQUEST_DENIED
        // when input or the API key is bad. Here the status is always "OK", and any key parameter
        // is ignored.
        reply.addProperty("status", "OK");
        reply.add("routes", routes);
        return reply;
    }

    // ---------------------------------------------------------------- MQTT relay

    /**
     * Relays what a sharing agent publishes ({@code [{"location": "<JSON array of points>"}]}) to
     * the watch sessions of that agent, with the bearing from each point to the next.
     */
    private void relay(String topic, String payload) throws MqttException {
        String userId = null;
        for (String[] sharing : sharingSessions.values()) {
            if (sharing[1].equals(topic)) {
                userId = sharing[0];
            }
        }
        if (userId == null) {
            return; // not a sharing agent's topic (e.g. our own relayed messages)
        }
        String locationText = JsonParser.parseString(payload).getAsJsonArray().get(0).getAsJsonObject()
                .get("location").getAsString();
        JsonArray points = JsonParser.parseString(locationText).getAsJsonArray();
        for (String fleetId : fleetsOfUser(userId)) {
            double[] prev = positions.get(fleetId);
            JsonArray location = new JsonArray();
            for (JsonElement e : points) {
                double[] cur = point(e.getAsJsonObject());
                JsonObject out = new JsonObject();
                out.addProperty("lat", cur[0]);
                out.addProperty("lng", cur[1]);
                out.add("tm_stmp", e.getAsJsonObject().get("tm_stmp"));
                if (haversine(prev, cur) > 0.01) {
                    out.addProperty("bearing", Math.round(bearing(prev, cur) * 100) / 100.0);
                }
                location.add(out);
                prev = cur;
            }
            positions.put(fleetId, prev);
            JsonObject item = new JsonObject();
            item.add("location", location);
            JsonArray message = new JsonArray();
            message.add(item);
            for (Map.Entry<String, String> watch : watchSessions.entrySet()) {
                if (watch.getValue().equals(fleetId)) {
                    mqtt.publish(watch.getKey(), message.toString().getBytes(StandardCharsets.UTF_8), 1, false);
                }
            }
        }
    }

    private List<String> fleetsOfUser(String uniqueUserId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> f : fleets.entrySet()) {
            if (uniqueUserId.equals(f.getValue().get("unique_user_id").getAsString())) {
                out.add(f.getKey());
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

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A {lat, lng} object, with numbers or numeric strings. */
    private static double[] point(JsonObject o) {
        return new double[] {o.get("lat").getAsDouble(), o.get("lng").getAsDouble()};
    }

    /** A "lat,lng" text. */
    private static double[] point(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static String coordText(double d) {
        return BigDecimal.valueOf(d).toPlainString();
    }

    /** Form fields or query parameters. */
    private static Map<String, String> fields(String form) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return out;
    }
}
