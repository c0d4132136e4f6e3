package obvalin.tookantrack.callback;

/**
 * Told once when the map of the tracker screen is ready.
 */
public interface OnMapInitiateCallback {

    /**
     * Work that needs the tracker map should wait for this call.
     */
    void onMapInitiated();
}
