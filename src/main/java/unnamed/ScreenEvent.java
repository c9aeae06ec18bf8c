/*
 * An immutable request naming which screen to show, optionally for a given booking.
 */
package unnamed;

import java.io.Serializable;

/**
 * Asks the main screen to show a screen: 1 the current screen for a booking (the one named by
 * bookId when given), 4 back to the list, 10 the balance. Serializable so it can travel in the
 * intent that opens the main screen.
 */
public class ScreenEvent implements Serializable {
    private final int screen;
    private final String bookId;

    public ScreenEvent(int screen) {
        // With no booking, bookId stays null, so screen 1 falls back to the current booking.
        this(screen, null);
    }

    public ScreenEvent(int screen, String bookId) {
        this.screen = screen;
        this.bookId = bookId;
    }

    public int getScreen() {
        return screen;
    }

    public String getBookId() {
        return bookId;
    }
}
