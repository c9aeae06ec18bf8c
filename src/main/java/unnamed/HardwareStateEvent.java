/*
 * An immutable connection-state event. The one-argument constructor leaves data null, for states
 * that carry no meter name, such as a failure.
 */
package unnamed;

/**
 * A meter connection state: 11 connecting, 12 connected, 13 failed or closed; data is the meter's
 * name.
 */
public class HardwareStateEvent {
    private final int action;
    private final String data;

    public HardwareStateEvent(int action) {
        this(action, null);
    }

    public HardwareStateEvent(int action, String data) {
        this.action = action;
        this.data = data;
    }

    public int getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
