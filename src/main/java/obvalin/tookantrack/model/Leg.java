package obvalin.tookantrack.model;

/**
 * One leg of a directions route; only its duration is read.
 */
public class Leg {
    /**
     * Null when the leg has no duration; check before getValue.
     */
    private Duration duration;

    public Duration getDuration() {
        return duration;
    }
}
