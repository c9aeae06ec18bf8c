/*
 * Picks a source of location fixes and sends each fix to the app as a local broadcast of an
 * Android Location. The constructor starts an asynchronous GoogleApiClient connection. Its
 * callbacks either register fused updates through a PendingIntent aimed at the static receiver,
 * or, when the connection error cannot be resolved by the user, register the Tencent listener (if
 * preferTencent) or LocationManager updates. A failed fused request also falls back to
 * LocationManager. providerType records which source was registered last, and stop and
 * getLastLocation both switch on it.
 */
package com.mivitra.mapprovider.map;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import unnamed.LocationDatabase;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, TencentLocationListener {

    /**
     * Fused updates every 700 ms, no faster than every 350 ms, and only after 3 m of movement; the
     * LocationManager fallback reuses 700 ms and 3 m so both sources report at a similar rate.
     */
    private final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(700)
            .setFastestInterval(350)
            .setSmallestDisplacement(3)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Uses the same 700 ms interval as the fused request so the Tencent source reports at the same
     * rate.
     */
    private final TencentLocationRequest tencentRequest = TencentLocationRequest.create()
            .setInterval(700)
            .setRequestLevel(0);

    private FusedLocationProviderClient fusedLocationClient;
    private GoogleApiClient googleApiClient;
    private LocationManager locationManager;
    private Context context;

    enum ProviderType {
        GOOGLE, TENCENT, LOCAL
    }

    /**
     * Starts as GOOGLE, so stop or getLastLocation called before any callback has run act on the
     * fused client.
     */
    private ProviderType providerType = ProviderType.GOOGLE;
    /**
     * Read only in onConnectionFailed, where it chooses Tencent over LocationManager.
     */
    private boolean preferTencent;

    /**
     * Nothing is registered when the constructor returns; updates begin only once onConnected or
     * onConnectionFailed runs.
     */
    public LocationProvider(Context context, boolean inChina) {
        this.context = context;
        this.preferTencent = inChina;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    /**
     * Each call builds an equal intent (same component, action and request code 0), so
     * FLAG_UPDATE_CURRENT yields a matching PendingIntent and stop can remove the one that was
     * registered earlier.
     */
    private PendingIntent buildUpdatePendingIntent() {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns without any effect, and leaves providerType as it was, when neither fine nor coarse
     * permission is granted.
     */
    public void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Set before the request completes, so a stop during the pending request still targets the
        // fused client.
        providerType = ProviderType.GOOGLE;
        // A failed request switches to LocationManager updates, which also sets providerType to
        // LOCAL.
        fusedLocationClient.requestLocationUpdates(locationRequest, buildUpdatePendingIntent())
                .addOnCompleteListener(task -> {
                    // do nothing
                })
                .addOnFailureListener(e -> requestLocalLocationUpdates());
    }

    private void requestLocalLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS is used when enabled, otherwise the network provider; both deliver to the same
        // PendingIntent, so the receiver handles them like fused fixes.
        String locationProvider = LocationManager.GPS_PROVIDER;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) locationProvider = LocationManager.NETWORK_PROVIDER;
        providerType = ProviderType.LOCAL;
        locationManager.requestLocationUpdates(locationProvider, 700, 3, buildUpdatePendingIntent());
    }

    /**
     * Removes updates only from the source named by providerType. That field must be switched
     * before each new registration, or the old one is left running. The API client is
     * disconnected, so no later reconnect registers fused updates again.
     */
    public void stop() {
        switch (providerType) {
            case GOOGLE:
                fusedLocationClient.removeLocationUpdates(buildUpdatePendingIntent());
                break;
            case TENCENT:
                TencentLocationManager.getInstance(context).removeUpdates(this);
                break;
            case LOCAL:
                locationManager.removeUpdates(buildUpdatePendingIntent());
            default:
                break;
        }
        googleApiClient.disconnect();
    }

    /**
     * The answer comes only through the callback. If permission is missing the callback is never
     * called. The Google branch answers asynchronously and passes null on failure, while the other
     * branches answer before returning.
     */
    public void getLastLocation(LocationCallback callback) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch (providerType) {
            case GOOGLE:
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(callback::onLocationChanged)
                        .addOnFailureListener(e -> callback.onLocationChanged(null));
                break;
            case TENCENT:
                Location location = toAndroidLocation(TencentLocationManager.getInstance(context).getLastKnownLocation());
                callback.onLocationChanged(location);
                break;
            case LOCAL:
                // GPS last fix is tried first and network second, so the callback can still get
                // null.
                Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnown == null) {
                    lastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                callback.onLocationChanged(lastKnown);
                break;
            default:
                break;
        }
    }

    /**
     * Copies each field one to one. Tencent's elapsed time is treated as milliseconds and scaled
     * to nanoseconds, for example 5000 becomes 5,000,000,000.
     */
    @NonNull
    private Location toAndroidLocation(TencentLocation location) {
        Location androidLocation = new Location(location.getProvider());
        androidLocation.setAccuracy(location.getAccuracy());
        androidLocation.setLatitude(location.getLatitude());
        androidLocation.setLongitude(location.getLongitude());
        androidLocation.setBearing(location.getBearing());
        androidLocation.setAltitude(location.getAltitude());
        androidLocation.setTime(location.getTime());
        androidLocation.setElapsedRealtimeNanos(location.getElapsedRealtime() * 1000000);
        return androidLocation;
    }

    /**
     * Runs again after each reconnect from onConnectionSuspended, so fused updates are registered
     * again each time.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    /**
     * Reconnecting leads back to onConnected, which restarts fused updates.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    /**
     * When the error is user-resolvable, nothing is registered and no resolution is started here.
     * Otherwise Tencent is used if preferTencent is set, and LocationManager if not.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        boolean cannotResolve = !GoogleApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode());
        if (preferTencent && cannotResolve) {
            providerType = ProviderType.TENCENT;
            TencentLocationManager tencentLocationManager = TencentLocationManager.getInstance(context);
            // WGS84 is the datum of Android Location values, so Tencent fixes match the other
            // sources.
            tencentLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_WGS84);
            tencentLocationManager.requestLocationUpdates(tencentRequest, this);
        } else if (cannotResolve) requestLocalLocationUpdates();
    }

    /**
     * Set on the PendingIntent's intent and checked by the receiver; intents with any other action
     * are ignored.
     */
    private static final String ACTION_PROCESS_UPDATES = "location.update.action.PROCESS_UPDATES";

    /**
     * May receive null when no last location is known or the fused lookup fails.
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    /**
     * Static, so it needs no LocationProvider instance; as a result, fixes it relays are not
     * stored in LocationDatabase the way broadcastLocation stores Tencent fixes.
     */
    public static class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_PROCESS_UPDATES.equals(action)) {
                    // A fused batch comes as a LocationResult, a LocationManager fix under
                    // KEY_LOCATION_CHANGED; with neither, nothing is sent.
                    LocationResult result = LocationResult.extractResult(intent);
                    Location location = result != null ? result.getLastLocation()
                            : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                    if (location != null) {
                        // Same action and extra key as broadcastLocation, so listeners receive
                        // fixes from every source in one form.
                        Intent mapIntent = new Intent("com.qup.apps.broadcast");
                        mapIntent.putExtra("com.qup.apps.location", location);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mapIntent);
                    }
                }
            }
        }
    }

    /**
     * Used only for Tencent fixes: it stores the fix first, then sends the same broadcast the
     * receiver sends.
     */
    private void broadcastLocation(Location location) {
        LocationDatabase.getInstance(context).addLastKnowLocation(location);
        Intent mapIntent = new Intent("com.qup.apps.broadcast");
        mapIntent.putExtra("com.qup.apps.location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(mapIntent);
    }

    /**
     * The error code and reason are not checked; every callback is converted and broadcast.
     */
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
        broadcastLocation(toAndroidLocation(tencentLocation));
    }

    @Override
    public void onStatusUpdate(String name, int status, String description) {

    }
}
