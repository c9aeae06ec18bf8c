/*
 * Holds the driver-info reply, which get builds in one step by parsing String.valueOf(json) with a
 * fresh default Gson. Gson fills the fields by reflection, and the getters hand them out as they
 * are, possibly null.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * The reply to "getDriverInfo": the driver's profile, operation, fleet settings and the fleet's
 * vehicle types.
 */
public class DriverInfoResponse {

    private UserInfo userInfo;
    private DriverStatusEvent operation;
    private FleetInfo fleetInfo;
    private List<VehicleType> vehicleTypes;

    public static DriverInfoResponse get(Object json) {
        // A null argument becomes the text "null", which Gson parses to a null result rather than
        // an object.
        return new Gson().fromJson(String.valueOf(json), DriverInfoResponse.class);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DriverStatusEvent getOperation() {
        return operation;
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }
}
