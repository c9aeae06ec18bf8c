/*
 * Turns an encoded polyline string into map points. decodePolyLineDirection loops over the text,
 * pulling a latitude delta and then a longitude delta from nextValue and adding each to a running
 * sum. A one-element array serves as a cursor that nextValue advances, so both reads share one
 * position.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineDecoder {

    private PolylineDecoder() {
    }

    /**
     * Decodes an encoded polyline (as in a directions route's overview_polyline): each point is
     * the previous one plus a signed latitude and longitude delta in 1e-5 degrees, written in
     * 5-bit chunks offset by 63.
     */
    public static List<LatLng> decodePolyLineDirection(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        int[] position = {0};
        int lat = 0;
        int lng = 0;
        while (position[0] < encoded.length()) {
            lat += nextValue(encoded, position);
            lng += nextValue(encoded, position);
            // The sums are in 1e-5 degrees: a running latitude of 3850000 gives 38.5.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /** Reads the value at position[0] and moves position[0] past it. */
    private static int nextValue(String encoded, int[] position) {
        int shift = 0;
        int value = 0;
        int chunk;
        do {
            // Bit 0x20 of a chunk means another chunk follows; a text that ends inside a value
            // makes charAt throw.
            chunk = encoded.charAt(position[0]++) - 63;
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        // The low bit carries the sign: 4 decodes to 2, and 3 decodes to ~1, which is -2.
        return (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
    }
}
