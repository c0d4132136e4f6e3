package obvalin.tookantrack.callback;

/**
 * Result of starting a sharing session.
 */
public interface onStartTrackingListener {

    void onSuccess();

    /**
     * message is readable text; ExampleActivity logs it as given.
     */
    void onFailure(String message);
}
