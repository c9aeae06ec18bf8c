/*
 * Read-only vehicle-type settings with no constructor or setters, so every field keeps its Java
 * default (a null name, false flags) unless a reflection-based parser fills it.
 */
package unnamed;

/**
 * A fleet vehicle type ("getDriverInfo", "changeSettingVT"). Bookings name their type by name.
 * ea shows the estimated fare; hideDesRV and hideDesOD hide the destination of reserved and of
 * on-demand bookings.
 */
public class VehicleType {

    private String name;
    private boolean ea;
    private boolean hideDesRV;
    private boolean hideDesOD;

    public String getName() {
        return name;
    }

    public boolean isEa() {
        return ea;
    }

    public boolean isHideDesRV() {
        return hideDesRV;
    }

    public boolean isHideDesOD() {
        return hideDesOD;
    }
}
