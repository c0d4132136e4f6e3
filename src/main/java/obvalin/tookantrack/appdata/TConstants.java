/*
 * Holds the SDK's shared constants: int codes for location priority and map type, location timing
 * values, and enums. The enums map server integer codes to string and drawable resources, name
 * file folders and extensions, and bundle location-mode settings. The lookup methods on
 * TaskStatus, TaskType and LocationMode turn a raw int back into a constant and fall back to a
 * default instead of returning null for unknown codes.
 */
package obvalin.tookantrack.appdata;

import android.content.Context;

import obvalin.tookantrack.R;

/**
 * This class provides basic constants
 */
public interface TConstants {

    String EMPTY_STRING = "";

    /**
     * The shared secret key of the sdk
     */
    String SHARED_SECRET_KEY = "YOUR_SHARED_SECRET_KEY";

    /**
     * These are plain ints, not an enum, and are the kind of value
     * OnTrackerLocationChangedListener receives as its priority argument.
     */
    interface LocationPriority {

        /**
         * Location with "coarse" accuracy is best
         */
        int LOW = 0;

        /**
         * Use with setPriority to set "block" accuracy
         */
        int BALANCED = 1;

        /**
         * Location with most accuracy, precise to "a few meters"
         */
        int BEST = 2;
    }

    interface MapType {
        int JUNGLE_MAPS = 0;
        int HERE_MAPS = 1;
        int GOOGLE_MAPS = 2;
        int MAPBOX = 3;
    }

    /**
     * Declaration order differs from code order, with UNASSIGNED (6) first and NONE (-1) second.
     * Lookups match on value, but values() and ordinal() follow declaration order.
     */
    enum TaskStatus {

        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text, R.string.unassigned_text),
        NONE(-1, R.string.empty, R.string.empty, R.string.empty),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text),
        STARTED(1, R.string.start_text, R.string.start_ride, R.string.started_text),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text),
        FAILED(3, R.string.fail_text, R.string.failed_text, R.string.failed_text),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text),
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text);

        public final int value;
        public final int activeResourceId;
        public final int passiveResourceId;
        public final int taxiResourceId;

        /**
         * The third argument is the taxi text and the fourth the passive text, which is not the
         * field order. For example, STARTED passes start_ride as its taxi text and started_text as
         * its passive text.
         */
        TaskStatus(int value, int activeResourceId, int taxiResourceId, int passiveResourceId) {
            this.value = value;
            this.activeResourceId = activeResourceId;
            this.taxiResourceId = taxiResourceId;
            this.passiveResourceId = passiveResourceId;
        }

        /**
         * Linear scan over values() that stops at the first match. An unknown code such as 9 finds
         * nothing and yields NONE, so callers never get null.
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            TaskStatus mTaskStatus = null;

            for (TaskStatus status : values()) {
                if (status.value == value) {
                    mTaskStatus = status;
                    break;
                }
            }

            return (mTaskStatus != null) ? mTaskStatus : NONE;
        }

        /**
         * Resolves the string through the given context's resources on each call, and nothing is
         * cached.
         */
        public String getActive(Context context) {
            return getMessage(context, activeResourceId);
        }

        public String getPassive(Context context) {
            return getMessage(context, passiveResourceId);
        }

        private String getMessage(Context context, int resourceId) {
            return context.getResources().getString(resourceId);
        }
    }

    /**
     * Several types share one marker: NONE, MOBILE_WORKFORCE and APPOINTMENT all use
     * arrived_appointment.
     */
    enum TaskType {
        NONE(-1, R.drawable.arrived_appointment),
        PICK_UP(0, R.drawable.arrived_pickup),
        DELIVERY(1, R.drawable.arrived_delivery),
        MOBILE_WORKFORCE(2, R.drawable.arrived_appointment),
        APPOINTMENT(3, R.drawable.arrived_appointment);

        public final int value;
        public final int markerResourceId;

        TaskType(int value, int markerResourceId) {
            this.value = value;
            this.markerResourceId = markerResourceId;
        }

        /**
         * Same scan as the TaskStatus lookup, so an unmatched code such as 4 falls back to NONE.
         */
        public static TaskType getTaskByValue(int value) {
            TaskType mTaskType = null;
            for (TaskType taskType : values()) {
                if (taskType.value == value) {
                    mTaskType = taskType;
                    break;
                }
            }
            return (mTaskType != null) ? mTaskType : NONE;
        }
    }

    interface TimeRange {
        /**
         * fetch location at an interval of 1 second
         */
        long LOCATION_FETCH_INTERVAL = 1000;

        /**
         * it can fetch location at the fastest interval of 3 seconds
         */
        long LOCATION_FASTEST_INTERVAL = 3000;

        /**
         * default interval at which location should be updated
         */
        long LOCATION_REFRESH_INTERVAL = 5000;

    }

    /**
     * directory is a relative folder name and extension carries its leading dot. IMAGE_FILE has an
     * empty extension, so it adds no suffix.
     */
    enum FileType {

        LOG_FILE("logs", ".log"),
        IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"),
        PRIVATE_FILE("system", ".sys");

        public final String extension;
        public final String directory;

        /**
         * The relativePath argument is stored in the directory field.
         */
        FileType(String relativePath, String extension) {
            this.extension = extension;
            this.directory = relativePath;
        }
    }

    enum LocationMode {

        /**
         * The arguments are the mode type code, refresh frequency, update frequency and whether
         * GPS is required; no units are given here.
         */
        FOREGROUND_MODE(3, 60, 60, true),
        LOW_ACCURACY(0, 60, 120, false),
        MEDIUM_ACCURACY(1, 30, 60, true),
        HIGH_ACCURACY(2, 1, 30, true);

        private int locationModeType;
        private int locationRefreshFrequency, locationUpdateFrequency;
        private boolean requireGps;

        LocationMode(int locationModeType, int locationRefreshFrequency, int locationUpdateFrequency, boolean requireGps) {
            this.locationModeType = locationModeType;
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.locationUpdateFrequency = locationUpdateFrequency;
            this.requireGps = requireGps;
        }

        /**
         * Only codes 0, 2 and 3 are matched by name. Code 1 and any other value, including
         * negative ones, map to MEDIUM_ACCURACY.
         */
        public static LocationMode getLocationMode(int locationModeType) {
            switch (locationModeType) {
                case 0:
                    return LocationMode.LOW_ACCURACY;
                case 2:
                    return LocationMode.HIGH_ACCURACY;
                case 3:
                    return LocationMode.FOREGROUND_MODE;
                default:
                    return LocationMode.MEDIUM_ACCURACY;
            }
        }

        public int getLocationModeType() {
            return locationModeType;
        }

        public int getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }

        public boolean requireGps() {
            return requireGps;
        }
    }

}
