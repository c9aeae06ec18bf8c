/*
 * Implements MapInterface with a Tencent MapView wrapped in a ChinaBoundaryTouchView. Every setter
 * first stores its value in a field and applies it to the live view only when one exists.
 * onCreateView then replays the stored markers, camera target, gesture flag and focus point. So
 * callers may configure the map before its view is created or after it is recreated, and the
 * listener hears onMapLoaded right after each view is made.
 */
package unnamed;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.mapprovider.map.QUpMap;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.view.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tencent map in a support fragment, for positions in China. The screens speak Google's
 * LatLng; this fragment turns it into Tencent's. The map is ready as soon as its view is made.
 */
public class TencentMapFragment extends Fragment implements MapInterface {
    private static final float ZOOM = 16f;
    /**
     * The padding, in dp, that newLatLngBounds uses when no pixel value is given.
     */
    private static final int BOUNDS_PADDING_DP = 48;

    private MapView mapView;
    private ChinaBoundaryTouchView touchView;
    @Nullable
    private QUpMap.MapListener listener;

    /**
     * Every marker ever added, kept so that onCreateView can draw them again on a new MapView.
     */
    private final List<MarkerSpec<?>> markers = new ArrayList<>();
    /**
     * The last requested camera center; target() returns it while there is no view.
     */
    private LatLng target;
    private boolean gestureEnable;
    private Point focus;

    @Override
    public void setListener(QUpMap.MapListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mapView = new MapView(getContext());
        for (MarkerSpec<?> spec : markers) {
            draw(spec);
        }
        if (target != null) {
            // Replayed targets use the fixed zoom. So a view made after newLatLngBounds centers on
            // the bounds' center at zoom 16 rather than fitting the bounds.
            mapView.moveCamera(toTencent(target), ZOOM);
        }
        touchView = new ChinaBoundaryTouchView(getContext());
        touchView.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        touchView.setGestureEnabled(gestureEnable);
        touchView.setCenterCoordinates(focus);
        return touchView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            // This fires after every view creation, including recreations, not only the first.
            listener.onMapLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        // Later calls see a null mapView and only update the stored state.
        mapView = null;
        super.onDestroyView();
    }

    private static com.tencent.mapsdk.raster.model.LatLng toTencent(LatLng latLng) {
        return new com.tencent.mapsdk.raster.model.LatLng(latLng.latitude, latLng.longitude);
    }

    @SuppressWarnings("unchecked")
    private Marker draw(MarkerSpec<?> spec) {
        Marker marker = mapView.addMarker(new com.tencent.mapsdk.raster.model.LatLng(spec.lat, spec.lon));
        // A bitmap icon wins over the resource id when both are set.
        if (spec.icon != null) {
            marker.setIcon(spec.icon);
        } else {
            marker.setIcon(spec.resId);
        }
        marker.setAnchor(spec.u, spec.v);
        marker.setAlpha(spec.alpha);
        marker.setTitle(spec.title);
        ((MarkerSpec<Object>) spec).setObject(marker);
        return marker;
    }

    @Override
    public void setFocus(Point point) {
        focus = point;
        if (touchView != null) {
            touchView.setCenterCoordinates(point);
        }
    }

    @Override
    public void setGestureEnable(boolean enable) {
        gestureEnable = enable;
        if (touchView != null) {
            touchView.setGestureEnabled(enable);
        }
    }

    @Override
    public LatLng target() {
        if (mapView != null) {
            com.tencent.mapsdk.raster.model.LatLng center = mapView.getMapCenter();
            // A live view answers with its real center, which may differ from target after the
            // user pans the map.
            return new LatLng(center.getLatitude(), center.getLongitude());
        }
        return target;
    }

    /**
     * The camera moves at once, animated or not.
     */
    @Override
    public void newLatLngZoom(LatLng latLng, boolean animation) {
        target = latLng;
        if (mapView != null) {
            mapView.moveCamera(toTencent(latLng), ZOOM);
        }
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds) {
        // Converts 48 dp to pixels; at a density of 3.0 the padding is 144 px.
        newLatLngBounds(latLngBounds, (int) (BOUNDS_PADDING_DP * getResources().getDisplayMetrics().density));
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds, int px) {
        target = latLngBounds.getCenter();
        if (mapView != null) {
            mapView.moveCamera(toTencent(latLngBounds.southwest), toTencent(latLngBounds.northeast), px);
        }
    }

    @Override
    public Object addMarker(MarkerSpec markerSpec) {
        markers.add(markerSpec);
        // Gives the spec a reference to the shared list, which is the same list for every marker
        // on this map.
        markerSpec.shownOn = markers;
        // Before a view exists, the marker is only queued and null is returned; onCreateView draws
        // it later.
        return mapView != null ? draw(markerSpec) : null;
    }

    /**
     * The stand-in map has no location layer, no marker taps and no rotation, so these three
     * have nothing to switch.
     */
    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
    }

    @Override
    public void setOnMarkerClickListener() {
    }

    @Override
    public void setRotateGesturesEnabled(boolean enable) {
    }

    @Override
    public Object addPolyline(PolylineOptions polylineOptions) {
        if (mapView == null) {
            // Without a view, the options come back unchanged and nothing is queued, unlike
            // markers.
            return polylineOptions;
        }
        List<com.tencent.mapsdk.raster.model.LatLng> points = new ArrayList<>();
        for (LatLng point : polylineOptions.getPoints()) {
            points.add(toTencent(point));
        }
        // Returns the Tencent polyline, with the options' color and width passed through.
        return mapView.addPolyline(points, polylineOptions.getColor(), polylineOptions.getWidth());
    }
}
