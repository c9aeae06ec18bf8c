/*
 * An immutable holder for one int code, fixed when the event is built.
 */
package unnamed;

/**
 * Between the main screen's action bar and the trip screen: 0 the trip screen set its bar, 1 the
 * bar's back was pressed.
 */
public class ActionBarEvent {
    private final int action;

    public ActionBarEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
