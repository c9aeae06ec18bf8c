/*
 * Holds the fleet's switches and values as parsed from the settings replies. The class has only
 * getters, so every field comes from deserialization and stays 0, false or null when absent. The
 * nested Arrive block is flattened through getArriveValue and isArriveLimited; these read 0 and
 * false when no arrive block came, so callers need no null check for it. Lists and nested models
 * such as paymentClearanceHouses and noShowModel are handed out as they are and may be null.
 */
package unnamed;

import java.util.List;

/**
 * The fleet's settings as "getDriverInfo" and "changeSettingPayment" send them. The driver config
 * keys are those of the "changeConfigDrv" push, arrive included.
 */
public class FleetInfo {

    private boolean carHailing;
    private boolean licensePlate;
    private boolean standInQueue;
    private boolean hardwareMeter;
    // A meter must end the trip; the driver cannot drop off by hand.
    private boolean forceMeter;
    private boolean format24Hour;
    private int multipleOptions;
    private int googleAddress;
    private boolean showEnterCard;
    /**
     * Gson fills this package-private nested class's private fields by reflection; it is read only
     * through the two arrive getters below.
     */
    private Arrive arrive;
    private boolean switchMap;
    /**
     * DriverInfoResponse.get parses with a default Gson, so JSON keys must match field names
     * exactly, capitals included, as in SOSTurnOn and SOSDefault.
     */
    private boolean SOSTurnOn;
    private String SOSDefault;
    private String phone;
    private boolean showDriverDeduc;
    private boolean showTransactionFee;
    private boolean showPromo;
    private boolean addBannersOn;
    private boolean starRating;
    private boolean avatarEditable;
    private NoShowModel noShowModel;
    private int forceOpenValue;
    // The card gateways the fleet takes payments through.
    private List<String> paymentClearanceHouses;

    /**
     * How long after starting a trip the driver may press arrived (seconds), and whether that
     * limit applies.
     */
    static class Arrive {
        private int value;
        private boolean isLimited;
    }

    public boolean isCarHailing() {
        return carHailing;
    }

    public boolean isLicensePlate() {
        return licensePlate;
    }

    public boolean isStandInQueue() {
        return standInQueue;
    }

    public boolean isHardwareMeter() {
        return hardwareMeter;
    }

    public boolean isForceMeter() {
        return forceMeter;
    }

    public boolean isFormat24Hour() {
        return format24Hour;
    }

    public int getMultipleOptions() {
        return multipleOptions;
    }

    public int getGoogleAddress() {
        return googleAddress;
    }

    public boolean isShowEnterCard() {
        return showEnterCard;
    }

    /**
     * With an arrive block of value 30 and isLimited true, this gives 30 and isArriveLimited gives
     * true; with no block at all, 0 and false.
     */
    public int getArriveValue() {
        return arrive == null ? 0 : arrive.value;
    }

    public boolean isArriveLimited() {
        return arrive != null && arrive.isLimited;
    }

    public boolean isSwitchMap() {
        return switchMap;
    }

    public boolean isSOSTurnOn() {
        return SOSTurnOn;
    }

    public String getSOSDefault() {
        return SOSDefault;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isShowDriverDeduc() {
        return showDriverDeduc;
    }

    public boolean isShowTransactionFee() {
        return showTransactionFee;
    }

    public boolean isShowPromo() {
        return showPromo;
    }

    public boolean isAddBannersOn() {
        return addBannersOn;
    }

    public boolean isStarRating() {
        return starRating;
    }

    public boolean isAvatarEditable() {
        return avatarEditable;
    }

    public NoShowModel getNoShowModel() {
        return noShowModel;
    }

    public int getForceOpenValue() {
        return forceOpenValue;
    }

    /**
     * This is null when the fleet sends no list.
     */
    public List<String> getPaymentClearanceHouses() {
        return paymentClearanceHouses;
    }
}
