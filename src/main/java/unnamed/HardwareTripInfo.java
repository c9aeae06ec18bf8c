/*
 * A read-only trip record with no constructor or setters. Its fields come only from
 * deserialization and stay 0.0 or null when absent, and _hwData keeps the meter's raw record as a
 * string.
 */
package unnamed;

/**
 * A trip record from a hardware meter: distance, amount, end position and the raw record
 * (_hwData), which is passed on to the server.
 */
public class HardwareTripInfo {

    private double distance;
    private double amount;
    private double endLatitude;
    private double endLongitude;
    private String _hwData;

    public double getDistance() {
        return distance;
    }

    public double getAmount() {
        return amount;
    }

    public double getEndLatitude() {
        return endLatitude;
    }

    public double getEndLongitude() {
        return endLongitude;
    }

    public String get_hwData() {
        return _hwData;
    }
}
