/*
 * Immutable event carrying one flag, fixed at construction, about the connection that was lost.
 */
package unnamed;

/**
 * The meter connection was lost; pulsar tells which kind of meter it was.
 */
public class MeterConnectionEvent {
    private final boolean pulsar;

    public MeterConnectionEvent(boolean pulsar) {
        this.pulsar = pulsar;
    }

    public boolean isPulsar() {
        return pulsar;
    }
}
