/*
 * Shows a driver's bookings on a map, with the driver's position marker, pickup and destination
 * markers, a drawn route with an estimated time, an optional passenger shared-location dot and a
 * recorded trip track. It also hands off to Google Maps or Waze and places an SOS call. onCreate
 * passes initMap to requestLocationAccess. Once the map reports loaded, drawBookMarkers rebuilds
 * the markers and fills origin and the destination maps, which drawRoute sends to the directions
 * client. Location pushes move the position marker and re-route after each 1000 m travelled, and
 * socket replies are routed by tag in onSocketResponse to the icon, map and SOS handlers.
 */
package com.mivitra.taxidriver.client.feature.drop;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivitra.mapprovider.map.QUpMap;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookUpdateEvent;
import unnamed.DateFormatUtils;
import unnamed.DialogUtils;
import unnamed.AppUtils;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.BaseResponse;
import unnamed.Address;
import unnamed.DeviceDatabase;
import unnamed.LocationDatabase;
import unnamed.MapApiClient;
import unnamed.MapCallback;
import unnamed.MarkerSpec;
import unnamed.ReceiptRequests;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.PolylineDecoder;
import unnamed.CircleTransformation;
import unnamed.DirectionResponse;
import unnamed.PsgShareInfo;
import unnamed.MarkerAnimator;

public class NavigationActivity extends AppState {
    /**
     * Factor applied to route durations for the ETA title; -1 means no icon reply has supplied one
     * yet. Being static, it is shared by every instance and outlives a recreated screen, so a
     * later screen draws its route straight away in drawBookMarkers.
     */
    private static float timeFactor = -1;
    @BindView(R.id.btnSOS)
    ImageButton btnSOS;

    /**
     * Set only between onResume and onPause; onUpdateLocation ignores fixes while it is false.
     */
    private boolean resumed;
    /**
     * Cleared at the start of initMap and set by the map's onMapLoaded callback; location pushes
     * are dropped until it is true.
     */
    private boolean mapLoaded;
    /**
     * Previous fix, used only to add up distanceTravelled between pushes.
     */
    private Location lastLocation;

    /**
     * Map wrapper that owns every marker and polyline added here; it also receives the activity's
     * resume and pause calls.
     */
    private QUpMap map;
    /**
     * Driver position marker, created invisible (alpha 0) and made visible once the fleet icon
     * bitmap is set on it; the ETA title is also shown on it.
     */
    private MarkerSpec<Object> locationMarker;
    /**
     * Passenger shared-location dot; null while nothing is shared. Its geo arrays are ordered
     * [longitude, latitude].
     */
    private MarkerSpec<Object> shareMarker;

    /**
     * Booking named by the intent's "book" extra; onCreate finishes the screen when it cannot be
     * found.
     */
    Booking booking;
    /**
     * Route start as a "lat,lng" string; drawRoute does nothing while it is null.
     */
    private String origin = null;
    /**
     * Meters added up from Location.distanceTo since the last re-route; reset to 0 once it passes
     * 1000.
     */
    private double distanceTravelled = 0;
    /**
     * Route lines currently on the map, held as Object because addPolyline can return either the
     * Google or the Tencent polyline type.
     */
    private ArrayList<Object> polylines;

    private MapApiClient directionsClient;
    private boolean trackingLog;
    private Disposable shareCountDown;

