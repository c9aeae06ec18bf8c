/*
 * Six states of the card reader, from connecting, through reading a card, to error.
 */
package unnamed;

/**
 * The card-swipe reader's state, as MagSwiperReader maps the reader's callbacks onto it.
 */
public enum SwiperState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    READY_FOR_CARD,
    PROCESSING,
    ERROR
}
