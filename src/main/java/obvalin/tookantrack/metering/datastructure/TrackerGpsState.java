package obvalin.tookantrack.metering.datastructure;

/**
 * <h1>TrackerGpsState</h1>
 * <p>
 * This is an enum class that handles gps states
 * </p>
 **/

public enum TrackerGpsState {

    ZERO_TWO(0),
    TWO_LESS_FOUR(1),
    GREATER_FOUR(2),
    GREATER_SIX(3);

    private int ordinal;

    /**
     * Each constant carries an explicit integer that getOrdinal returns, separate from the enum's
     * built-in ordinal().
     */
    TrackerGpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
