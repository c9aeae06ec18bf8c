/*
 * Immutable pair of a booking's tracked LatLng path and its total distance. The list is stored and
 * returned as the same reference, so a caller's later changes to it show through here.
 */
package unnamed;

import com.google.maps.model.LatLng;

import java.util.List;

/**
 * The positions tracked for a booking since pickup and the distance they add up to.
 */
public class WayPointsInfo {

    private final List<LatLng> tripLocation;
    private final double distance;

    public WayPointsInfo(List<LatLng> tripLocation, double distance) {
        this.tripLocation = tripLocation;
        this.distance = distance;
    }

    public List<LatLng> getTripLocation() {
        return tripLocation;
    }

    public double getDistance() {
        return distance;
    }
}
