/*
 * Immutable event for one chat packet of a booking: every field is fixed in the constructor, and
 * fromDriver decides which fields matter and how status reads.
 */
package unnamed;

/**
 * A chat message of a booking, or the fate of one the driver sent. fromDriver is true for the
 * driver's own packets (then status 1 delivered, 0 not acknowledged in time) and false for a
 * passenger's message (message and time set, status 1).
 */
public class ChatMessageEvent {
    private final String bookId;
    /**
     * Identifies the single message, while bookId names the booking it belongs to.
     */
    private final String id;
    private final boolean fromDriver;
    /**
     * Text of a passenger's message as received.
     */
    private final String message;
    private final String time;
    private final int status;

    public ChatMessageEvent(String bookId, String id, boolean fromDriver, String message, String time, int status) {
        this.bookId = bookId;
        this.id = id;
        this.fromDriver = fromDriver;
        this.message = message;
        this.time = time;
        this.status = status;
    }

    public String getBookId() {
        return bookId;
    }

    public String getId() {
        return id;
    }

    public boolean isFromDriver() {
        return fromDriver;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
