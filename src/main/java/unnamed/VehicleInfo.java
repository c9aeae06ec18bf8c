/*
 * Immutable record of the driver's current vehicle, set once by the constructor. The argument
 * order is type, vehicleId, plateNumber, vhcId, so the tests' ("Sedan", "v1", "TAXI 101", "101")
 * gives plate "TAXI 101" and vhcId "101".
 */
package unnamed;

/**
 * The vehicle the driver drives now, as "setVehicle" returns it under "vehicle" and as
 * DeviceDatabase stores it. type is the vehicle type's name.
 */
public class VehicleInfo {

    private String type;
    private String vehicleId;
    private String plateNumber;
    private String vhcId;

    public VehicleInfo(String type, String vehicleId, String plateNumber, String vhcId) {
        this.type = type;
        this.vehicleId = vehicleId;
        this.plateNumber = plateNumber;
        this.vhcId = vhcId;
    }

    public String getType() {
        return type;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getVhcId() {
        return vhcId;
    }
}
