/*
 * Carries a booking to listeners together with an int code for what changed; the code starts at 0
 * and changes only through setIsContinue.
 */
package unnamed;

/**
 * A booking that dispatch assigned or edited. isContinue tells the receiver what changed (4: the
 * note).
 */
public class BookingChangedEvent {
    private final Booking booking;
    private int isContinue;

    public BookingChangedEvent(Booking booking) {
        this.booking = booking;
    }

    public Booking getBooking() {
        return booking;
    }

    public int getIsContinue() {
        return isContinue;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }
}
