/*
 * Holds one row of the current path table as read back for upload: the segment's start and end
 * points plus the device readings stored with it. All fields are public and are set once, by the
 * constructor.
 */
package obvalin.tookantrack.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * One row of the current path table, as read back for upload.
 */
public class TrackerCurrentPathItem {

    public long id, parentId;
    public LatLng sLatLng, dLatLng;
    /**
     * Kept as the table's raw int value.
     */
    public int googlePath;
    public long colTimestamp;
    /**
     * Flag columns stay ints exactly as stored in the table, not booleans; colBatteryLevels holds
     * the single level recorded for the row.
     */
    public int colIsMock, colIsHighAccuracy, colInternetAvailable, colBatteryLevels;
    public double colAccuracy, colSpeed, colAltitude;

    /**
     * Arguments follow the table's column order; displacement, sectionIncomplete and acknowledged
     * are accepted but not kept.
     */
    public TrackerCurrentPathItem(long id, long parentId, double sLat, double sLng, double dLat, double dLng,
                                  double displacement, int sectionIncomplete, int googlePath, int acknowledged,
                                  long timestamp, int isMock, double accuracy, int isHighAccuracy, double speed,
                                  double altitude, int internetAvailable, int batteryLevel) {
        this.id = id;
        this.parentId = parentId;
        // Source and destination arrive as separate doubles in column order and are paired here
        // into LatLng values.
        this.sLatLng = new LatLng(sLat, sLng);
        this.dLatLng = new LatLng(dLat, dLng);
        this.googlePath = googlePath;
        this.colTimestamp = timestamp;
        this.colIsMock = isMock;
        this.colAccuracy = accuracy;
        this.colIsHighAccuracy = isHighAccuracy;
        this.colSpeed = speed;
        this.colAltitude = altitude;
        this.colInternetAvailable = internetAvailable;
        this.colBatteryLevels = batteryLevel;
    }
}
