/*
 * One settlement entry read from the history reply. The dates stay as the server's strings and the
 * amount as a double, and there are no setters.
 */
package unnamed;

import java.io.Serializable;

/**
 * One settlement paid to the driver: when, for which period, and how much.
 */
public class SettlementItem implements Serializable {

    private String settledDate;
    private String rangeFrom;
    private String rangeTo;
    private double paidAmount;

    public String getSettledDate() {
        return settledDate;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public double getPaidAmount() {
        return paidAmount;
    }
}
