/*
 * A FrameLayout that hosts one of two map fragments behind MapInterface and forwards map calls to
 * it. initialize chooses the Tencent fragment only when imagery is enabled and the initial
 * position lies inside ChinaBoundary, and it stores that result in LocationDatabase. attachMap
 * then replaces this view's content, looked up by this view's id, with the fragment. While the
 * host reports itself paused, the transaction is deferred and onResume retries it. Each forwarding
 * method does nothing, or returns null, until a fragment has been set.
 */
package com.mivitra.mapprovider.map;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import unnamed.ChinaBoundary;
import unnamed.GoogleMapFragment;
import unnamed.LocationDatabase;
import unnamed.MapInterface;
import unnamed.MarkerSpec;
import unnamed.R;
import unnamed.TencentMapFragment;

public class QUpMap extends FrameLayout {

    public QUpMap(Context context) {
        super(context);
        inflateView();
    }

    public QUpMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView();
    }

    public QUpMap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView();
    }

    private MapInterface mapFragment;
    private FragmentManager fragmentManager;
    private Boolean inChina;
    private final int statePaused = 1;
    private final int stateResumed = 2;
    /**
     * Starts resumed, so an initialize call made before any onPause commits the fragment at once.
     */
    private int lifecycleState = stateResumed;
    /**
     * Set on each attachMap call and cleared only after a commit succeeds, so onResume keeps
     * retrying until the fragment is actually placed.
     */
    private boolean attachPending;

    @Nullable
    private MapListener listener;

    /**
     * The view does not observe lifecycle itself; the host must forward onPause and onResume.
     */
    public void onPause() {
        this.lifecycleState = statePaused;
    }

    public void onResume() {
        this.lifecycleState = stateResumed;
        if (attachPending) {
            try {
                attachMap(fragmentManager, mapFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface MapListener {
        void onRequest();

        void onMapLoaded();

        void onEnableClick(boolean enabled);
    }

    private void inflateView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.qup_map_view, this);
    }

    /**
     * With a null initialLatLng, inChina stays false, so the Google fragment is used and nothing
     * is written to LocationDatabase. For example, with imagery enabled and a point inside the
     * boundary the Tencent fragment is used; with imagery disabled the Google fragment is used
     * wherever the point is.
     */
    public void initialize(FragmentManager fm, boolean imageryEnable, LatLng initialLatLng, MapListener listener) {
        inChina = false;
        MapInterface mapFragment;
        this.listener = listener;
        if (initialLatLng != null) {
            inChina = ChinaBoundary.contains(getContext(), initialLatLng);
            LocationDatabase.getInstance(getContext()).setIsInChina(inChina);
        }
        if (!imageryEnable || !inChina) mapFragment = new GoogleMapFragment();
        else mapFragment = new TencentMapFragment();
        attachMap(fm, mapFragment);
    }

    /**
     * The fragment, manager and listener are stored before the pause check, so onResume can repeat
     * the attach with the same values. commitAllowingStateLoss lets the commit go through after
     * state has been saved. If the commit throws, the exception is swallowed and attachPending
     * stays true for the next onResume.
     */
    private void attachMap(FragmentManager fm, @Nullable MapInterface mapFragment) {
        if (mapFragment == null || fm == null)
            throw new IllegalArgumentException("Either mapInterface or fragmentManager is null");
        this.mapFragment = mapFragment;
        this.fragmentManager = fm;
        if (listener != null) {
            this.mapFragment.setListener(listener);
        }
        this.attachPending = true;
        if (this.lifecycleState == statePaused) {
            return;
        }
        try {
            fm.beginTransaction().replace(getId(), (Fragment) this.mapFragment).commitAllowingStateLoss();
            this.attachPending = false;
        } catch (Throwable ex) {
            // no op
        }
    }

    public void setFocus(Point point) {
        if (mapFragment == null) return;
        mapFragment.setFocus(point);
    }

    public void setGestureEnable(boolean enable) {
        if (mapFragment == null) return;
        mapFragment.setGestureEnable(enable);
    }

    /**
     * Null until a fragment has been set.
     */
    @Nullable
    public LatLng target() {
        if (mapFragment == null) return null;
        return mapFragment.target();
    }

    public void newLatLngZoom(LatLng latLng, boolean animation) {
        if (mapFragment == null) return;
        mapFragment.newLatLngZoom(latLng, animation);
    }

    public void newLatLngBounds(LatLngBounds latLngBounds) {
        if (mapFragment == null) return;
        mapFragment.newLatLngBounds(latLngBounds);
    }

    public void newLatLngBounds(LatLngBounds latLngBounds, int px) {
        if (mapFragment == null) return;
        mapFragment.newLatLngBounds(latLngBounds, px);
    }

    public Object addMarker(MarkerSpec markerSpec) {
        if (mapFragment == null) return null;
        return mapFragment.addMarker(markerSpec);
    }

    public void setMyLocationEnabled(boolean myLocationEnabled) {
        if (mapFragment == null) return;
        mapFragment.setMyLocationEnabled(myLocationEnabled);
    }

    public void setOnMarkerClickListener() {
        if (mapFragment == null) return;
        mapFragment.setOnMarkerClickListener();
    }

    public void setRotateGesturesEnabled(boolean enable) {
        if (mapFragment == null) return;
        mapFragment.setRotateGesturesEnabled(enable);
    }

    public Object addPolyline(PolylineOptions polylineOptions) {
        if (mapFragment == null) return null;
        return mapFragment.addPolyline(polylineOptions);
    }
}
