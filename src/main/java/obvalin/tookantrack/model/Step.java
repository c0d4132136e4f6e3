/*
 * Wraps a single Duration value, exposed through getDuration.
 */
package obvalin.tookantrack.model;

public class Step {
    private Duration duration;

    public Duration getDuration() {
        return duration;
    }
}
