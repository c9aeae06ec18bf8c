/*
 * Read-only holder of one ISO currency code; nothing here sets it.
 */
package unnamed;

/**
 * A currency the fleet works in, by ISO code (e.g. "USD").
 */
public class CurrencyItem {

    private String iso;

    public String getIso() {
        return iso;
    }
}
