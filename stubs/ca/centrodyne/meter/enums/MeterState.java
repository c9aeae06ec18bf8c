package ca.centrodyne.meter.enums;

/**
 * Stand-in for the Centrodyne meter SDK (not served): the meter's own states, as it reports them
 * in the ACTIVE_STATE extra of "centrodyne.receivedMeterState".
 */
public enum MeterState {
    VACANT(1),
    HIRED(2),
    TIME_OFF(3);

    private final int value;

    MeterState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
