/*
 * Callbacks for the in-car meter: one for ride state changes, and one for meter readings together
 * with the hardware status text.
 */
package unnamed;

/**
 * Hears a partner's in-car system through ConnectionManager: ride changes and the car's meter
 * data with its hardware status ("txghw_not_c" when the hardware is gone).
 */
public interface RideCarListener {
    void onRideChanged(RideChangedEvent event);

    void onCarChanged(MeterData meterData, String currentHwStatus);
}
