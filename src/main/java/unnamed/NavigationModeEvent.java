/*
 * Immutable event; the mode is fixed at construction and is not checked against the two listed
 * values.
 */
package unnamed;

/**
 * The in-app navigation mode chosen in settings: 0 manual, 1 auto.
 */
public class NavigationModeEvent {
    private final int mode;

    public NavigationModeEvent(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
