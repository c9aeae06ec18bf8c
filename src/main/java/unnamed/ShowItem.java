/*
 * An immutable pair: the label shown to the driver and the fleet id chosen with it.
 */
package unnamed;

/**
 * A fleet in the fleet-code picker: the name shown and the fleet id it fills in.
 */
public class ShowItem {

    private final String showName;
    private final String fleetId;

    public ShowItem(String showName, String fleetId) {
        this.showName = showName;
        this.fleetId = fleetId;
    }

    public String getShowName() {
        return showName;
    }

    public String getFleetId() {
        return fleetId;
    }
}
