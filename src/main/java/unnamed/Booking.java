/*
 * Gson maps these fields to and from JSON in both directions: get and getList parse reply text,
 * and toJson writes the whole object back. The trip-progress fields have setters, so the app
 * changes its own copy as the job advances and can store it again. Equality and hash depend on
 * bookId alone, so an updated copy of a job matches the old one in lists and sets.
 */
package unnamed;

import android.text.TextUtils;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A job as dispatch sends it ("rqJob", "assignedJob", "getMyTrips") and as the app keeps it. The
 * JSON keys are the field names. Status: 1 booked, 2 on the way, 3 passenger on board, 4 and 6
 * dropped off with the receipt pending. Two bookings are equal when their book ids are, so one
 * job counts once in the service's offer queues and in the stored list.
 */
public class Booking {

    private String bookId;
    private String fleetId;
    private String corporateId;
    private int status;
    /**
     * Has a setter and no getter here, so it is read only through the JSON from toJson.
     */
    private int updateStatus;
    /**
     * Plain booleans: a key absent from the JSON means false.
     */
    private boolean startTrip;
    /**
     * Read by getStatusString only while status is 2, to tell arrived from on the way.
     */
    private boolean arrived;
    private boolean showNavigate;
    private boolean assignedJob;
    private int canceled;
    private String bookFrom;
    private String offerInterval;

    private Address pickup;
    private Address destination;
    /**
     * Null when the JSON has no such key, not an empty list.
     */
    private List<Address> extraDestination;
    private String pickUpTime;
    private String vehicleType;
    private String note;
    private List<AddlService> services;
    private boolean serviceActive;

    private String psgName;
    private String psgPhone;
    private String psgUserId;
    private String psgFleetId;
    private int rank;

    // Meet & greet: 0 on curb, 1 meet and greet.
    private int type;
    private String airline;
    private String flightNumber;
    private String ident;
    // Epoch seconds.
    private long departureTime;
    private long arrivalTime;

    private String currencyISO;
    private double fare;
    private double tip;
    private String promoValue;
    private String packageRateName;
    // 4 is a round trip.
    private int typeMode;
    // 1 is an affiliate booking.
    private int pricingType;
    private boolean dispatchRideSharing;

    private boolean shareLocation;
    private boolean shareTimeout;
    // The passenger's shared position, longitude first.
    private double[] geo;

    /**
     * String.valueOf accepts a JSONObject or a string; unknown keys are skipped and missing ones
     * keep Java defaults, so status reads 0 and lists read null.
     */
    public static Booking get(Object json) {
        return new Gson().fromJson(String.valueOf(json), Booking.class);
    }

    /**
     * The TypeToken keeps the element type, so the list holds Booking objects rather than Gson's
     * generic maps.
     */
    public static List<Booking> getList(Object json) {
        return new Gson().fromJson(String.valueOf(json), new TypeToken<List<Booking>>() {
        }.getType());
    }

    /**
     * Null fields are left out, as Gson does by default, and the text can be read back with get or
     * getList.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * The title of the booking's current step.
     */
    public int getStatusString() {
        // Example: status 2 with arrived true gives arrived, with arrived false on the way; status
        // 3 gives passenger on board; 1, 4, 6 and any unknown value, 0 included, give booked.
        switch (status) {
            case 2:
                return arrived ? R.string.arrived : R.string.on_the_way;
            case 3:
                return R.string.psg_on_board;
            default:
                return R.string.booked;
        }
    }

    public boolean hasFlightInfo() {
        // isEmpty is true for null and for zero length, so only a flight number with characters
        // counts.
        return !TextUtils.isEmpty(flightNumber);
    }

    public String getAirlineAndFlight() {
        // Example: airline AB and flight 12 give "AB 12"; no airline gives "12"; an airline with a
        // null flight number gives "AB " with a trailing space.
        return (TextUtils.isEmpty(airline) ? "" : airline + " ") + (flightNumber == null ? "" : flightNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any object that is not a Booking, null included, is unequal.
        if (!(o instanceof Booking)) return false;
        Booking other = (Booking) o;
        // Only bookId is compared: the same job with a different status is equal, and two bookings
        // without an id are equal too.
        return bookId == null ? other.bookId == null : bookId.equals(other.bookId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0, so all id-less bookings share one bucket.
        return bookId == null ? 0 : bookId.hashCode();
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getCorporateId() {
        return corporateId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean isStartTrip() {
        return startTrip;
    }

    public void setIsStartTrip(boolean startTrip) {
        this.startTrip = startTrip;
    }

    public boolean isArrived() {
        return arrived;
    }

    public void setIsArrived(boolean arrived) {
        this.arrived = arrived;
    }

    public boolean isShowNavigate() {
        return showNavigate;
    }

    public void setShowNavigate(boolean showNavigate) {
        this.showNavigate = showNavigate;
    }

    public void setAssignedJob(boolean assignedJob) {
        this.assignedJob = assignedJob;
    }

    public int getCanceled() {
        return canceled;
    }

    public void setCanceled(int canceled) {
        this.canceled = canceled;
    }

    public String getBookFrom() {
        return bookFrom;
    }

    public String getOfferInterval() {
        return offerInterval;
    }

    public void setOfferInterval(String offerInterval) {
        this.offerInterval = offerInterval;
    }

    public Address getPickup() {
        return pickup;
    }

    public void setPickup(Address pickup) {
        this.pickup = pickup;
    }

    public Address getDestination() {
        return destination;
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    /**
     * Returns the list itself, so a caller's change alters this booking.
     */
    public List<Address> getExtraDestination() {
        return extraDestination;
    }

    public void setExtraDestination(List<Address> extraDestination) {
        this.extraDestination = extraDestination;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<AddlService> getServices() {
        return services;
    }

    public void setServices(List<AddlService> services) {
        this.services = services;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public void setServiceActive(boolean serviceActive) {
        this.serviceActive = serviceActive;
    }

    public String getPsgName() {
        return psgName;
    }

    public String getPsgPhone() {
        return psgPhone;
    }

    public void setPsgPhone(String psgPhone) {
        this.psgPhone = psgPhone;
    }

    public String getPsgUserId() {
        return psgUserId;
    }

    public String getPsgFleetId() {
        return psgFleetId;
    }

    public int getRank() {
        return rank;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getCurrencyISO() {
        return currencyISO;
    }

    public double getFare() {
        return fare;
    }

    public double getTip() {
        return tip;
    }

    public void setTip(double tip) {
        this.tip = tip;
    }

    public String getPromoValue() {
        return promoValue;
    }

    public String getPackageRateName() {
        return packageRateName;
    }

    public int getTypeMode() {
        return typeMode;
    }

    public int getPricingType() {
        return pricingType;
    }

    public boolean isDispatchRideSharing() {
        return dispatchRideSharing;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public boolean isShareTimeout() {
        return shareTimeout;
    }

    public void setShareTimeout(boolean shareTimeout) {
        this.shareTimeout = shareTimeout;
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes this booking's position.
     */
    public double[] getGeo() {
        return geo;
    }

    /**
     * Keeps the caller's array, so later writes to it show here.
     */
    public void setGeo(double[] geo) {
        this.geo = geo;
    }
}
