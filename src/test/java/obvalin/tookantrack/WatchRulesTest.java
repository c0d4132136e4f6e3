/*
 * Checks model rules without a server or MQTT: TaskStatus and TaskType lookups and labels, how
 * Gson-bound Job picks its place fields by job_type for both reading and writing, and how
 * RouteModel turns leg durations into whole minutes. Each test builds its input from JSON strings
 * and checks the result directly. The application context is needed only to resolve string
 * resources.
 */
package obvalin.tookantrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvalin.tookantrack.appdata.TConstants.TaskStatus;
import obvalin.tookantrack.appdata.TConstants.TaskType;
import obvalin.tookantrack.model.Job;
import obvalin.tookantrack.model.RouteModel;

/**
 * The rules the watch jobs rest on: the task tables, a job's place by its type, the ETA rounding.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {

    /**
     * Every server value finds its status, anything else NONE; labels come in the order active,
     * taxi, passive.
     */
    @Test
    public void taskStatusAndTypeTables() {
        // Robolectric's application, used to resolve the label string resources.
        Context context = RuntimeEnvironment.getApplication();
        for (TaskStatus status : TaskStatus.values()) {
            // A round trip through each constant's value gives back that same constant, so no two
            // constants share a value.
            assertSame(status, TaskStatus.getTaskStatusByValue(status.value));
        }
        // 99 matches no status, so the lookup falls back to NONE, whose passive label is empty.
        assertSame(TaskStatus.NONE, TaskStatus.getTaskStatusByValue(99));
        assertEquals("", TaskStatus.getTaskStatusByValue(99).getPassive(context));
        TaskStatus started = TaskStatus.getTaskStatusByValue(1);
        assertEquals("Start", started.getActive(context));
        // The taxi label is read straight through the constant's resource id.
        assertEquals("Start Ride", context.getString(started.taxiResourceId));
        assertEquals("Started", started.getPassive(context));
        assertEquals("Accepted", TaskStatus.getTaskStatusByValue(7).getPassive(context));

        assertSame(TaskType.PICK_UP, TaskType.getTaskByValue(0));
        assertSame(TaskType.DELIVERY, TaskType.getTaskByValue(1));
        assertSame(TaskType.MOBILE_WORKFORCE, TaskType.getTaskByValue(2));
        assertSame(TaskType.APPOINTMENT, TaskType.getTaskByValue(3));
        // 8 matches no type and gives NONE.
        assertSame(TaskType.NONE, TaskType.getTaskByValue(8));
    }

    /**
     * A pickup reads and writes its pickup fields, other types their job fields; no place gives
     * no LatLng and no address gives "".
     */
    @Test
    public void jobPlaceFollowsTaskType() {
        // Both the job_ and the job_pickup_ place fields are present, so each case shows which set
        // is chosen.
        String fields = ",\"job_latitude\":\"30.7\",\"job_longitude\":\"76.7\",\"job_address\":\"Drop\","
                + "\"job_pickup_latitude\":\"30.75\",\"job_pickup_longitude\":\"76.75\",\"job_pickup_address\":\"Shop\"}";
        Job pickup = job("{\"job_type\":0" + fields);
        assertEquals("30.75", pickup.getLatitude());
        assertEquals("76.75", pickup.getLongitude());
        assertEquals("Shop", pickup.getJobAddress());
        assertEquals(new LatLng(30.75, 76.75), pickup.getLatLng());
        pickup.setLatitude("31.0");
        pickup.setLongitude("77.0");
        pickup.setJobAddress("New shop");
        // Serializing with Gson shows which JSON fields the setters wrote: a pickup's setters
        // change job_pickup_* and leave job_* as parsed.
        JsonObject stored = new Gson().toJsonTree(pickup).getAsJsonObject();
        assertEquals("31.0", stored.get("job_pickup_latitude").getAsString());
        assertEquals("77.0", stored.get("job_pickup_longitude").getAsString());
        assertEquals("New shop", stored.get("job_pickup_address").getAsString());
        assertEquals("30.7", stored.get("job_latitude").getAsString());
        assertEquals("Drop", stored.get("job_address").getAsString());

        // Delivery (1) and appointment (3) both use the job_ fields.
        for (String type : new String[]{"1", "3"}) {
            Job job = job("{\"job_type\":" + type + fields);
            assertEquals("30.7", job.getLatitude());
            assertEquals("76.7", job.getLongitude());
            assertEquals("Drop", job.getJobAddress());
            assertEquals(new LatLng(30.7, 76.7), job.getLatLng());
            job.setLatitude("31.0");
            // For these types the setter leaves the pickup field untouched.
            assertEquals("30.75", new Gson().toJsonTree(job).getAsJsonObject().get("job_pickup_latitude").getAsString());
            assertEquals("31.0", job.getLatitude());
        }

        // With no place fields, getLatLng gives null and the address falls back to "".
        Job nowhere = job("{\"job_type\":1}");
        assertNull(nowhere.getLatLng());
        assertEquals("", nowhere.getJobAddress());
    }

    /**
     * Leg durations are added and rounded to whole minutes; no route or no legs give "0".
     */
    @Test
    public void routeEtaRoundsToMinutes() {
        // 150 seconds is 2.5 minutes, which rounds up to "3"; 60 + 29 = 89 seconds is about 1.48
        // minutes, which rounds to "1".
        assertEquals("3", eta("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":150}}]}]}"));
        assertEquals("1", eta("{\"routes\":[{\"legs\":[{\"duration\":{\"value\":60}},{\"duration\":{\"value\":29}}]}]}"));
        // An empty routes list, a missing routes field and a route without legs all give "0".
        assertEquals("0", eta("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"));
        assertEquals("0", eta("{}"));
        assertEquals("0", eta("{\"routes\":[{}]}"));
    }

    private static Job job(String json) {
        return new Gson().fromJson(json, Job.class);
    }

    private static String eta(String json) {
        return new Gson().fromJson(json, RouteModel.class).getEta();
    }
}
