/*
 * Lists four GPS state buckets, each carrying an explicit integer code from 0 to 3 that getOrdinal
 * returns.
 */
package obvalin.tookantrack.metering.datastructure;

public enum TGpsState {

    ZERO_TWO(0),

    TWO_LESS_FOUR(1),

    GREATER_FOUR(2),

    GREATER_SIX(3);

    private int ordinal;

    TGpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
