/*
 * Parses the fleet fare reply from any object's text with a fresh default Gson. returnCode stays 0
 * and getData returns null when the reply lacks those keys.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "getFleetFareForHW": return code 1 and the receipt priced by the fleet.
 */
public class FareResponse {

    private int returnCode;
    private Receipt data;

    public static FareResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), FareResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Receipt getData() {
        return data;
    }
}
