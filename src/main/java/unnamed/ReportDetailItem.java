/*
 * Holds one ticket row of a tickets report: its identifiers, and the fare with each fee, deduction
 * and earning figure in the ticket's currency. Gson fills the private fields by name from the
 * server's JSON, so each field name is the key it reads. A key the reply lacks leaves its field at
 * 0, false or null. The getters only read, and nothing here computes or checks the amounts.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * One completed ticket of a tickets report ("listTicketsReport" response.ticket).
 */
public class ReportDetailItem {

    private String bookId;
    private String completedTime;
    private String currencyISO;
    private String paidBy;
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
    private double tip;
    private double rushHour;
    private double heavyTraffic;
    private double airportSurcharge;
    private double meetDriverFee;
    private double tollFee;
    private double serviceFee;
    /**
     * This field is singular here, while the report total spells its field otherFees, so the two
     * classes read different keys.
     */
    private double otherFee;
    private double tax;
    private boolean techFeeActive;
    private double techFee;

    /**
     * Parses the whole ticket array at once. The anonymous TypeToken subclass keeps the
     * List<ReportDetailItem> element type, which a plain class literal would lose to erasure.
     * String.valueOf lets the caller pass either a JSONArray or a String.
     */
    public static List<ReportDetailItem> get(Object json) {
        return new Gson().fromJson(String.valueOf(json), new TypeToken<List<ReportDetailItem>>() {
        }.getType());
    }

    public String getBookId() {
        return bookId;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public String getPaidBy() {
        return paidBy;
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

    public double getTip() {
        return tip;
    }

    public double getRushHour() {
        return rushHour;
    }

    public double getHeavyTraffic() {
        return heavyTraffic;
    }

    public double getAirportSurcharge() {
        return airportSurcharge;
    }

    public double getMeetDriverFee() {
        return meetDriverFee;
    }

    public double getTollFee() {
        return tollFee;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public double getOtherFee() {
        return otherFee;
    }

    public double getTax() {
        return tax;
    }

    public boolean isTechFeeActive() {
        return techFeeActive;
    }

    public double getTechFee() {
        return techFee;
    }
}
