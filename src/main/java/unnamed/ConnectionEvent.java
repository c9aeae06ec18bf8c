/*
 * Immutable event that names a connection change by its action string, with an optional untyped
 * payload whose meaning depends on the action; the one-argument constructor leaves the payload
 * null.
 */
package unnamed;

/**
 * A change of the server connection or session: "reconnecting", "reconnect" (object: the return
 * code, 7 = update needed), "disconnect", "duplicatedAccount", "doAnything" (object: the kick-out
 * code), "serverMsg" (object: the message), "txghw_not_c" (meter gone).
 */
public class ConnectionEvent {
    private final String action;
    private final Object object;

    public ConnectionEvent(String action) {
        this(action, null);
    }

    public ConnectionEvent(String action, Object object) {
        this.action = action;
        this.object = object;
    }

    public String getAction() {
        return action;
    }

    public Object getObject() {
        return object;
    }
}
