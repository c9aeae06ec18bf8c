package unnamed;

/**
 * Receipt printing, injected from the activity graph.
 */
public class PrintUtils {
}
