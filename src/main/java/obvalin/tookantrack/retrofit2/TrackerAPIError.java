package obvalin.tookantrack.retrofit2;

/**
 * An api failure: the body's or the HTTP status (900 without one) and a readable message.
 */
public class TrackerAPIError {
    private int status;
    private String message;

    public TrackerAPIError(int status, String message) {
        // Set once here; there are no setters.
        this.status = status;
        this.message = message;
    }

    public int getStatusCode() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
