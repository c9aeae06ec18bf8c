package unnamed;

/**
 * Posted after a trip screen changed the stored bookings, so lists showing them reload.
 */
public class BookRefreshEvent {
}
