/*
 * One view of a provider's map, so screens drive either provider through the same calls. Positions
 * and bounds always go in as the Google LatLng types, whichever provider is shown. addMarker and
 * addPolyline return a plain Object, since the two providers' markers and lines share no type;
 * callers sort them out with instanceof, as MarkerSpec and MarkerAnimator do.
 */
package unnamed;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.mapprovider.map.QUpMap;

/**
 * A map fragment that QUpMap hosts: Google's or Tencent's. addMarker and addPolyline return the
 * provider's own marker or line, or null / the options while the provider's map is not there.
 */
public interface MapInterface {
    void setListener(QUpMap.MapListener listener);

    void setFocus(Point point);

    void setGestureEnable(boolean enable);

    LatLng target();

    void newLatLngZoom(LatLng latLng, boolean animation);

    void newLatLngBounds(LatLngBounds latLngBounds);

    void newLatLngBounds(LatLngBounds latLngBounds, int px);

    Object addMarker(MarkerSpec markerSpec);

    void setMyLocationEnabled(boolean myLocationEnabled);

    void setOnMarkerClickListener();

    void setRotateGesturesEnabled(boolean enable);

    Object addPolyline(PolylineOptions polylineOptions);
}
