/*
 * Wraps a list of Job objects, stored as resp_obj and returned by getJobs.
 */
package obvalin.tookantrack.model;

import java.util.ArrayList;

public class JobUpdateModel {
    private int fleet_id;
    private int stringify;
    private ArrayList<Job> resp_obj;

    public ArrayList<Job> getJobs() {
        return resp_obj;
    }

}
