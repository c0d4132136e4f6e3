/*
 * Groups the job list, a routed job list and the shared Setup values. After creation, only the
 * main job list can be replaced, through setJobs.
 */
package obvalin.tookantrack.model;

import java.util.ArrayList;

public class JobsData {
    private ArrayList<Job> jobs;
    private Setup setup;
    private ArrayList<Job> routedJobs;

    public ArrayList<Job> getJobs() {
        return jobs;
    }

    public Setup getSetup() {
        return setup;
    }

    public ArrayList<Job> getRoutedJobs() {
        return routedJobs;
    }

    public void setJobs(ArrayList<Job> jobs) {
        this.jobs = jobs;
    }

}
