/*
 * Immutable event pairing an untyped reply with a type code; a receiver has to check the type
 * before it knows what the object holds.
 */
package unnamed;

/**
 * The server's payment result; object is the reply. Type 1 goes to the card screen, 2 to the
 * pending receipt (and the 3-D Secure completion).
 */
public class PaymentCompleteEvent {
    private final Object object;
    private final int type;

    public PaymentCompleteEvent(Object object, int type) {
        this.object = object;
        this.type = type;
    }

    public Object getObject() {
        return object;
    }

    public int getType() {
        return type;
    }
}
