/*
 * Builds a trip-end record from a MeterData reading and an optional Location. It copies the three
 * amounts and serializes the whole reading with a default Gson into _hwData. All values are fixed
 * at construction and are read back through getters.
 */
package unnamed;

import android.location.Location;

import com.google.gson.Gson;

/**
 * What a hardware meter reports when it ends a trip: distance, fare (money) and extras, the
 * drop-off position and the meter's raw record (_hwData), which is passed on to the server.
 */
public class HardwareMeterInfo {

    private double distance;
    private double money;
    private double extra;
    private double latitude;
    private double longitude;
    private String _hwData;

    /** The meter's last reading at the driver's last fix (none: 0, 0); the raw record is that reading. */
    public HardwareMeterInfo(MeterData data, Location location) {
        distance = data.getDistance();
        money = data.getMoney();
        extra = data.getExtra();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        // The raw record is the JSON of every MeterData field, so it grows if MeterData gains
        // fields.
        _hwData = new Gson().toJson(data);
    }

    public double getDistance() {
        return distance;
    }

    public double getMoney() {
        return money;
    }

    public double getExtra() {
        return extra;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String get_hwData() {
        return _hwData;
    }
}
