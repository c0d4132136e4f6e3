/** Stand-in for Google Play services (not available here): how often and how precisely to get fixes. */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Play services defaults to a one-hour interval and balanced-power priority.
     */
    private long interval = 60000L;
    private long fastestInterval = 10000L;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Interval in milliseconds; used as the minimum time between platform updates. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Recorded only; the platform location manager has no fastest interval. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** Recorded only; updates always come from the GPS provider. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