    /**
     * Builds the intent that opens this screen: the booking id, whether to show the recorded trip
     * log, and the "isPOB" flag that, together with the SOS setting, shows the SOS button.
     */
    public static Intent getIntent(Context context, String bookId, boolean isLogs, boolean isPob) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("book", bookId);
        intent.putExtra("trackingLog", isLogs);
        intent.putExtra("isPOB", isPob);
        return intent;
    }

    /*const*/
    private final int callPermissionCode = 103;

    /**
     * Markers keyed by booking id. The status-2-style pickup markers are stored here too, so one
     * removal pass in drawBookMarkers clears both kinds.
     */
    private HashMap<String, MarkerSpec<Object>> destinationMarkers = new HashMap<>();
    private HashMap<String, MarkerSpec<Object>> extraDestinationMarkers = new HashMap<>();
    /**
     * "lat,lng" route targets keyed by booking id. drawRoute sends these first, followed by the
     * extra-destination targets; HashMap iteration sets their order within each group.
     */
    private HashMap<String, String> destinationLatLngs = new HashMap<>();
    private HashMap<String, String> extraDestinationLatLngs = new HashMap<>();

    /**
     * Builds the directions client lazily on first use from the region flag, server, fleet and
     * token data in the device stores. onAuthError discards it, so the next call rebuilds it with
     * whatever token is stored at that time.
     */
    private MapApiClient getDirectionsClient() {
        if (directionsClient == null) {
            directionsClient = new MapApiClient(LocationDatabase.getInstance(this).isInChina(),
                    DeviceDatabase.getInstance(this).getServerLocation(),
                    DeviceDatabase.getInstance(this).getFleetId(),
                    DeviceDatabase.getInstance(this).getTokenMap(),
                    "android_v3_examplemultifleetdriver", getMapApiKey());
        }
        return directionsClient;
    }

    /**
     * Asks the server for the fleet's map icon and time factor for the driver's vehicle type. The
     * reply comes back under the tag "getIconMapAndFactor" and is handled by showIconOnMap.
     */
    private synchronized void requestIconOnMap(String fleetId) {

        JSONObject data = ReceiptRequests.getJSONGetIconOnMap(fleetId, AppSettings.getInstance(this).getVehicleType());
        SocketRequest socketRequest = new SocketRequest(data, "getIconMapAndFactor", this);
        socketRequest.setMode(14);

        callSocket(socketRequest);
    }

    @Override
    protected void onDestroy() {
        // Only a client that was actually built is cleaned; getDirectionsClient is not called
        // here, so destroying the screen never creates one.
        if (directionsClient != null) {
            directionsClient.clean();
        }
        super.onDestroy();
    }

    @Override
    public void onSocketResponse(String tag, SocketResponse response) {
        // Failed replies are ignored for every tag, so a failed SOS number lookup never reaches
        // callSos.
        if (!response.isSuccess()) return;

        switch (tag) {
            case "location":
                initMap();
                break;
            case "getIconMapAndFactor":
                showIconOnMap(response.getModel());
                break;
            case "getSOSPhoneNumber": {
                handleSosPhoneNumber(response.getModel());
                break;
            }
        }
    }

    /**
     * Stores the zone's SOS number, or an empty string when the reply has none, then places the
     * call. callSos then falls back to the default number from settings.
     */
    private void handleSosPhoneNumber(Object obj) {
        JSONObject res = (JSONObject) obj;
        try {
            String phone = "";
            if (res.has("SOSPhoneNumber") && !TextUtils.isEmpty(res.getString("SOSPhoneNumber"))) {
                phone = res.getString("SOSPhoneNumber");
            }
            DeviceDatabase.getInstance(this).addSOSNumber(phone);
            callSos();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        // Recenters on the current fix without animating. A null fix throws inside the try and is
        // only logged, so the camera stays where it is.
        forwardLocation(location -> {
            LatLng mLatLng;
            try {
                mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.newLatLngZoom(mLatLng, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Handles the icon-and-factor reply: it updates timeFactor, then loads the icon by appending
     * "iconOnMap" to the stored image base URL and sets it, cropped to a circle, on the position
     * marker.
     */
    private void showIconOnMap(Object object) {
        try {
            JSONObject res = (JSONObject) object;
            // The first reply ever received sets the factor and draws the route at once, because
            // drawBookMarkers skips drawRoute while the factor is negative. Later replies only
            // refresh the factor.
            if (timeFactor < 0) {
                timeFactor = (float) res.getDouble("ft");
                drawRoute(true);
            }
            timeFactor = (float) res.getDouble("ft");

            String iconUrl = DeviceDatabase.getInstance(this).getImageUrl() + res.getString("iconOnMap");
            // Glide is not started for a finishing activity; the bitmap callback may still arrive
            // after locationMarker has been replaced, and it uses whichever marker is current.
            if (!isFinishing()) {
                Glide.with(this).load(iconUrl).asBitmap().transform(new CircleTransformation(this)).into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (locationMarker != null) {

                            try {
                                locationMarker.setIcon(resource);
                                // Alpha 1 reveals the marker that createLocationMarker added at
                                // alpha 0, so the position only appears once it has its icon.
                                locationMarker.setAlpha(1);
                                locationMarker.showInfoWindow();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // The map wrapper follows the activity lifecycle; it is null only if the view lookup
        // failed.
        if (map != null)
            map.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;

        if (map != null)
            map.onPause();

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // In track-log mode the screen shows a finished trip, so the recenter-on-me button is
        // hidden and drawBookMarkers shows only the intent's booking along with its stored track
        // points.
        trackingLog = intent.getBooleanExtra("trackingLog", false);
        if (trackingLog) {
            setTitle(R.string.track_log);
            findById(R.id.btnLocation).setVisibility(View.GONE);
        }

        map = findById(R.id.map);
        // Map setup is started before the booking check below. The callback in initMap checks
        // isFinishing, so a screen closed by that check builds no map.
        requestLocationAccess(this::initMap);

        // The SOS button needs both the global SOS setting and the "isPOB" extra to be true.
        btnSOS.setVisibility(AppSettings.getInstance(this).isSOSTurnOn() && intent.getBooleanExtra("isPOB", false)
                ? View.VISIBLE
                : View.GONE);
        booking = AppSettings.getInstance(this).getBooking(intent.getStringExtra("book"));
        if (booking == null) {
            finish();
            return;
        }
        // For a booking with status 3, any passenger share dot is removed.
        if (booking.getStatus() == 3 && shareMarker != null) {
            shareMarker.remove();
            shareMarker = null;
        }
    }

    /**
     * Starts the map for the current fix, or with no start point when there is none. When loading
     * finishes, the map wires its gestures and marker clicks, draws the bookings and, except for
     * status 3, restores a stored passenger share.
     */
    private void initMap() {
        mapLoaded = false;
        forwardLocation(location -> {
            // A screen closed meanwhile, as for a booking no longer kept, gets no map.
            if (isFinishing()) {
                return;
            }
            LatLng mLatLng = null;
            if (location != null) {
                mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            }
            map.initialize(getSupportFragmentManager(), AppSettings.getInstance(this).isSwitchMap(), mLatLng, new QUpMap.MapListener() {
                @Override
                public void onEnableClick(boolean isGoogle) {
                }

                @Override
                public void onRequest() {
                }

                @Override
                public void onMapLoaded() {
                    mapLoaded = true;
                    map.setMyLocationEnabled(false);
                    map.setRotateGesturesEnabled(false);
                    map.setOnMarkerClickListener();
                    refreshFromLocation();
                    // The field booking is read here; onCreate has already finished the screen
                    // when it was null.
                    if (booking.getStatus() != 3) {
                        resumeShareLocation();
                    }
                }
            });

        });

        // mapLoaded was cleared at the top of this method, so this runs only when onMapLoaded
        // already set it during the calls above.
        if (mapLoaded) {
            refreshFromLocation();
            resumeShareLocation();
        }

    }

    @Override
    protected void onActivityReady() {
        super.onActivityReady();
    }

    /**
     * Drops the current route lines before the camera moves, so a recentered view shows no route.
     */
    private void centerMap(LatLng center) {
        if (map != null) {
            clearPolylines();
            map.newLatLngZoom(center, false);
        }
    }

    /**
     * Removes each stored line from the map, using whichever SDK type it is. The list itself is
     * kept and later lines are appended to it.
     */
    private void clearPolylines() {
        if (polylines != null) {
            for (Object p : polylines) {
                if (p instanceof com.google.android.gms.maps.model.Polyline)
                    ((com.google.android.gms.maps.model.Polyline) p).remove();
                else if (p instanceof com.tencent.mapsdk.raster.model.Polyline)
                    ((com.tencent.mapsdk.raster.model.Polyline) p).remove();
            }
        }
    }


    @Subscribe
    public void updateBook(BookUpdateEvent event) {
        try {
            if (event.getAction() == 2) {
                Address address = (Address) event.getObject();
                Booking booking = AppSettings.getInstance(this).getBooking(address.getBookId());
                if (booking.getStatus() == 3) {
                    forwardLocation(location -> {
                        // Without a fix, the markers are drawn again with the pickup as the
                        // driver position.
                        if (location == null) {
                            drawBookMarkers(null);
                            return;
                        }
                        if (locationMarker == null) {
                            createLocationMarker(location);
                        }

                        // The old marker for this booking is removed before the new one is stored,
                        // so repeated events do not stack destination markers.
                        MarkerSpec<Object> destinationMarker = destinationMarkers.get(booking.getBookId());
                        if (destinationMarker != null) {
                            destinationMarker.remove();
                        }
                        destinationMarkers.put(booking.getBookId(),
                                addDestinationMarker(booking.getDestination(), R.drawable.ic_des));
                        // Origin moves to the live fix, so the redrawn route starts at the driver
                        // rather than at the pickup used by drawBookMarkers.
                        origin = location.getLatitude() + "," + location.getLongitude();
                        destinationLatLngs.put(booking.getBookId(), booking.getDestination().getLatLngString());

                        if (booking.getExtraDestination() != null && !booking.getExtraDestination().isEmpty()) {
                            // Only the first extra destination gets a marker and a route target;
                            // any further ones are not shown.
                            Address dest = booking.getExtraDestination().get(0);
                            MarkerSpec<Object> extraDestinationMarker = extraDestinationMarkers.get(booking.getBookId());
                            if (extraDestinationMarker != null) {
                                extraDestinationMarker.remove();
                            }
                            extraDestinationMarkers.put(booking.getBookId(),
                                    addDestinationMarker(dest, R.drawable.ic_des));
                            extraDestinationLatLngs.put(booking.getBookId(), dest.getLatLngString());
                        }
                        drawRoute(true);

                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the marker to the map and stores the returned native marker on the spec, which later
     * remove and icon calls act on.
     */
    private MarkerSpec<Object> addDestinationMarker(Address address, @DrawableRes int icon) {
        LatLng latLng = address.getLatLng();
        MarkerSpec<Object> markerSpec = new MarkerSpec.Builder<>().resId(icon).lat(latLng.latitude).lon(latLng.longitude).build();
        markerSpec.setObject(map.addMarker(markerSpec));
        return markerSpec;
    }

    private void refreshFromLocation() {
        // Redraws every booking marker from the current fix; drawBookMarkers copes with a null fix
        // for status-3 bookings.
        forwardLocation(this::drawBookMarkers);
    }

    /**
     * Rebuilds the map state: it clears old markers and route targets, then adds markers and
     * targets per booking according to its status. It then draws the stored trip track, asks for
     * the fleet icon, and draws the route if the time factor is already known.
     */
    private void drawBookMarkers(Location sLocation) {

        try {
            if (locationMarker != null) {
                locationMarker.remove();
            }
            // Old markers are removed from the map, but the marker maps keep their entries; the
            // puts below replace the entries for bookings drawn again.
            Observable.fromIterable(destinationMarkers.values()).forEach(MarkerSpec::remove);
            Observable.fromIterable(extraDestinationMarkers.values()).forEach(MarkerSpec::remove);
            destinationLatLngs.clear();
            extraDestinationLatLngs.clear();

            List<Booking> books = new ArrayList<>();
            String bookId = getIntent().getStringExtra("book");
            if (trackingLog) {
                Booking book = AppSettings.getInstance(this).getBooking(bookId);
                if (book == null) {
                    finish();
                    return;
                }
                books.add(book);
            } else {
                // Outside track-log mode, every stored booking is drawn. An empty list falls back
                // to the intent's booking, and the screen closes when that is missing too.
                books = AppSettings.getInstance(this).getBook();
                if (books.isEmpty()) {
                    Booking book = AppSettings.getInstance(this).getBooking(bookId);
                    if (book == null) {
                        finish();
                        return;
                    }
                    books.add(book);
                }
            }

            for (Booking b : books) {
                if (b.getStatus() == 3) {
                    // With no fix, the pickup stands in for the driver's position. The substitute
                    // stays in sLocation, so later bookings in the loop reuse it.
                    if (sLocation == null) {
                        sLocation = new Location("GPS");
                        LatLng latLng = b.getPickup().getLatLng();
                        sLocation.setLatitude(latLng.latitude);
                        sLocation.setLongitude(latLng.longitude);
                    }

                    createLocationMarker(sLocation);
                    if (b.getDestination() != null && !TextUtils.isEmpty(b.getDestination().getAddress())) {
                        destinationMarkers.put(
                                b.getBookId(),
                                addDestinationMarker(b.getDestination(), R.drawable.ic_des)
                        );

                        // Origin is read back from the marker just created, so it matches
                        // whichever position (fix or pickup) was used.
                        origin = locationMarker.getLat() + "," + locationMarker.getLon();
                        destinationLatLngs.put(b.getBookId(), b.getDestination().getLatLngString());

                        if (b.getExtraDestination() != null && !b.getExtraDestination().isEmpty()) {
                            Address dest = b.getExtraDestination().get(0);
                            extraDestinationMarkers.put(
                                    b.getBookId(),
                                    addDestinationMarker(dest, R.drawable.ic_des)
                            );

                            extraDestinationLatLngs.put(b.getBookId(), dest.getLatLngString());
                        }
                    } else {
                        // Without a destination address, the camera is centred on the driver and
                        // any route lines are cleared.
                        centerMap(new LatLng(locationMarker.getLat(), locationMarker.getLon()));
                    }

                } else if (b.getStatus() == 4) {
                    // A status-4 booking is drawn only in track-log mode: it gets a destination
                    // marker, the driver marker at the pickup, and the pickup as route origin.
                    if (trackingLog) {
                        destinationMarkers.put(
                                b.getBookId(),
                                addDestinationMarker(b.getDestination(), trackingLog ? R.drawable.ic_des : R.drawable.ic_psg)
                        );

                        sLocation = new Location("GPS");
                        LatLng latLng = b.getPickup().getLatLng();
                        sLocation.setLatitude(latLng.latitude);
                        sLocation.setLongitude(latLng.longitude);

                        createLocationMarker(sLocation);
                        origin = b.getPickup().getLatLngString();
                        destinationLatLngs.put(b.getBookId(), b.getDestination().getLatLngString());

                        if (b.getExtraDestination() != null && !b.getExtraDestination().isEmpty()) {
                            Address dest = b.getExtraDestination().get(0);
                            extraDestinationMarkers.put(
                                    b.getBookId(),
                                    addDestinationMarker(dest, R.drawable.ic_des)
                            );
                            extraDestinationLatLngs.put(b.getBookId(), dest.getLatLngString());
                        }
                    }

                } else if (b.getStatus() == 5) {
                    // Status 5 shows only the pickup and centres on it, without setting a route
                    // target.
                    destinationMarkers.put(
                            b.getBookId(),
                            addDestinationMarker(b.getPickup(), R.drawable.ic_psg)
                    );

                    centerMap(b.getPickup().getLatLng());

                } else {
                    // Any other status with a known fix gets a pickup marker stored under the
                    // booking id, the driver marker at the fix, and a route from the fix to the
                    // pickup. Without a fix, nothing is drawn for it.
                    if (sLocation != null) {
                        LatLng latLng = b.getPickup().getLatLng();
                        MarkerSpec<Object> pickupMarker = new MarkerSpec.Builder<>().resId(R.drawable.ic_psg)
                                .lat(latLng.latitude)
                                .lon(latLng.longitude)
                                .build();
                        pickupMarker.setObject(map.addMarker(pickupMarker));
                        destinationMarkers.put(b.getBookId(), pickupMarker);

                        createLocationMarker(sLocation);
                        origin = sLocation.getLatitude() + "," + sLocation.getLongitude();
                        destinationLatLngs.put(b.getBookId(), b.getPickup().getLatLngString());
                    }
                }
            }

            // Track points are not stored in any marker map, so the removal at the top of this
            // method does not reach them.
            if (trackingLog) {
                drawTripTrack(bookId);
            }

            // The icon request uses the fleet of the first booking in the list.
            requestIconOnMap(books.get(0).getFleetId());

            // A route drawn here zooms the camera to fit it; while timeFactor is still -1,
            // showIconOnMap draws the route instead when the factor arrives.
            if (timeFactor >= 0) {
                drawRoute(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the locationMarker field with a new centred marker that starts invisible. The
     * previous marker is not removed here; callers remove it first where needed.
     */
    private void createLocationMarker(Location sLocation) {
        locationMarker = new MarkerSpec.Builder<>().u(0.5f).v(0.5f).alpha(0f)
                .lat(sLocation.getLatitude())
                .lon(sLocation.getLongitude())
                .build();
        Object marker = map.addMarker(locationMarker);
        locationMarker.setObject(marker);
    }

    /**
     * Replaces any existing share dot with one at the given [longitude, latitude] position, blue
     * when sharing is active and grey when it has timed out.
     */
    private void createShareMarker(double[] geo, boolean active) {
        if (shareMarker != null) {
            shareMarker.remove();
        }
        shareMarker = new MarkerSpec.Builder<>()
                .resId(active ? R.drawable.ic_bluedot : R.drawable.ic_greydot)
                .u(0.5f).v(0.5f).alpha(1f)
                .lat(geo[1])
                .lon(geo[0])
                .build();
        Object marker = map.addMarker(shareMarker);
        shareMarker.setObject(marker);
    }

    /**
     * Draws one small centred marker for each stored point of this booking's recorded trip;
     * nothing is drawn when the list is null or empty.
     */
    private void drawTripTrack(String bookId) {
        List<com.google.maps.model.LatLng> mArrayListTrip = AppSettings.getInstance(this).getListWayPoints(bookId).getTripLocation();
        if (mArrayListTrip != null && !mArrayListTrip.isEmpty()) {
            for (com.google.maps.model.LatLng point : mArrayListTrip) {
                MarkerSpec<Object> trackMarker = new MarkerSpec.Builder<>().resId(R.drawable.ic_track).lat(point.lat).lon(point.lng).u(0.5f).v(0.5f).build();
                map.addMarker(trackMarker);
            }
        }
    }

    @Subscribe
    public void onUpdateLocation(Location location) {
        // Fixes are ignored until the map has loaded, while the screen is paused, or when no
        // bookings are stored.
        if (!resumed || !mapLoaded) return;
        List<Booking> books = AppSettings.getInstance(this).getBook();
        if (books.isEmpty()) return;

        if (locationMarker != null) {
            LatLng target = map.target();
            // The camera follows only if it is already within 0.002 degrees of the new fix on both
            // axes. For example, a target latitude of 10.0000 against a fix at 10.0015 follows,
            // but one at 10.0030 leaves the view where the driver panned it.
            if (Math.abs(target.latitude - location.getLatitude()) < 0.002
                    && Math.abs(target.longitude - location.getLongitude()) < 0.002) {
                map.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), true);
            }
            animateLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            // The first fix with no marker creates one and requests the icon that makes it
            // visible.
            createLocationMarker(location);
            requestIconOnMap(books.get(0).getFleetId());
        }

        if (lastLocation != null) {
            distanceTravelled = distanceTravelled + lastLocation.distanceTo(location);
        }
        lastLocation = location;

        // Re-routing waits for more than 1000 m of accumulated travel. For example, pushes 400 m,
        // 400 m and 300 m apart trigger it on the third (1100 m), and the count then restarts from
        // 0.
        if (distanceTravelled > 1000) {
            try {
                distanceTravelled = 0;
                destinationLatLngs.clear();
                extraDestinationLatLngs.clear();
                origin = location.getLatitude() + "," + location.getLongitude();
                for (Booking book : books) {
                    // Status 2 routes to the pickup and status 3 to the destination, plus its
                    // first extra stop. Other statuses get no target, and drawRoute returns early
                    // if none has one.
                    if (book.getStatus() == 2) {
                        destinationLatLngs.put(book.getBookId(), book.getPickup().getLatLngString());
                    } else if (book.getStatus() == 3 && book.getDestination() != null) {
                        destinationLatLngs.put(book.getBookId(), book.getDestination().getLatLngString());
                        if (book.getExtraDestination() != null && !book.getExtraDestination().isEmpty()) {
                            Address dest = book.getExtraDestination().get(0);
                            extraDestinationLatLngs.put(book.getBookId(), dest.getLatLngString());
                        }
                    }

                }
                // autoZoom is false so the periodic re-route does not move the camera away from
                // the driver.
                drawRoute(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A new animator is built each time around the native marker object and moves it to the new
     * position.
     */
    private void animateLocationMarker(LatLng latLng) {
        MarkerAnimator markerAnimator = new MarkerAnimator(locationMarker.getObject());
        markerAnimator.animate(latLng);
    }

    private void animateShareMarker(LatLng latLng) {
        MarkerAnimator markerAnimator = new MarkerAnimator(shareMarker.getObject());
        markerAnimator.animate(latLng);
    }

    /**
     * Requests directions from origin through all targets, with the main destinations first and
     * the extra stops after them. It then replaces the drawn line, sets the ETA title when a time
     * factor is known, and optionally fits the camera to the route.
     */
    private void drawRoute(boolean autoZoom) {
        if (origin == null) return;
        if (destinationLatLngs.isEmpty()) return;

        try {
            ArrayList<String> list = new ArrayList<>(destinationLatLngs.values());
            if (!extraDestinationLatLngs.isEmpty()) {
                list.addAll(extraDestinationLatLngs.values());
            }
            getDirectionsClient().direction(origin, list.toArray(new String[0]), false, new MapCallback() {
                @Override
                public void onResponse(BaseResponse baseResponse) {
                    DirectionResponse directionResponse = (DirectionResponse) baseResponse;
                    long duration = directionResponse.getDuration();
                    List<LatLng> list = new ArrayList<>(PolylineDecoder.decodePolyLineDirection(directionResponse.getOverview_polyline()));

                    if (timeFactor >= 0) {
                        // The ETA title is the raw duration scaled by timeFactor; for example, a
                        // duration of 600 with a factor of 1.5 passes 900 to the formatter.
                        locationMarker.setTitle(DateFormatUtils.getMin((long) (duration * timeFactor), 0, NavigationActivity.this));
                        locationMarker.showInfoWindow();
                    }

                    // The list is created on the first response; after that, the old lines are
                    // removed before the new one is added, so only the latest route is visible.
                    if (polylines == null) {
                        polylines = new ArrayList<>();
                    } else {
                        clearPolylines();
                    }

                    PolylineOptions polylineOptions = new PolylineOptions().addAll(list);
                    polylineOptions.color(Color.parseColor("#ff3a34"));
                    polylineOptions.width(5);
                    Object polyline = map.addPolyline(polylineOptions);
                    polylines.add(polyline);

                    if (autoZoom) {
                        LatLngBounds bounds = directionResponse.getBounds();
                        // Without server bounds, the camera fits the first, middle and last
                        // decoded points. For 7 points these are indices 0, 3 and 6.
                        if (bounds == null) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(list.get(0));
                            builder.include(list.get(list.size() / 2));
                            builder.include(list.get(list.size() - 1));
                            bounds = builder.build();
                        }
                        try {
                            // IllegalStateException from the camera update is dropped, so the
                            // route stays drawn without the zoom.
                            map.newLatLngBounds(bounds);
                        } catch (IllegalStateException e) {
                        }
                    }
                }

                @Override
                public void onFailure(String errorCode) {
                    DialogUtils.showToast(NavigationActivity.this, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
                }

                @Override
                public void onAuthError() {
                    // After an auth error, the client is discarded so the next drawRoute builds a
                    // new one from the stored token map, and getMapToken is asked for a new token.
                    directionsClient.clean();
                    directionsClient = null;
                    getMapToken();
                    DialogUtils.showToast(NavigationActivity.this, getString(R.string.error_connection) + "401", false);
                }

                @Override
                public void onNetworkError() {
                    DialogUtils.showToast(NavigationActivity.this, R.string.error_connection, false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.navigation_activity;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The navigate action is offered only when the multi-navigation setting is non-zero.
        if (AppSettings.getInstance(this).checkMultiNavigation() != 0) {
            getMenuInflater().inflate(R.menu.action_navigate, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionNavigate:
                showNavigationChooser();

                break;
        }

        // Returns false even after showing the chooser.
        return false;
    }

    /**
     * Offers two hand-offs: option 0 uses Google Maps and option 1 uses Waze. Either choice closes
     * this screen afterwards.
     */
    private void showNavigationChooser() {

        AlertDialog.Builder builder = DialogUtils.getBuilder(NavigationActivity.this);
        builder.setTitle(getString(R.string.select_navigation));
        builder.setItems(R.array.navigation_option_2, (dialog, which) -> {
            switch (which) {
                case 0: {
                    try {
                        if (booking != null) {
                            // Status 5 opens a point query on the pickup. Every other status opens
                            // directions from the current fix (Maps' own without one) to the pickup.
                            if (booking.getStatus() != 5) {
                                forwardLocation(location -> {
                                    Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?" + (location != null ? "saddr=" +
                                            location.getLatitude() + "," + location.getLongitude() + "&" : "") +
                                            "daddr=" + booking.getPickup().getLatLngString() +
                                            "&output=classic&dg=brw");
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    // The intent first targets the Google Maps app; when that
                                    // cannot resolve, the same URL goes to any app that can view
                                    // it.
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(mapIntent);
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
                                    }
                                });

                            } else {
                                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?" + "q=" + booking.getPickup().getLatLngString());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
                                }
                            }
                        }
                        dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finish();
                    break;
                }
                case 1: {
                    // Without Waze installed, the Play Store app page opens instead, with the web
                    // store page as the fallback when no store app handles the market link.
                    if (AppUtils.isWazeInstalled(NavigationActivity.this)) {

                        forwardLocation(location -> {
                            if (booking != null) {
                                Uri wazeIntentUri;
                                // Status 5 centres Waze on the driver's current fix. Other
                                // statuses, or no fix, navigate to the pickup.
                                if (booking.getStatus() != 5 || location == null) {
                                    wazeIntentUri = Uri.parse("waze://?ll=" + booking.getPickup().getLatLngString() + "&navigate=yes");
                                } else {
                                    wazeIntentUri = Uri.parse("waze://?ll=" + location.getLatitude() + "," + location.getLongitude() + "&z=10");
                                }

                                startActivity(new Intent(Intent.ACTION_VIEW, wazeIntentUri));

                            }
                        });
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
                        }


                    }
                    finish();
                    break;
                }
            }
        })
                .setPositiveButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
        builder.create().show();
    }

    /**
     * Shows the SOS dialog. Its call button fetches the zone's SOS number, which leads to
     * handleSosPhoneNumber and then callSos, and closes the dialog.
     */
    @OnClick(R.id.btnSOS)
    protected void onSOSClick() {
        View view = getLayoutInflater().inflate(R.layout.dialog_sos, null, false);
        Button btnCallPolice = view.findViewById(R.id.btnCallPolice);
        btnCallPolice.setOnClickListener(v -> {
            try {
                requestSosPhoneNumber(AppSettings.getInstance(NavigationActivity.this).getDriverZoneId());
                DialogUtils.closeMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        DialogUtils.showMessage(NavigationActivity.this, view, getString(R.string.close));
    }

    /**
     * Sends the SOS number request; the reply comes back under the tag "getSOSPhoneNumber". The
     * zone id passed in is not added to the request.
     */
    private void requestSosPhoneNumber(String zoneId) {
        forwardLocation(location -> {
            JSONObject data = new JSONObject();
            try {
                // The server request carries geo as [longitude, latitude], left out when no
                // location is known.
                if (location != null) {
                    List<Double> geo = new ArrayList<>();
                    geo.add(location.getLongitude());
                    geo.add(location.getLatitude());
                    data.put("geo", new JSONArray(geo));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SocketRequest socketRequest = new SocketRequest(data, "getSOSPhoneNumber", this);
            callSocket(socketRequest);
        });
    }

    /**
     * Sends the SOS alert first, then dials the stored zone number or, when that is empty, the
     * default from settings. Without CALL_PHONE, it requests the permission and returns true
     * without dialling; otherwise it returns false after starting the call.
     */
    private boolean callSos() {
        sendSosAlert();

        String phone = DeviceDatabase.getInstance(NavigationActivity.this).getSOSNumber();
        if (TextUtils.isEmpty(phone)) {
            phone = AppSettings.getInstance(NavigationActivity.this).getSOSDefault();
        }


        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, callPermissionCode);
            return true;
        }

        if (!TextUtils.isEmpty(phone)) {
            phone = "tel: " + phone;
        } else {
            phone = "";
        }
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phone)));
        return false;
    }

    /**
     * The alert goes out only when a fix is available, carrying [longitude, latitude] and the
     * intent's booking id. It is sent with no response handler.
     */
    private void sendSosAlert() {
        forwardLocation(location -> {
            if (location != null) {
                JSONObject obj = new JSONObject();
                try {
                    List<Double> geo = new ArrayList<>();
                    geo.add(location.getLongitude());
                    geo.add(location.getLatitude());
                    obj.put("geo", new JSONArray(geo));
                    obj.put("bookId", getIntent().getStringExtra("book"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callSocket(new SocketRequest(obj, "sos", null));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result is checked. A granted call permission reopens the SOS dialog, so
        // the driver has to press call again. A denial, or an empty result, does nothing and skips
        // super.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case callPermissionCode:
                    onSOSClick();
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Subscribe
    public void updatePaxLocation(PsgShareInfo paxLocationEvent) {
        // Active sharing that has not timed out shows the marker blue for the displayed booking.
        // An event for another booking, or with sharing off, removes the marker. A timed-out event
        // for the displayed booking turns the marker grey.
        if (shareCountDown != null) {
            shareCountDown.dispose();
        }
        if (paxLocationEvent != null && !paxLocationEvent.isTimeOut()) {
            if (paxLocationEvent.getBookId().equals(booking.getBookId())) {
                booking.setShareLocation(paxLocationEvent.isShareLocation());
                booking.setShareTimeout(paxLocationEvent.isTimeOut());
                booking.setGeo(paxLocationEvent.getGeo());
                AppSettings.getInstance(this).updateBook(booking);
            }
            if (!paxLocationEvent.getBookId().equals(booking.getBookId()) || !paxLocationEvent.isShareLocation()) {
                if (shareMarker != null) {
                    shareMarker.remove();
                    shareMarker = null;
                }
            } else {
                // Share geo arrays are ordered [longitude, latitude].
                double lng = paxLocationEvent.getGeo()[0];
                double lat = paxLocationEvent.getGeo()[1];
                if (shareMarker == null) {
                    createShareMarker(paxLocationEvent.getGeo(), true);
                }
                shareMarker.setIcon(R.drawable.ic_bluedot);
                animateShareMarker(new LatLng(lat, lng));
            }
        } else if (paxLocationEvent.getBookId().equals(booking.getBookId())) {
            booking.setShareTimeout(paxLocationEvent.isTimeOut());
            AppSettings.getInstance(this).updateBook(booking);
            if (shareMarker == null)
                createShareMarker(paxLocationEvent.getGeo(), false);
            else
                shareMarker.setIcon(R.drawable.ic_greydot);
        }
    }

    /**
     * A share restored from storage gets the service's 30 s window again: with no new share push
     * by then, it is shown as timed out. Any push ends this countdown.
     */
    private void startCountDownShareLocation() {
        if (shareCountDown != null) {
            shareCountDown.dispose();
        }
        // The timeout event reuses the stored geo, so on expiry updatePaxLocation takes its
        // timed-out branch and turns the dot grey at the last known position.
        PsgShareInfo timeOut = new PsgShareInfo();
        timeOut.setBookId(booking.getBookId());
        timeOut.setShareLocation(true);
        timeOut.setTimeOut(true);
        timeOut.setGeo(booking.getGeo());
        shareCountDown = Observable.timer(30000, TimeUnit.MILLISECONDS)
                .compose(MapApiClient.apply())
                .subscribe(tick -> updatePaxLocation(timeOut), Throwable::printStackTrace);
        addSubscription(shareCountDown);
    }

    /**
     * Restores a share saved on the booking: the countdown starts, then the dot is drawn at the
     * stored geo, blue unless the stored share had already timed out.
     */
    private void resumeShareLocation() {
        if (booking != null && booking.isShareLocation()) {
            startCountDownShareLocation();
            double lng = booking.getGeo()[0];
            double lat = booking.getGeo()[1];
            createShareMarker(booking.getGeo(), !booking.isShareTimeout());
            animateShareMarker(new LatLng(lat, lng));
        }


    }
}
