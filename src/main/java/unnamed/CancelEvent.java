/*
 * Wraps the cancel result's return code as an untyped object that receivers must cast.
 */
package unnamed;

/**
 * The "cancelResult" of a cancel; object is its return code (1 cancelled, 2 by the customer,
 * 3 time-out).
 */
public class CancelEvent {
    private final Object object;

    public CancelEvent(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
