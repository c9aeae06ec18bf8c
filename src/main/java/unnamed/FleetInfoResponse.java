/*
 * Parses the on-board fleet info reply from any object's text with a fresh default Gson. Both
 * flags read false when the reply omits them.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "getFleetInfo" for a booking on board: whether the driver may edit the destination
 * and whether the on-board timer shows.
 */
public class FleetInfoResponse {

    private boolean editDestination;
    private boolean pobTimer;

    public static FleetInfoResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), FleetInfoResponse.class);
    }

    public boolean isEditDestination() {
        return editDestination;
    }

    public boolean isPobTimer() {
        return pobTimer;
    }
}
