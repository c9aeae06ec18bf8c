/*
 * Implements MapInterface over a Play services MapView that it builds in code, wrapped in a
 * ChinaBoundaryTouchView that receives the gesture flag and the focus point. Every setter first
 * records its value in a field and applies it only while googleMap is non-null. onMapReady then
 * replays the recorded my-location, rotate, marker-click, marker and camera state, so screens may
 * call in any order before the map exists. onDestroyView drops both the view and the map, after
 * which calls only record again until the next view's onMapReady.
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.mapprovider.map.QUpMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Google's map in a support fragment: Play services' MapView, whose lifecycle this fragment
 * forwards. The markers and the camera asked for are kept here and drawn when the GoogleMap
 * arrives. Without Play services the map never arrives; the listener then hears onMapLoaded at
 * once and the screens go on with their markers kept as specs.
 */
public class GoogleMapFragment extends Fragment implements MapInterface, OnMapReadyCallback {
    /**
     * This zoom is used for every single-point camera move, whether asked for live or replayed in
     * onMapReady.
     */
    private static final float ZOOM = 16f;
    /**
     * Converted to pixels by the screen density: at density 3.0 the padding is 144 px.
     */
    private static final int BOUNDS_PADDING_DP = 48;

    private MapView mapView;
    private ChinaBoundaryTouchView touchView;
    @Nullable
    private GoogleMap googleMap;
    @Nullable
    private QUpMap.MapListener listener;
    /**
     * This flag is never reset, so onMapLoaded reaches the listener at most once per fragment,
     * even when both the missing-services path and the map's loaded callback fire, or the view is
     * recreated.
     */
    private boolean loaded;

    /**
     * Holds every spec passed to addMarker, so onMapReady can draw those added before the map
     * existed.
     */
    private final List<MarkerSpec<?>> markers = new ArrayList<>();
    /**
     * The last camera target asked for; a bounds request keeps only its center.
     */
    private LatLng target;
    private boolean myLocationEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean markerClicksConsumed;
    /**
     * gestureEnable and focus are kept so that onCreateView can hand them to a touch view created
     * after the setters ran.
     */
    private boolean gestureEnable;
    private Point focus;

    @Override
    public void setListener(QUpMap.MapListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The MapView is built in code and must get onCreate before getMapAsync; the lifecycle
        // overrides below forward the rest of its calls.
        mapView = new MapView(getContext());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        touchView = new ChinaBoundaryTouchView(getContext());
        touchView.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        touchView.setGestureEnabled(gestureEnable);
        touchView.setCenterCoordinates(focus);
        return touchView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener only hears this if setListener ran before the view was created; a listener
        // set later is not told.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) != ConnectionResult.SUCCESS) {
            notifyLoaded();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // googleMap is stored first because draw and setOnMarkerClickListener below both need it.
        googleMap = map;
        map.setMyLocationEnabled(myLocationEnabled);
        map.getUiSettings().setRotateGesturesEnabled(rotateGesturesEnabled);
        if (markerClicksConsumed) {
            setOnMarkerClickListener();
        }
        // Draws every recorded spec, including those whose addMarker call returned null, and binds
        // each spec to its new Google marker.
        for (MarkerSpec<?> spec : markers) {
            draw(spec);
        }
        // The target is replayed as a point at ZOOM with no animation, so an earlier bounds
        // request comes back as its center at ZOOM, not fitted to the bounds.
        if (target != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, ZOOM));
        }
        map.setOnMapLoadedCallback(this::notifyLoaded);
    }

    private void notifyLoaded() {
        if (!loaded && listener != null) {
            loaded = true;
            listener.onMapLoaded();
        }
    }

    @SuppressWarnings("unchecked")
    private Marker draw(MarkerSpec<?> spec) {
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(spec.lat, spec.lon))
                .anchor(spec.u, spec.v)
                .alpha(spec.alpha)
                .title(spec.title);
        if (spec.icon != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(spec.icon));
        } else if (spec.resId != 0) {
            options.icon(BitmapDescriptorFactory.fromResource(spec.resId));
        }
        Marker marker = googleMap.addMarker(options);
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

    /**
     * The camera's target, or before the map is there the last target asked for.
     */
    @Override
    public LatLng target() {
        if (googleMap != null) {
            return googleMap.getCameraPosition().target;
        }
        return target;
    }

    @Override
    public void newLatLngZoom(LatLng latLng, boolean animation) {
        // Recorded even while the map exists, so both target() before a new map and the replay in
        // onMapReady use it.
        target = latLng;
        if (googleMap != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM), animation);
        }
    }

    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds) {
        int px = (int) (BOUNDS_PADDING_DP * getResources().getDisplayMetrics().density);
        newLatLngBounds(latLngBounds, px);
    }

    /**
     * Throws IllegalStateException while the map has no size yet, as GoogleMap does.
     */
    @Override
    public void newLatLngBounds(LatLngBounds latLngBounds, int px) {
        // For example, bounds from (10, 20) to (12, 24) store the center (11, 22), which target()
        // returns until the map exists.
        target = latLngBounds.getCenter();
        if (googleMap != null) {
            moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, px), true);
        }
    }

    private void moveCamera(CameraUpdate update, boolean animation) {
        if (animation) {
            googleMap.animateCamera(update);
        } else {
            googleMap.moveCamera(update);
        }
    }

    /**
     * Returns the Google marker, or null while the map is not there; the spec then gets its
     * marker when the map arrives.
     */
    @Override
    public Object addMarker(MarkerSpec markerSpec) {
        // The spec is recorded whether or not the map exists, so it is drawn either now or by
        // onMapReady later.
        markers.add(markerSpec);
        markerSpec.shownOn = markers;
        return googleMap != null ? draw(markerSpec) : null;
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        this.myLocationEnabled = myLocationEnabled;
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(myLocationEnabled);
        }
    }

    /**
     * Marker taps are consumed: they neither move the camera nor open an info window.
     */
    @Override
    public void setOnMarkerClickListener() {
        // Recorded so that onMapReady also installs the consuming listener on a map that arrives
        // later.
        markerClicksConsumed = true;
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(marker -> true);
        }
    }

    @Override
    public void setRotateGesturesEnabled(boolean enable) {
        rotateGesturesEnabled = enable;
        if (googleMap != null) {
            googleMap.getUiSettings().setRotateGesturesEnabled(enable);
        }
    }

    /**
     * Returns the Google polyline, or, while the map is not there, the options, which are not
     * drawn later: a screen draws its route again with its next directions reply.
     */
    @Override
    public Object addPolyline(PolylineOptions polylineOptions) {
        if (googleMap != null) {
            return googleMap.addPolyline(polylineOptions);
        }
        return polylineOptions;
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * MapView needs every lifecycle call: start and resume are forwarded after super, and pause
     * and stop before it.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // mapView is null after onDestroyView, and a fragment without a view can still save state.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // After this, setters only record again, and the recorded specs and settings are replayed
        // onto the next view's map.
        mapView.onDestroy();
        mapView = null;
        googleMap = null;
        super.onDestroyView();
    }
}
