/*
 * Turns card-reader callbacks into SwiperState changes and parses a swipe's payload into a
 * CardInfo for the card listener. Most callbacks only set a state. Card data first returns the
 * state to CONNECTED, then parses through from, and a malformed track sets ERROR instead. from
 * reads the card number, name and expiry from track 1 ASCII, and for encrypted swipes it also
 * stores every raw byte as hex.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MagSwiperReader extends MagSwiperBase implements MagSwiperListener
{
    private Handler     handler = new Handler(Looper.getMainLooper());

    MagSwiperReader() {}

    public void onReceiveMsgToConnect() {
        setState(SwiperState.CONNECTING);
    }

    public void onReceiveMsgConnected() {
        setState(SwiperState.CONNECTED);
    }

    public void onReceiveMsgDisconnected() {
        setState(SwiperState.DISCONNECTED);
    }

    public void onReceiveMsgTimeout(String msg) {
        // A timeout is handled like a finished read: the state goes back to CONNECTED and the
        // message is ignored.
        setState(SwiperState.CONNECTED);
    }

    public void onReceiveMsgToSwipeCard() {
        setState(SwiperState.READY_FOR_CARD);
    }

    public void onReceiveMsgCardData(byte untreatedCardType, byte[] cardData) {
        // The state is reset before parsing, so a parse failure is the only way this path ends in
        // ERROR; with no listener, nothing is parsed.
        setState(SwiperState.CONNECTED);
        if (cardListener != null) {
            try {
                cardListener.onCardData(from(new SwipeData(cardData)));
            } catch (IndexOutOfBoundsException e) {
                // A track without its separators is a bad read.
                setState(SwiperState.ERROR);
            }
        }
    }

    public void onReceiveMsgProcessingCardData() {
        setState(SwiperState.PROCESSING);
    }

    public void onReceiveMsgFailureInfo(int failure, String description) {
        Log.e("UniMagSwiper", "Error(" + failure + "): " + description);
        setState(SwiperState.ERROR);
    }

    /**
     * Track 1 must contain "^", then "/", then "^", in that order. If one is missing, indexOf
     * returns -1 and substring throws. The expiration ends at the "*" of a masked track, else after
     * its four characters.
     */
    public static CardInfo from(SwipeData data) {
        CardInfo info;
        if (data.isDataEncrypted()) {
            info = new EncryptedCardInfo();
            StringBuffer sb = new StringBuffer();
            // Each byte becomes two lowercase hex digits, e.g. bytes 0x0A and 0xFF give "0aff",
            // appended after a fixed prefix.
            for (int i = 0; i < data.getByteData().length; i++) {
                sb.append(String.format("%02x", data.getByteData()[i]));
            }
            ((EncryptedCardInfo)info).setTrackData("Shuttle:MagSwipe:" + sb.toString());
        } else {
            info = new CardInfo();
        }
        String trackString = data.getT1DataAscii();
        if (trackString != null) {
            int currentIndex = trackString.indexOf("^");

            // Skips the first two characters; e.g. for "AB1234^DOE /JANE^2512101" the number is
            // "1234".
            info.setCardNumber(trackString.substring(2, currentIndex));

            CardAddress address = new CardAddress();

            int previousIndex = currentIndex + 1;
            currentIndex = trackString.indexOf("/", previousIndex);
            // The post-increment leaves currentIndex just past the slash, where the first name
            // starts; in the example "DOE " trims to "DOE".
            address.setLastName(trackString.substring(previousIndex, currentIndex++).trim());

            previousIndex = currentIndex;
            currentIndex = trackString.indexOf("^", previousIndex);
            address.setFirstName(trackString.substring(previousIndex, currentIndex++).trim());

            info.setAddress(address);

            previousIndex = currentIndex;
            currentIndex = trackString.indexOf("*", previousIndex);
            // Without a "*", four characters are taken, clipped at the end of the string; in the
            // example the expiry runs from index 17 to 21, giving "2512".
            if (currentIndex < 0) currentIndex = Math.min(previousIndex + 4, trackString.length());

            String expDateStr = trackString.substring(previousIndex, currentIndex);
            // A short track or an early "*" gives fewer than four characters and leaves the
            // expiration unset.
            if (expDateStr.length() == 4) {
                // Swaps the two halves, so "2512" is stored as "1225".
                info.setCardExpiration(expDateStr.substring(2) + expDateStr.substring(0, 2));
            }
        }
        return info;
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {}

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {}

    @Override
    public void onReceiveMsgAutoConfigCompleted(AutoConfigInfo configProps) {}

    @Override
    public void onReceiveMsgCommandResult(int cmdIdentifier, byte[] response) {}

    @Override
    public boolean getUserGrant(int permissionIdentifier, String tag) {
        // Every permission request is answered with a grant.
        return true;
    }
}
