package obvalin.tookantrack.callback;

/**
 * Result of an api call: the parsed data, or a readable failure message.
 */
public interface ApiCallBack<T> {

    /**
     * T is fixed by the request this callback is passed to.
     */
    void onDataObtained(T data);

    void onFailure(String message);
}
