/*
 * Pairs a list of location points with a job list, the latter stored as resp_obj and returned by
 * getJobs.
 */
package obvalin.tookantrack.model;

import java.util.ArrayList;

public class LocData {
    private ArrayList<LocDetails> location;
    private ArrayList<Job> resp_obj;

    public ArrayList<LocDetails> getLocation() {
        return location;
    }

    public ArrayList<Job> getJobs() {
        return resp_obj;
    }
}
