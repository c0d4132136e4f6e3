package obvalin.tookantrack.retrofit2;

public interface TrackerApiInventory {

    /**
     * Relative paths resolved against the base URL of the Retrofit instance used.
     */
    String START_SHARING = "/start_sharing";
    String STOP_SHARING = "/stop_sharing";
}
