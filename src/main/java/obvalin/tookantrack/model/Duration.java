package obvalin.tookantrack.model;

/**
 * A directions duration; value is in seconds.
 */
public class Duration {
    /**
     * 0 when the JSON has no value, as Gson leaves the default.
     */
    private long value;

    public long getValue() {
        return value;
    }
}
