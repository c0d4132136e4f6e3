package obvalin.tookantrack.callback;

import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.LocDetails;

/**
 * Events of a watch session started by Trackio.startTrackerLocation.
 */
public interface TrackListener {

    void onStarted();

    void onSuccess();

    void onFailure(String message);

    void onLocationUpdate(LocDetails locDetails);

    /**
     * isFleetUpdated is true when an MQTT update changed the job's agent.
     */
    void onJobDetailsReceived(Job job, boolean isFleetUpdated);

    /**
     * Carries no data; it only signals that the status changed.
     */
    void onStatusUpdate();
}
