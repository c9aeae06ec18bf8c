/*
 * Holds one listed car; nothing here sets its fields, and toString feeds the plate list's filter.
 */
package unnamed;

/**
 * One car of the fleet as "getCars" lists it; _id is what "setVehicle" takes.
 */
public class CarInfo {

    private String _id;
    private String plateNumber;
    private String vhcId;
    private VehicleType type;

    public String get_id() {
        return _id;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getVhcId() {
        return vhcId;
    }

    public VehicleType getType() {
        return type;
    }

    /**
     * The plate number, which the plate list's search filters on.
     */
    @Override
    public String toString() {
        // String.valueOf turns a missing plate into the text "null" instead of throwing.
        return String.valueOf(plateNumber);
    }
}
