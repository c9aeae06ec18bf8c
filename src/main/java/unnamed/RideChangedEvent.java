package unnamed;

/**
 * A ride change reported by the meter; the service passes it on to the bus as it is.
 */
public class RideChangedEvent {
}
