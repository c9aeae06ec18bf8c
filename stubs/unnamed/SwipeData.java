package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the card-swipe reader SDK (not served): reads the bytes of one swipe as
 * MagSwiperDevice delivers them. A clear swipe is the stripe's ASCII text. An encrypted swipe is
 * 0x02, the length of the masked track 1, the masked track 1 in ASCII, the card block, 0x03.
 */
public class SwipeData {

    private final byte[] data;

    public SwipeData(byte[] data) {
        this.data = data;
    }

    public boolean isDataEncrypted() {
        return data.length > 1 && data[0] == 0x02;
    }

    public byte[] getByteData() {
        return data;
    }

    /** Track 1 from its start sentinel "%" through its end sentinel "?", or null without one. */
    public String getT1DataAscii() {
        String text = isDataEncrypted()
                ? new String(data, 2, data[1] & 0xff, StandardCharsets.US_ASCII)
                : new String(data, StandardCharsets.US_ASCII);
        int start = text.indexOf('%');
        if (start < 0) {
            return null;
        }
        int end = text.indexOf('?', start);
        return end < 0 ? text.substring(start) : text.substring(start, end + 1);
    }
}
