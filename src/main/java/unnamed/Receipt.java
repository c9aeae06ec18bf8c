/*
 * Data holder for one receipt. Most fields have only getters and keep their defaults (0, false,
 * null) unless filled from outside. fare, otherFees, tip and distanceTour also have setters. Each
 * setter changes only its own field, and total is never recomputed here, so a caller that edits
 * fare or tip must deal with the total itself.
 */
package unnamed;

import java.io.Serializable;

/**
 * The fare breakdown dispatch returns for a dropped-off booking ("drop", "getFleetFareForHW") and
 * lists in the receipt history. Amounts are in the booking's currency. Serializable so the
 * history can hand one to the detail screen.
 */
public class Receipt implements Serializable {

    private String bookId;
    private String currencyISO;
    private double fare;
    private double otherFees;
    private double tip;
    private double distanceTour;
    private double minimum;
    private double techFee;
    private double tax;
    private double bookingFee;
    private double tollFee;
    private double meetDriverFee;
    private double airportFee;
    private double total;
    private int paymentType;
    private String time;
    /**
     * Serializing a receipt also serializes the two addresses, so Address must be Serializable as
     * well, or writing a receipt fails.
     */
    private Address pickup;
    private Address destination;

    private boolean editBasicFare;
    private boolean editOtherFees;
    private boolean otherFeeActive;
    private boolean addNote;

    /**
     * getHeavyTraffic returns the stored amount whether or not the flag is set.
     */
    private boolean heavyTrafficActive;
    private double heavyTraffic;

    // Surcharge: a fixed amount (rushHour) or, when surchargeType is "percent", surchargeFee
    // percent of the fare.
    private boolean rushHourActive;
    private double rushHour;
    private String surchargeType;
    /**
     * The class applies neither surcharge; its getters only report the stored values.
     */
    private double surchargeFee;

    /**
     * Stored as text; nothing here reads or checks their content.
     */
    private String qrName;
    private String qrImage;

    public String getBookId() {
        return bookId;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public double getFare() {
        return fare;
    }

    public void setFare(double fare) {
        this.fare = fare;
    }

    public double getOtherFees() {
        return otherFees;
    }

    public void setOtherFees(double otherFees) {
        this.otherFees = otherFees;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }

    public double getTechFee() {
        return techFee;
    }

    public double getTax() {
        return tax;
    }

    public double getBookingFee() {
        return bookingFee;
    }

    public double getTollFee() {
        return tollFee;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public double getAirportFee() {
        return airportFee;
    }

    public double getTotal() {
        return total;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public String getTime() {
        return time;
    }

    public Address getPickup() {
        return pickup;
    }

    public Address getDestination() {
        return destination;
    }

    public double getMinimum() {
        return minimum;
    }

    public boolean isEditBasicFare() {
        return editBasicFare;
    }

    public boolean isEditOtherFees() {
        return editOtherFees;
    }

    public boolean isOtherFeeActive() {
        return otherFeeActive;
    }

    public boolean isAddNote() {
        return addNote;
    }

    public boolean isHeavyTrafficActive() {
        return heavyTrafficActive;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public boolean isRushHourActive() {
        return rushHourActive;
    }

    public double getRushHour() {
        return rushHour;
    }

    public String getSurchargeType() {
        return surchargeType;
    }

    public double getSurchargeFee() {
        return surchargeFee;
    }

    public String getQrName() {
        return qrName;
    }

    public String getQrImage() {
        return qrImage;
    }
}
