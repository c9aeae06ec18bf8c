/*
 * Mutable record of one swiped card, built field by field through setters; the holder is a
 * separate CardAddress object, and every field stays null until set.
 */
package unnamed;

/**
 * A swiped card: number, holder and expiration as MMYY (null when track 1 gave none).
 */
public class CardInfo {
    private String cardNumber;
    private CardAddress address;
    /**
     * Kept as text in MMYY order and never parsed here.
     */
    private String cardExpiration;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public CardAddress getAddress() {
        return address;
    }

    public void setAddress(CardAddress address) {
        this.address = address;
    }

    public String getCardExpiration() {
        return cardExpiration;
    }

    public void setCardExpiration(String cardExpiration) {
        this.cardExpiration = cardExpiration;
    }
}
