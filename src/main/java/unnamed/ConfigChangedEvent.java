package unnamed;

/**
 * The fleet's driver settings changed and were stored; screens read them again.
 */
public class ConfigChangedEvent {
}
