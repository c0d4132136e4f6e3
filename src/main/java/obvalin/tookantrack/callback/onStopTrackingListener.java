package obvalin.tookantrack.callback;

/**
 * Result of stopping a sharing session.
 */
public interface onStopTrackingListener {

    void onSuccess();

    /**
     * message is readable text; ExampleActivity logs it as given.
     */
    void onFailure(String message);
}
