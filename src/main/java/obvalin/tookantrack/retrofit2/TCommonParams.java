/*
 * Builds a string map of request parameters: the Builder turns each value into text with
 * String.valueOf, and build passes its map on to the new params object.
 */
package obvalin.tookantrack.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * Request parameters as the string map that form and query calls take.
 */
public class TCommonParams {
    private final Map<String, String> map;

    private TCommonParams(Builder builder) {
        // The builder's map is shared, not copied, so anything added to the builder after build
        // also shows up in the built params.
        map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {
        private final Map<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            // A null value is stored as the text "null", and adding a key again replaces its
            // earlier value.
            map.put(key, String.valueOf(value));
            return this;
        }

        public TCommonParams build() {
            return new TCommonParams(this);
        }
    }
}
