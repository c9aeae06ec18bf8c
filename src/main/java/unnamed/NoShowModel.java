/*
 * Read-only holder: with no setters and no constructor, its fields keep false and 0 unless
 * something fills them reflectively.
 */
package unnamed;

/**
 * The fleet's no-show rule: whether a driver may report one, and whether only after a countdown
 * (in minutes) that starts when the driver arrives.
 */
public class NoShowModel {

    private boolean active;
    private boolean applyCountDown;
    private int countdownDuration;

    public boolean isActive() {
        return active;
    }

    public boolean isApplyCountDown() {
        return applyCountDown;
    }

    public int getCountdownDuration() {
        return countdownDuration;
    }
}
