/*
 * Extends CardInfo with a settable trackData string that holds the encrypted swipe's hex track
 * data.
 */
package unnamed;

/**
 * A card from an encrypted swipe: its number is masked, and the track data, in hex, is what the
 * payment is made with.
 */
public class EncryptedCardInfo extends CardInfo {
    private String trackData;

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }
}
