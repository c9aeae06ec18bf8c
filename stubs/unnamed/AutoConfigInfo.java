package unnamed;

/**
 * Stand-in for the card-swipe reader SDK (not served): the settings found by the reader's
 * auto-configuration. The stand-in reader needs none and never runs it.
 */
public class AutoConfigInfo {
}
