/*
 * Adapts a Play services task success callback to a LocationCallback: each success result is cast
 * to Location and passed to onLocationChanged.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.mivitra.mapprovider.map.LocationProvider.LocationCallback;

public final class LocationSuccessListener implements OnSuccessListener {
    private final LocationCallback callback;

    private LocationSuccessListener(LocationCallback callback) {
        this.callback = callback;
    }

    public static OnSuccessListener create(LocationCallback callback) {
        return new LocationSuccessListener(callback);
    }

    @Override
    public void onSuccess(Object object) {
        // A result that is not a Location throws ClassCastException here; null is passed on as is.
        this.callback.onLocationChanged((Location) object);
    }
}
