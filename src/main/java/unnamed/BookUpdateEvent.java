/*
 * An immutable bus message pairing an action number with an optional payload; the one-argument
 * constructor leaves the payload null, and receivers cast object according to the action.
 */
package unnamed;

/**
 * A change to a booking pushed by dispatch: action 2 a new destination (object is its Address),
 * 4 an edited booking (object is the Booking), 6 the booking is gone.
 */
public class BookUpdateEvent {
    private final Object object;
    private final int action;

    public BookUpdateEvent(int action) {
        this(null, action);
    }

    public BookUpdateEvent(Object object, int action) {
        this.object = object;
        this.action = action;
    }

    public Object getObject() {
        return object;
    }

    public int getAction() {
        return action;
    }
}
