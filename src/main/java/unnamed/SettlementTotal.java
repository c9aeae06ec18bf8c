/*
 * Holds one amount, the total of a settlement page, and is Serializable so it travels with the
 * response.
 */
package unnamed;

import java.io.Serializable;

/**
 * The sum of the settlements listed.
 */
public class SettlementTotal implements Serializable {

    private double totalAmount;

    public double getTotalAmount() {
        return totalAmount;
    }
}
