/*
 * Drives the drop-off screen and the navigation screen of an on-board booking against one local
 * DispatchServer shared by all tests. Before each test, a booking for driver d1 is assigned on the
 * server, the driver's credentials are stored, and QUPService is created, started and bound by
 * hand. The booking is copied into AppSettings only after the server has seen the driver and a
 * getDriverInfo. Tests then push fixes through LocationProvider's receiver, click the screens'
 * controls, and check both the server's recorded payloads and the app's stored booking and
 * receipt. await is how asynchronous work is let finish: it pumps the main looper between short
 * sleeps.
 */
package com.mivitra.taxidriver.client.feature.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.mapprovider.map.QUpMap;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;

import dispatch.DispatchServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Address;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.DeviceDatabase;
import unnamed.MapApiClient;
import unnamed.MarkerSpec;
import unnamed.PsgShareInfo;
import unnamed.Receipt;
import unnamed.ScreenEvent;
import unnamed.SearchDetailHolder;
import unnamed.UserInfo;

/** Drop-off and in-app navigation of a passenger on board, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverApplication.class)
public class DropOffFragmentTest {

    /** One server for the class: the screens keep their network watcher for one address. */
    private static DispatchServer server;
    private Application app;
    private ServiceController<QUPService> service;
    private String bookId;
    /**
     * Held as {lat, lng}, swapped from the server's [lng, lat] geo array. For example, geo
     * [-75.69, 45.42] becomes {45.42, -75.69}.
     */
    private double[] destination;

    /** Driver d1 is signed in with a trip on board, as the app keeps it after accepting and picking up; no fix yet. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new DispatchServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void signInWithTripOnBoard() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server outlives each test, so failure switches left by an earlier test are reset
        // here.
        server.setMapRelayFailing(false);
        server.setMapRouteFailing(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceDatabase.getInstance(app).addTestingInfo(server.getBaseUrl(), "demo", 0, true, server.getBaseUrl());
        // Map web-service requests go to this same server, so setMapRelayFailing and
        // setMapRouteFailing govern them.
        MapApiClient.webServiceUrl = server.getBaseUrl();
        // The booking starts at status 3, accepted and assigned to d1; the drop test expects
        // status 4 afterwards.
        bookId = server.assignBooking(new JSONObject().put("status", 3).put("accepted", true).put("driverId", "d1"));
        JSONArray geo = server.dispatcher().booking(bookId).getJSONObject("destination").getJSONArray("geo");
        destination = new double[]{geo.getDouble(1), geo.getDouble(0)};
        UserInfo user = new Gson().fromJson("{\"userId\":\"d1\",\"fleetId\":\"demo\",\"password\":\"secret1\","
                + "\"phoneFormat\":{\"full\":\"+16135550123\"}}", UserInfo.class);
        AppSettings.getInstance(app).addDriverInfo(user);
        service = Robolectric.buildService(QUPService.class).create();
        // Robolectric's create() only runs onCreate, so onStartCommand is called by hand. The bind
        // mapping then hands this same instance to any screen that binds to QUPService.
        service.get().onStartCommand(new Intent(app, QUPService.class), 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QUPService.class), service.get().onBind(null));
        // The booking is stored only once dispatch has a driver and a getDriverInfo payload, that
        // is, after sign-in has run.
        await(() -> server.dispatcher().driver() != null && server.lastPayload("getDriverInfo") != null);
        AppSettings.getInstance(app).addBook(Booking.get(server.dispatcher().booking(bookId)));
    }

    @After
    public void signOut() {
        // Each test builds its own service against the shared server, so this one is destroyed to
        // end its link.
        service.destroy();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of idling plus a 20 ms sleep, about 10 s, before the final check
        // fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted during the final round before the condition is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void fix(double lat, double lng) throws InterruptedException {
        // The service takes only a better fix: one of the same accuracy must be newer.
        Thread.sleep(2);
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(5);
        Intent intent = new Intent("location.update.action.PROCESS_UPDATES");
        // Wrapped as a Play services LocationResult under its extra key. It is passed straight to
        // onReceive instead of broadcast, so the receiver runs on this thread at once.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(location)));
        new LocationProvider.LocationUpdatesBroadcastReceiver().onReceive(app, intent);
    }

    private static Fragment shown(QUpMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** The main screen routed to the booking, with the fleet's settings applied. */
    private ActivityController<QUpMainActivity> openDropOff() throws InterruptedException {
        // ScreenEvent(1, bookId) routes the main screen to this booking. The wait also requires
        // getFleetInfo, so the fleet's settings are in before any click.
        Intent intent = new Intent(app, QUpMainActivity.class).putExtra("event", new ScreenEvent(1, bookId));
        ActivityController<QUpMainActivity> controller = Robolectric.buildActivity(QUpMainActivity.class, intent).setup();
        await(() -> shown(controller.get()) instanceof DropOffFragment && server.lastPayload("getFleetInfo") != null);
        return controller;
    }

    private Booking stored() {
        // Read fresh each time, so tests see the booking as the app last stored it.
        return AppSettings.getInstance(app).getBooking(bookId);
    }

    /**
     * A drop the map relay fails, at the address or at the route, ends with its message and no
     * spinner, and is no longer under way; tried again, it goes through.
     */
    @Test
    public void dropStoresTheReceiptAndOpensThePendingReceipt() throws Exception {
        fix(destination[0], destination[1]);
        QUpMainActivity activity = openDropOff().get();
        // First attempt: the relay fails. It must end in a toast carrying error code 5001, with
        // the confirm dialog closed.
        server.setMapRelayFailing(true);
        activity.findViewById(R.id.btnDropOff).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.server_unavailable) + " Error Code: 5001", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.setMapRelayFailing(false);
        // Second attempt: only the directions route fails. The receipt flag must be cleared, so a
        // drop can be tried again.
        server.setMapRouteFailing("directions");
        // Clearing the earlier toast makes the next await wait for a new one.
        ShadowToast.reset();
        activity.findViewById(R.id.btnDropOff).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(AppState.isProcessingReceipt);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Third attempt, with nothing failing: it must go through to PendingReceiptFragment.
        server.setMapRouteFailing(null);
        activity.findViewById(R.id.btnDropOff).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(activity) instanceof PendingReceiptFragment);

        JSONObject sent = (JSONObject) server.lastPayload("drop");
        assertEquals(bookId, sent.getString("bookId"));
        assertTrue(sent.getDouble("distanceGG") > 0);
        Receipt receipt = AppSettings.getInstance(app).getReceipt(bookId);
        // The last receipt the server handed out belongs to this drop; the stored fare must match
        // it to a thousandth.
        JSONObject served = server.dispatcher().receipts().get(server.dispatcher().receipts().size() - 1);
        assertEquals(served.getDouble("fare"), receipt.getFare(), 0.001);
        // Both the app's copy and the server's booking must move from status 3 to 4.
        assertEquals(4, stored().getStatus());
        assertEquals(4, server.dispatcher().booking(bookId).getInt("status"));
    }

    @Test
    public void changedDestinationsAreSentAndShown() throws Exception {
        QUpMainActivity activity = openDropOff().get();
        // The edit link must be visible for this booking; clicking it opens the search screen that
        // pick answers.
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tvEditToDrop).getVisibility());

        Address hospital = new Address();
        hospital.setAddress("General Hospital, 501 Smyth Road, Riverton");
        // Geo is given as {lng, lat}, the same order as the server's arrays.
        hospital.setGeo(new double[]{-75.6493, 45.4017});
        activity.findViewById(R.id.tvEditToDrop).performClick();
        pick(activity, hospital, SearchLocationActivity.LocationRole.drop);
        // The new destination must appear in the field named tvAddressToPickUp.
        assertEquals(hospital.getAddress(), ((TextView) activity.findViewById(R.id.tvAddressToPickUp)).getText().toString());
        // Then the update must reach the server's booking and the app's stored copy.
        await(() -> server.lastPayload("updateBDestination") != null);
        assertEquals(hospital.getAddress(), server.dispatcher().booking(bookId).getJSONObject("destination").getString("address"));
        assertEquals(hospital.getAddress(), stored().getDestination().getAddress());

        Address market = new Address();
        market.setAddress("Harbour Market, 55 Market Street, Riverton");
        market.setGeo(new double[]{-75.6921, 45.4284});
        activity.findViewById(R.id.tvEditExtraDestination).performClick();
        pick(activity, market, SearchLocationActivity.LocationRole.extra);
        assertEquals(market.getAddress(), ((TextView) activity.findViewById(R.id.tvAddressExtraDestination)).getText().toString());
        await(() -> server.lastPayload("updateBExtraDestination") != null);
        // The extra destination is stored as the first entry of the booking's extraDestination
        // array.
        assertEquals(market.getAddress(), server.dispatcher().booking(bookId).getJSONArray("extraDestination")
                .getJSONObject(0).getString("address"));
    }

    /** The search screen was opened for the role and hands back the place, as it does on a pick. */
    private void pick(Activity activity, Address place, SearchLocationActivity.LocationRole role) {
        // Takes the next activity started for result, which must be the search screen opened for
        // the expected role. The result reuses its intent, so the screen can match it to its
        // request.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchLocationActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(role, search.getSerializableExtra("searchType"));
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent(search).putExtra("searchResult", new SearchDetailHolder(place)));
        // Idles so the result is handled before the caller checks the fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity with this action, skipping the others. */
    private Intent awaitStarted(Activity activity, String action) throws InterruptedException {
        // A one-slot array lets the lambda keep its match between await's rounds.
        Intent[] started = new Intent[1];
        await(() -> {
            // Drains started activities in order, dropping each whose action differs, until one
            // matches. For example, a queue of [VIEW, CALL] awaited for CALL drops VIEW and keeps
            // CALL.
            for (Intent next; started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started[0] = action.equals(next.getAction()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Without a fix the fleet's number is still fetched and called; with one, dispatch also gets the alert. */
    @Test
    public void sosNumberIsFetchedStoredAndCalled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        QUpMainActivity activity = openDropOff().get();
        activity.findViewById(R.id.btnSOS).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCallPolice).performClick();
        // With no fix yet, the number still comes from getSOSPhoneNumber without a geo, and no sos
        // alert is sent.
        assertEquals("tel: +16135550199", awaitStarted(activity, Intent.ACTION_CALL).getData().toString());
        assertFalse(((JSONObject) server.lastPayload("getSOSPhoneNumber")).has("geo"));
        assertEquals(null, server.lastPayload("sos"));

        // After a fix, the second call also sends sos with this bookId, and the fetched number is
        // kept in DeviceDatabase.
        fix(destination[0], destination[1]);
        activity.findViewById(R.id.btnSOS).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCallPolice).performClick();
        await(() -> server.lastPayload("sos") != null);
        assertEquals("+16135550199", DeviceDatabase.getInstance(app).getSOSNumber());
        assertEquals(bookId, ((JSONObject) server.lastPayload("sos")).getString("bookId"));
        assertEquals("tel: +16135550199", awaitStarted(activity, Intent.ACTION_CALL).getData().toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The points of the route line drawn last (the map keeps the line's options under Robolectric). */
    private static List<LatLng> lastRoute(NavigationActivity activity) {
        List<Object> lines = field(activity, "polylines");
        // When no line list exists yet, the result is empty, which endsAt never counts as arrived.
        return lines == null ? Collections.emptyList() : ((PolylineOptions) lines.get(lines.size() - 1)).getPoints();
    }

    private static boolean endsAt(List<LatLng> route, double lat, double lng) {
        // Matches the route's last point to within 1e-5 degrees on each axis; an empty route never
        // matches.
        return !route.isEmpty() && Math.abs(route.get(route.size() - 1).latitude - lat) < 1e-5
                && Math.abs(route.get(route.size() - 1).longitude - lng) < 1e-5;
    }

    @Test
    public void routeIsDrawnFromTheRelayAndTheSharingPassengerIsShown() throws Exception {
        double[] driver = {45.4215, -75.6972};
        // This fix at 45.4215, -75.6972 must become the route's first point.
        fix(driver[0], driver[1]);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.getIntent(app, bookId, false, true)).setup().get();
        QUpMap map = activity.findViewById(R.id.map);
        // The line the relay drew from the driver to the destination, and the camera on its bounds.
        await(() -> map.target() != null);
        List<LatLng> route = lastRoute(activity);
        assertEquals(driver[0], route.get(0).latitude, 1e-5);
        assertEquals(driver[1], route.get(0).longitude, 1e-5);
        assertTrue(route.toString(), endsAt(route, destination[0], destination[1]));

        // A destination changed by dispatch is routed to at once (General Hospital).
        server.changeDestination(bookId, "p3", true);
        // 45.4017, -75.6493 is where the test places General Hospital; a route ending there shows
        // the line was redrawn.
        await(() -> endsAt(lastRoute(activity), 45.4017, -75.6493));

        // A share of another booking neither marks this one nor draws its passenger.
        PsgShareInfo other = new PsgShareInfo();
        other.setBookId("another");
        other.setShareLocation(true);
        other.setGeo(new double[]{-75.66, 45.41});
        // Posted twice, first sharing and then timed out, both under another bookId; neither may
        // touch this booking.
        activity.postEvent(other);
        other.setTimeOut(true);
        activity.postEvent(other);
        assertFalse(stored().isShareLocation());
        assertFalse(stored().isShareTimeout());
        assertEquals(null, DropOffFragmentTest.<MarkerSpec<?>>field(activity, "shareMarker"));

        // A share for this booking must set the stored flag and place the marker at 45.40, -75.65.
        server.shareLocation(bookId, 45.40, -75.65);
        await(() -> stored().isShareLocation());
        MarkerSpec<?> passenger = field(activity, "shareMarker");
        assertEquals(45.40, passenger.getLat(), 1e-9);
        assertEquals(-75.65, passenger.getLon(), 1e-9);
    }

    /** Without a fix the screen still calls for help, follows a changed destination and opens Maps. */
    @Test
    public void navigationWithoutAFixStillServesTheDriver() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.getIntent(app, bookId, false, true)).setup().get();
        // With no fix to wait for, a single idle lets setup's posted work run.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnSOS).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCallPolice).performClick();
        assertEquals("tel: +16135550199", awaitStarted(activity, Intent.ACTION_CALL).getData().toString());

        server.changeDestination(bookId, "p3", true);
        await(() -> endsAt(lastRoute(activity), 45.4017, -75.6493));

        // Item 0 of the navigate chooser must start a VIEW whose uri has daddr but no saddr,
        // because there is no fix to start from.
        shadowOf(activity).clickMenuItem(R.id.actionNavigate);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        Intent maps = awaitStarted(activity, Intent.ACTION_VIEW);
        assertTrue(maps.getData().toString(), maps.getData().toString().contains("daddr="));
        assertFalse(maps.getData().toString().contains("saddr="));
    }

    /** A booking no longer kept closes the screen. */
    @Test
    public void navigationOfABookingNoLongerKeptCloses() {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class,
                NavigationActivity.getIntent(app, "gone", false, true)).setup().get();
        // No booking is stored under gone, so setup leaves the activity finishing.
        assertTrue(activity.isFinishing());
    }
}
