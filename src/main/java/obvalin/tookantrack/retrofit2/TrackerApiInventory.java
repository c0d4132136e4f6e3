package obvalin.tookantrack.retrofit2;

public interface TrackerApiInventory {

    /**
     * Leading slash makes these paths resolve from the host root, ignoring any path in the base URL.
     */
    String START_SHARING = "/start_sharing";
    String STOP_SHARING = "/stop_sharing";
}
