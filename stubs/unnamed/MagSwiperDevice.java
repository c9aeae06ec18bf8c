package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the card-swipe reader SDK's reader (not served): a magnetic stripe reader that
 * reports to one MagSwiperListener. connect() connects once the listener grants it; after
 * startSwipeCard() the reader waits for a card.
 *
 * A test or the start run swipes a card with MagSwiperDevice.swipe(track1, encrypted), for example
 * swipe("%B4111111111111111^DOE/JOHN^2512101000000000?", true). It reaches the reader that waits
 * for a card and returns false when none does. An encrypted swipe masks the number but its first
 * six and last four digits, and the data after the expiry; its card block carries the track as
 * swiped (the stand-in does no cryptography).
 */
public class MagSwiperDevice {

    public static final int GRANT_CONNECT = 1;

    private static MagSwiperDevice waitingReader;

    private final MagSwiperListener listener;
    private boolean connected;

    public MagSwiperDevice(MagSwiperListener listener) {
        this.listener = listener;
    }

    public static boolean swipe(String track1, boolean encrypted) {
        MagSwiperDevice reader = waitingReader;
        if (reader == null) {
            return false;
        }
        waitingReader = null;
        reader.listener.onReceiveMsgProcessingCardData();
        reader.listener.onReceiveMsgCardData((byte) 0, encrypted ? encryptedFrame(track1) : track1.getBytes(StandardCharsets.US_ASCII));
        return true;
    }

    public void connect() {
        if (connected || !listener.getUserGrant(GRANT_CONNECT, "connect")) {
            return;
        }
        listener.onReceiveMsgToConnect();
        connected = true;
        listener.onReceiveMsgConnected();
    }

    public void startSwipeCard() {
        if (connected) {
            waitingReader = this;
            listener.onReceiveMsgToSwipeCard();
        }
    }

    public void stopSwipeCard() {
        if (waitingReader == this) {
            waitingReader = null;
        }
    }

    public void disconnect() {
        if (connected) {
            stopSwipeCard();
            connected = false;
            listener.onReceiveMsgDisconnected();
        }
    }

    private static byte[] encryptedFrame(String track1) {
        byte[] masked = mask(track1).getBytes(StandardCharsets.US_ASCII);
        byte[] block = track1.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[masked.length + block.length + 3];
        frame[0] = 0x02;
        frame[1] = (byte) masked.length;
        System.arraycopy(masked, 0, frame, 2, masked.length);
        System.arraycopy(block, 0, frame, 2 + masked.length, block.length);
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    /** "%B" number "^" name "^" YYMM data "?": the middle of the number and the data become "*". */
    private static String mask(String track1) {
        int numberEnd = track1.indexOf('^');
        int nameEnd = numberEnd < 0 ? -1 : track1.indexOf('^', numberEnd + 1);
        if (nameEnd < 0) {
            return track1;
        }
        StringBuilder masked = new StringBuilder(track1);
        for (int i = 2 + 6; i < numberEnd - 4; i++) {
            masked.setCharAt(i, '*');
        }
        int end = track1.indexOf('?', nameEnd);
        for (int i = nameEnd + 5; i < (end < 0 ? track1.length() : end); i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }
}
