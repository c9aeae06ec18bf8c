/*
 * Compares the server's setting revisions against the cached ones to decide whether to reload.
 */
package unnamed;

/**
 * Revision numbers of the settings the server holds for the driver, sent with each login. The
 * app reloads driver info when a revision differs from the cached one.
 */
public class RvsSetting {

    private long fleetInfo;
    private long driverInfo;
    private long vehicleType;

    public boolean isChanged(RvsSetting cached) {
        // A null cache counts as changed, so the first login always reloads. After that, a
        // difference in any one of the three revisions triggers a reload.
        return cached == null || fleetInfo != cached.fleetInfo || driverInfo != cached.driverInfo
                || vehicleType != cached.vehicleType;
    }
}
