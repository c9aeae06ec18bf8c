/*
 * Holds the totals row of a tickets report: the ticket count, the summed amounts, and for each
 * optional fee a flag paired with its amount. The fields are private and there are no setters or
 * constructors, so only reflective filling, such as Gson's, can set them. The getters only read,
 * and nothing here adds up or checks the figures.
 */
package unnamed;

/**
 * The totals row of a tickets report ("listTicketsReport" response.total). The *Active flags
 * tell which optional fees the fleet charges.
 */
public class ReportModel {

    /**
     * This is the only int field: a count of tickets, not an amount.
     */
    private int totalReceipts;
    private double fare;
    private double partnerCommission;
    private double promoAmount;
    private double total;
    private double subTotal;
    private double netEarning;
    private double grossEarning;
    private double ridePayment;
    private double transactionFee;
    private double driveDeduction;
    /**
     * From here on, each optional fee has a boolean flag followed by its amount field. The amount
     * field is present whether or not the fee is in use, so only the flag tells whether it
     * applies.
     */
    private boolean techFeeActive;
    private double techFee;
    private boolean rushHourActive;
    private double rushHour;
    private boolean otherFeeActive;
    /**
     * This field is plural here, unlike the singular otherFee of ReportDetailItem, so the totals
     * and the tickets use different keys for this fee.
     */
    private double otherFees;
    private boolean heavyTrafficActive;
    private double heavyTraffic;
    private boolean taxActive;
    private double tax;
    private boolean airportActive;
    private double airportSurcharge;
    private boolean meetDriverActive;
    private double meetDriverFee;
    private boolean tipActive;
    private double tip;
    private boolean tollFeeActive;
    private double tollFee;
    private boolean serviceActive;
    private double serviceFee;
    // Paid in cash, in the report screen's summary.
    private double cashReceived;

    public int getTotalReceipts() {
        return totalReceipts;
    }

    public double getFare() {
        return fare;
    }

    public double getPartnerCommission() {
        return partnerCommission;
    }

    public double getPromoAmount() {
        return promoAmount;
    }

    public double getTotal() {
        return total;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getNetEarning() {
        return netEarning;
    }

    public double getGrossEarning() {
        return grossEarning;
    }

    public double getRidePayment() {
        return ridePayment;
    }

    public double getTransactionFee() {
        return transactionFee;
    }

    public double getDriveDeduction() {
        return driveDeduction;
    }

    /**
     * This getter is named getTechFeeActive, not isTechFeeActive like the other flags, so callers
     * must use this name.
     */
    public boolean getTechFeeActive() {
        return techFeeActive;
    }

    public double getTechFee() {
        return techFee;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public double getRushHour() {
        return rushHour;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public boolean isTaxActive() {
        return taxActive;
    }

    public double getTax() {
        return tax;
    }

    public boolean isAirportActive() {
        return airportActive;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public boolean isMeetDriverActive() {
        return meetDriverActive;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public boolean isTipActive() {
        return tipActive;
    }

    public double getTip() {
        return tip;
    }

    public boolean isTollFeeActive() {
        return tollFeeActive;
    }

    public double getTollFee() {
        return tollFee;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getCashReceived() {
        return cashReceived;
    }
}
