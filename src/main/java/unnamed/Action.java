/*
 * Lets a deferred step be passed around with no input or output.
 */
package unnamed;

/**
 * A callback with no argument and no result, run later by runDelayed and by the dialog buttons.
 */
public interface Action {
    void call();
}
