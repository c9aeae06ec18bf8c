/*
 * The coordinate type is ignored here, so fixes stay in Android's WGS84, unlike the Tencent SDK,
 * which converts them to the type that was set.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent location SDK's manager (not served). Each request is served from
 * Android's LocationManager (GPS when enabled, else network) and every fix is handed to the
 * listener as a TencentLocation. Android positions are WGS84 already, so WGS84 is the only
 * coordinate type there is to convert to.
 */
public class TencentLocationManager {

    public static final int COORDINATE_TYPE_WGS84 = 0;

    private static TencentLocationManager instance;

    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> requests = new HashMap<>();
    private TencentLocation lastKnownLocation;

    private TencentLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Fixes are WGS84 already: there is nothing to convert. */
    public void setCoordinateType(int coordinateType) {
    }

    /**
     * Returns 0 when updates are running, 1 when the app lacks the location permission. A second
     * request for the same listener replaces the first.
     */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        removeUpdates(listener);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener androidListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastKnownLocation = new Fix(location);
                listener.onLocationChanged(lastKnownLocation, 0, "");
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {
                listener.onStatusUpdate(name, status, "");
            }

            @Override
            public void onProviderEnabled(String name) {
            }

            @Override
            public void onProviderDisabled(String name) {
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, androidListener,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            return 1;
        }
        requests.put(listener, androidListener);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener androidListener = requests.remove(listener);
        if (androidListener != null) {
            locationManager.removeUpdates(androidListener);
        }
    }

    /**
     * The newest fix delivered, or else the newest that Android holds; null when there is none.
     */
    public TencentLocation getLastKnownLocation() {
        if (lastKnownLocation != null) {
            return lastKnownLocation;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return new Fix(location);
                }
            }
        } catch (SecurityException e) {
            // no permission: nothing is known
        }
        return null;
    }

    private static class Fix implements TencentLocation {

        private final Location location;

        Fix(Location location) {
            this.location = location;
        }

        @Override
        public String getProvider() {
            return location.getProvider();
        }

        @Override
        public float getAccuracy() {
            return location.getAccuracy();
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }

        @Override
        public float getBearing() {
            return location.getBearing();
        }

        @Override
        public double getAltitude() {
            return location.getAltitude();
        }

        @Override
        public long getTime() {
            return location.getTime();
        }

        @Override
        public long getElapsedRealtime() {
            return location.getElapsedRealtimeNanos() / 1000000;
        }
    }
}
