package obvalin.tookantrack.callback;

/**
 * Receives the ETA text of a directions request, or the failure message.
 */
public interface ETAListener {

    /**
     * The eta is text to show, not a number of seconds.
     */
    void onSuccess(String eta);

    void onFailure(String message);
}
