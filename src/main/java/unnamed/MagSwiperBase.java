/*
 * create wires the pieces in order: a MagSwiperReader gets the listener, a MagSwiperDevice is
 * built around that reader, and the reader is returned as the base type. startSwipe and stop go
 * straight to the device. setState forwards the reader's state to the listener only when one is
 * set.
 */
package unnamed;

/**
 * The app's side of the card-swipe reader: one MagSwiperDevice reporting to a MagSwiperReader,
 * which passes the reader's state and each swiped card on to the card listener.
 */
public abstract class MagSwiperBase {

    public interface CardListener {
        void onSwiperState(SwiperState state);

        void onCardData(CardInfo info);
    }

    protected CardListener cardListener;
    MagSwiperDevice device;

    public static MagSwiperBase create(CardListener listener) {
        MagSwiperReader reader = new MagSwiperReader();
        reader.cardListener = listener;
        reader.device = new MagSwiperDevice(reader);
        return reader;
    }

    /**
     * Connects the reader if it is not yet, then waits for one card. Call again for the next card.
     */
    public void startSwipe() {
        device.connect();
        device.startSwipeCard();
    }

    public void stop() {
        device.disconnect();
    }

    protected void setState(SwiperState state) {
        if (cardListener != null) {
            cardListener.onSwiperState(state);
        }
    }
}
