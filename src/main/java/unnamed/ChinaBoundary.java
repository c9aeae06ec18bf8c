/*
 * Answers one yes-or-no question about a map position with a plain rectangle test on latitude and
 * longitude, inclusive at all four edges; a null position is never inside.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

/**
 * Tells whether a position lies in China, by China's bounding box. The box also takes in some
 * border land of the neighbours; that is good enough to choose the map provider.
 */
public final class ChinaBoundary {
    private static final double MIN_LAT = 18.15;
    private static final double MAX_LAT = 53.56;
    private static final double MIN_LNG = 73.49;
    private static final double MAX_LNG = 134.78;

    private ChinaBoundary() {
    }

    /**
     * Latitude 39.9 and longitude 116.4 lie within both ranges, so they give true.
     */
    public static boolean contains(Context context, LatLng position) {
        return position != null
                && position.latitude >= MIN_LAT && position.latitude <= MAX_LAT
                && position.longitude >= MIN_LNG && position.longitude <= MAX_LNG;
    }
}
