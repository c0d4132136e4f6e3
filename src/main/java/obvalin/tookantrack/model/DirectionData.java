/*
 * Gson model of the map server's directions reply: Data holds a list of Path entries, and each
 * Path has an encoded route polyline and the ETA text. Fields are filled only by deserialisation;
 * there are no setters.
 */
package obvalin.tookantrack.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload of the map server's directions api.
 */
public class DirectionData {

    public static class Data {
        @SerializedName("paths")
        private List<Path> paths;

        public List<Path> getPaths() {
            return paths;
        }
    }

    public static class Path {
        /**
         * Encoded polyline of the route.
         */
        @SerializedName("points")
        private String points;
        /**
         * The ETA is kept as ready-made display text.
         */
        @SerializedName("eta_text")
        private String etaText;

        public String getPoints() {
            return points;
        }

        public String getETAText() {
            return etaText;
        }
    }
}
