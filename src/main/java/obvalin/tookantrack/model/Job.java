/*
 * Holds one job's data: two coordinate and address pairs, one for pickup tasks and one for other
 * task types, plus the fleet member's position, name, photo and phone. The job_type integer is
 * mapped through TConstants.TaskType.getTaskByValue on each call, and that task type decides which
 * pair the location and address getters and setters read or write. getLatLng converts the chosen
 * strings into a LatLng and returns null when both convert to zero.
 */
package obvalin.tookantrack.model;

import com.google.android.gms.maps.model.LatLng;

import obvalin.tookantrack.appdata.TConstants;
import obvalin.tookantrack.utils.CommonUtils;

public class Job {
    private int job_id;
    private int job_type;
    private String job_latitude;
    private String job_longitude;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_address;
    private String job_pickup_address;
    private String fleet_latitude;
    private String fleet_longitude;
    private String fleet_name;
    private String fleet_thumb_image;
    private String fleet_phone;
    private int job_status;
    private String license;
    private int fleet_id;

    /**
     * Returns the numeric id as text. If the data never set it, the int stays 0 and this returns
     * "0".
     */
    public String getJobId() {
        return String.valueOf(job_id);
    }

    /**
     * Pickup tasks read job_pickup_latitude. Any other result from getTaskType reads job_latitude.
     */
    public String getLatitude() {
        return getTaskType() == TConstants.TaskType.PICK_UP ? job_pickup_latitude : job_latitude;
    }

    public String getLongitude() {
        return getTaskType() == TConstants.TaskType.PICK_UP ? job_pickup_longitude : job_longitude;
    }

    /**
     * Writes to the same field getLatitude reads, chosen by the current task type. A later
     * getLatitude returns this value as long as job_type is unchanged.
     */
    public void setLatitude(String latitude) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            this.job_pickup_latitude = latitude;
        } else {
            this.job_latitude = latitude;
        }
    }

    public int getFleet_id() {
        return fleet_id;
    }

    public String getFleetLatitude() {
        return fleet_latitude;
    }

    public String getFleetLongitude() {
        return fleet_longitude;
    }

    public String getFleet_name() {
        return fleet_name;
    }

    public String getFleet_thumb_image() {
        return fleet_thumb_image;
    }

    public String getFleet_phone() {
        return fleet_phone;
    }

    /**
     * Whichever address the task type selects is passed through CommonUtils.assign before it is
     * returned.
     */
    public String getJobAddress() {
        return getTaskType() == TConstants.TaskType.PICK_UP ?
                CommonUtils.assign(job_pickup_address) :
                CommonUtils.assign(job_address);
    }

    public void setJobAddress(String address) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            this.job_pickup_address = address;
        } else {
            this.job_address = address;
        }
    }

    /**
     * Mirrors setLatitude, so a pickup job's longitude and latitude always go to the pickup pair
     * together.
     */
    public void setLongitude(String longitude) {
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            this.job_pickup_longitude = longitude;
        } else {
            this.job_longitude = longitude;
        }
    }

    public String getLicense() {
        return license;
    }

    public void setJobStatus(int job_status) {
        this.job_status = job_status;
    }

    public int getJob_status() {
        return job_status;
    }

    public void setFleet_name(String fleet_name) {
        this.fleet_name = fleet_name;
    }

    public void setFleet_longitude(String fleet_longitude) {
        this.fleet_longitude = fleet_longitude;
    }

    public void setFleet_latitude(String fleet_latitude) {
        this.fleet_latitude = fleet_latitude;
    }

    /**
     * Picks the same pair getLatitude and getLongitude would, then converts both strings. Only the
     * exact pair (0, 0) is rejected. For example, lat converting to 0 and lng to 77.1 still gives
     * LatLng(0, 77.1), while both converting to 0 gives null, so callers must handle null.
     */
    public LatLng getLatLng() {
        LatLng latLng = null;
        String lat;
        String lng;
        if (getTaskType() == TConstants.TaskType.PICK_UP) {
            lat = job_pickup_latitude;
            lng = job_pickup_longitude;
        }
        else {
            lat = job_latitude;
            lng = job_longitude;
        }
        double latitude = CommonUtils.toDouble(lat);
        double longitude = CommonUtils.toDouble(lng);
        if (!(latitude == 0 && longitude == 0)) {
             latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    public int getJob_type() {
        return job_type;
    }

    /**
     * Looked up on every call rather than stored. All the location and address accessors above
     * route through this mapping.
     */
    public TConstants.TaskType getTaskType() {
        return TConstants.TaskType.getTaskByValue(job_type);
    }
}
