/*
 * Shared tracking constants: update intervals in milliseconds, priority levels, location modes
 * with their frequencies and GPS need, and file types mapped to a directory and extension.
 */
package obvalin.tookantrack.appdata;

public interface TrackerConstants {

    String EMPTY_STRING = "";

    interface TimeRange {
        /**
         * Milliseconds; the fetch interval of 1000 becomes the fetcher's request interval, which
         * it halves to 500 for the fastest interval.
         */
        long LOCATION_REFRESH_INTERVAL = 5000;
        long LOCATION_FETCH_INTERVAL = 1000;
        long LOCATION_FASTEST_INTERVAL = 3000;
    }

    interface LocationPriority {
        /**
         * The fetcher keeps the priority it is given and passes it to the listener with each
         * location fix.
         */
        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }

    enum LocationMode {
        /**
         * Columns are type code, refresh frequency, update frequency and whether GPS is required;
         * the type codes are the ones getLocationMode maps back.
         */
        FOREGROUND_MODE(3,       60,                        60,         true),
        LOW_ACCURACY(0,          60,                      120,       false),
        MEDIUM_ACCURACY(1,       30,                         60,         true),
        HIGH_ACCURACY(2,        1,                           30,         true);

        private int locationModeType, locationRefreshFrequency, locationUpdateFrequency;
        private boolean requireGps;

        LocationMode(int type, int locationRefreshFrequency, int locationUpdateFrequency, boolean requireGps) {
            this.locationModeType = type;
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.locationUpdateFrequency = locationUpdateFrequency;
            this.requireGps = requireGps;
        }

        /**
         * Maps a stored type code back to its mode; code 1 and any unknown code, such as 7 or -1,
         * fall back to MEDIUM_ACCURACY.
         */
        public static LocationMode getLocationMode(int type) {
            switch (type) {
                case 3:
                    return FOREGROUND_MODE;
                case 0:
                    return LOW_ACCURACY;
                case 2:
                    return HIGH_ACCURACY;
                case 1:
                default:
                    return MEDIUM_ACCURACY;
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

    enum FileType {
        LOG_FILE("logs", ".log"),
        IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"),
        PRIVATE_FILE("system", ".sys");

        public final String extension, directory;

        /**
         * The first argument is the directory and the second the extension; IMAGE_FILE has an
         * empty extension.
         */
        FileType(String relativePath, String extension) {
            this.extension = extension;
            this.directory = relativePath;
        }
    }

}
