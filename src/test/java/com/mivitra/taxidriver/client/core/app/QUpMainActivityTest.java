/*
 * Drives the main screen through Host against a fresh DispatchServer for each test. Each test
 * seeds a saved login (most also a saved car), launches from the launcher, waits for the expected
 * screen and the server's "getDriverInfo" request, then acts through clicks, posted events and
 * server-side pushes. Checks look at both ends: the server's dispatcher state and recorded
 * payloads, and the app's AppSettings and views. Every wait goes through await, which pumps for up
 * to 10 seconds and fails with the screen description and all server traffic.
 */
package com.mivitra.taxidriver.client.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.feature.credit.TopUpActivity;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;

import dispatch.DispatchServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.DialogUtils;
import unnamed.MapApiClient;
import unnamed.MeterData;
import unnamed.Receipt;
import unnamed.ScreenEvent;
import unnamed.UserInfo;
import unnamed.VehicleInfo;

/** The main screen, home, duty, queue, street hail, balance and car selection, from launch on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QUpMainActivityTest {

    private DispatchServer server;
    private Application app;
    /**
     * Built in launch, so every test must call launch, directly or through launchWithCar, before
     * it uses host.
     */
    private Host host;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so recorded requests and dispatcher state start empty.
        server = new DispatchServer();
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        Host.useServer(server.getBaseUrl(), "demo", true);
        MapApiClient.webServiceUrl = server.getBaseUrl();
        // A new app process: no trip step is under way.
        AppState.isProcessingHailing = false;
        AppState.isProcessingDropOff = false;
        AppState.isProcessingReceipt = false;
    }

    @After
    public void stopServer() throws Exception {
        DialogUtils.closeMessage();
        server.stop();
    }

    /** A driver who signed in before stands at Central Station and launches the app. */
    private void launch(String phone, String password, Class<? extends Activity> screen) throws Exception {
        // The saved login holds only the password and phone; because the JSON is built by
        // concatenation, neither value may contain a quote.
        settings().addDriverInfo(new Gson().fromJson("{\"password\":\"" + password
                + "\",\"phoneFormat\":{\"full\":\"" + phone + "\"}}", UserInfo.class));
        host = new Host();
        // The fix is also the device's last known one, which the location provider falls back to.
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(45.4215);
        known.setLongitude(-75.6972);
        // Set before deliverLocation and launch, so both the last-known fallback and the broadcast
        // fix exist when the app first asks for a position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(known);
        host.deliverLocation(45.4215, -75.6972);
        host.launch();
        // Waits for both the screen and a recorded getDriverInfo request, so the profile fetch has
        // at least been sent before the test acts.
        await(() -> screen.isInstance(host.current()) && server.lastPayload("getDriverInfo") != null);
    }

    /** Driver d1, whose car (v1) was chosen in an earlier session, reaches the main screen. */
    private QUpMainActivity launchWithCar() throws Exception {
        // Stored before launch, so the very first start already sees a chosen car; launch without
        // one ends on SelectCarActivity instead, as the last test shows.
        settings().addVehicle(new VehicleInfo("Sedan", "v1", "TAXI 101", "101"));
        launch("+16135550123", "secret1", QUpMainActivity.class);
        // Waits for HomeFragment in the main frame as well, not just for the activity.
        await(() -> shown(main()) instanceof HomeFragment);
        return main();
    }

    private QUpMainActivity main() {
        // Casts the front screen, so it throws ClassCastException while any other activity is in
        // front.
        return (QUpMainActivity) host.current();
    }

    private AppSettings settings() {
        return AppSettings.getInstance(app);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // On a timeout the failure message carries the front screen's description and all server
        // traffic, which together show where the flow stopped.
        if (!host.waitFor(condition, 10000)) {
            fail(host.describe() + " " + server.received());
        }
    }

    private static Fragment shown(Activity main) {
        // Whatever fragment occupies R.id.main_frame, or null before the first commit.
        return ((QUpMainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** The banner overlays in the main screen's window. */
    private static int banners(Activity main) {
        return banners(main.getWindow().getDecorView());
    }

    private static int banners(View view) {
        // Counts every view with id imvAds in the tree, so a duplicated overlay reads as 2 rather
        // than passing as present.
        int count = view.getId() == R.id.imvAds ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += banners(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static String text(Activity activity, int id) {
        // Throws NullPointerException if the id is missing from the screen and ClassCastException
        // if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Cast without a check, so callers first await an AlertDialog; any other dialog type here
        // throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only for a showing AlertDialog whose message reads exactly the text; a dismissed or
        // different dialog gives false.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && text.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private void bookIn(QUpMainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        // Waits for both ends: the server's driver status and the app's stored status must reach
        // 1, the value the tests pair with the "available" title.
        await(() -> server.dispatcher().driverStatus() == 1 && settings().getStatusDriver() == 1);
    }

    @Test
    public void screenEventOpensTheScreenTheBookingStatusCallsFor() throws Exception {
        QUpMainActivity main = launchWithCar();
        // Each pair is a booking status and the fragment the main screen must show for it: 2
        // pick-up, 3 drop-off, 4 pending receipt.
        String[][] routes = {{"2", PickUpFragment.class.getName()}, {"3", DropOffFragment.class.getName()},
                {"4", PendingReceiptFragment.class.getName()}};
        for (String[] route : routes) {
            // The booking is created on the server and copied into the app's settings together
            // with a receipt, so whichever fragment opens finds its data locally.
            String bookId = server.assignBooking(new JSONObject().put("status", Integer.parseInt(route[0])));
            settings().addBook(Booking.get(server.dispatcher().booking(bookId)));
            settings().addReceipt(new Gson().fromJson("{\"bookId\":\"" + bookId + "\",\"currencyISO\":\"CAD\",\"fare\":20}",
                    Receipt.class));
            // ScreenEvent(1, id) asks for that booking's screen; executePendingTransactions
            // commits it synchronously, so the assertions see it without pumping.
            main.postEvent(new ScreenEvent(1, bookId));
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals(route[1], shown(main).getClass().getName());
            assertEquals(bookId, shown(main).getArguments().getString("bookId"));
        }
        // Type 4 must bring back HomeFragment, and type 10 must open TopUpActivity.
        main.postEvent(new ScreenEvent(4));
        await(() -> shown(main) instanceof HomeFragment);
        main.postEvent(new ScreenEvent(10));
        await(() -> host.current() instanceof TopUpActivity);
    }

    @Test
    public void bannerOverlayLeavesTheWindowWithHomeAndComesBackOnceWithIt() throws Exception {
        QUpMainActivity main = launchWithCar();
        // With home showing, exactly one banner overlay is in the window.
        await(() -> banners(main) == 1);
        String bookId = server.assignBooking(new JSONObject().put("status", 2));
        settings().addBook(Booking.get(server.dispatcher().booking(bookId)));
        main.postEvent(new ScreenEvent(1, bookId));
        await(() -> shown(main) instanceof PickUpFragment);
        // The trip fragment takes the overlay out of the window entirely.
        assertEquals(0, banners(main));
        main.postEvent(new ScreenEvent(4));
        // Back on home the banners are fetched a second time, and exactly one overlay returns
        // rather than one per visit.
        await(() -> shown(main) instanceof HomeFragment && server.received("getBannerAds").size() == 2 && banners(main) == 1);
    }

    @Test
    public void bookInAndOffChangeTheStatusAndEndShiftTurnsTheDriverOff() throws Exception {
        QUpMainActivity main = launchWithCar();
        bookIn(main);
        assertEquals(app.getString(R.string.available), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llQueue).getVisibility());

        // The same menu item toggles: a second click moves both ends to status 2, titled "not
        // available", and hides the queue row.
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        await(() -> server.dispatcher().driverStatus() == 2 && settings().getStatusDriver() == 2);
        assertEquals(app.getString(R.string.notAvailable), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.llQueue).getVisibility());

        bookIn(main);
        // A shift ended on the server must switch the app to "not available" without any click,
        // and the stored status must follow as 2.
        server.endShift();
        await(() -> app.getString(R.string.notAvailable).equals(main.getSupportActionBar().getTitle().toString()));
        assertEquals(2, settings().getStatusDriver());
    }

    /** Opens the queue picker and joins the first queue. */
    private void joinQueue(QUpMainActivity main) throws Exception {
        // Counts earlier getListQueue requests, so the wait needs a new request rather than one
        // left from a previous join.
        int asked = server.received("getListQueue").size();
        main.findViewById(R.id.btnStandQueue).performClick();
        // Waits until the reply has built the list dialog; the positive button then confirms the
        // queue it offers first, which the test later checks is q1.
        await(() -> server.received("getListQueue").size() > asked && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialog().getListView() != null);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> settings().isJoinedQueue());
    }

    @Test
    public void joinQueueSeePositionLeaveItAndKickOut() throws Exception {
        QUpMainActivity main = launchWithCar();
        bookIn(main);
        joinQueue(main);
        await(() -> server.lastPayload("getPosition") != null);
        // Server position 1 must show as the position text, and the button must switch to leaving.
        assertEquals(1, server.dispatcher().queuePosition());
        assertEquals("q1", ((JSONObject) server.lastPayload("joinQueue")).getString("queueId"));
        assertEquals(app.getString(R.string.position, "1"), text(main, R.id.tvPosition));
        assertEquals(app.getString(R.string.leave_queue), text(main, R.id.btnStandQueue));

        main.findViewById(R.id.btnStandQueue).performClick();
        // The same button now opens a confirmation, whose positive button must send leaveQueue and
        // clear the joined flag.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.lastPayload("leaveQueue") != null && !settings().isJoinedQueue());
        assertEquals(0, server.dispatcher().queuePosition());
        assertEquals(View.GONE, main.findViewById(R.id.tvPosition).getVisibility());
        assertEquals(app.getString(R.string.stand_in_queue), text(main, R.id.btnStandQueue));

        joinQueue(main);
        // A kick-out pushed by the server must clear the joined flag and hide the position without
        // any click.
        server.kickOutQueue();
        await(() -> !settings().isJoinedQueue() && main.findViewById(R.id.tvPosition).getVisibility() == View.GONE);
    }

    @Test
    public void hailFromTheFixCreatesABookingAndOpensItsTrip() throws Exception {
        QUpMainActivity main = launchWithCar();
        bookIn(main);
        // Hailing needs a confirmation; its positive button must create the booking and open the
        // drop-off screen.
        main.findViewById(R.id.btnHailing).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown(main) instanceof DropOffFragment);

        String bookId = shown(main).getArguments().getString("bookId");
        // The server's booking must belong to d1, be at status 3 (drop-off in the route table
        // above), and have a pickup address containing "Main Street".
        JSONObject booking = server.dispatcher().booking(bookId);
        assertEquals("d1", booking.getString("driverId"));
        assertEquals(3, booking.getInt("status"));
        assertTrue(booking.getJSONObject("pickup").getString("address").contains("Main Street"));
        assertEquals(3, settings().getBooking(bookId).getStatus());
        // The trip is tracked from the hail's fix, with no dialog in the way.
        await(() -> !settings().getListWayPoints(bookId).getTripLocation().isEmpty());
        // The first tracked point must be the hail's latitude 45.4215, within 1e-6.
        assertEquals(45.4215, settings().getListWayPoints(bookId).getTripLocation().get(0).lat, 1e-6);
        // Either no dialog was ever recorded or the latest one is closed.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void meterHiredOnHomeBooksInAndHails() throws Exception {
        QUpMainActivity main = launchWithCar();
        // Starts at status 2, not booked in.
        assertEquals(2, settings().getStatusDriver());
        MeterData hired = new MeterData();
        hired.setCarStatus(3);
        main.postEvent(hired);
        // Posted twice, yet exactly one cabHailing may reach the server, so a repeated hired
        // reading must not hail again.
        main.postEvent(hired);
        await(() -> shown(main) instanceof DropOffFragment);
        // The hail booked the driver in on the server as well: status 1.
        assertEquals(1, server.dispatcher().driverStatus());
        assertEquals(1, server.received("cabHailing").size());
    }

    @Test
    public void lowBalanceShowsTheDialogThatOpensTopUp() throws Exception {
        // Driver d2 holds 2.25 CAD where the fleet asks for 10.
        settings().addVehicle(new VehicleInfo("Van", "v2", "TAXI 202", "202"));
        launch("+16135550124", "secret2", QUpMainActivity.class);
        // The expected text uses the app's own rounding, so it matches whatever format
        // CurrencyUtils gives 2.25 CAD.
        String warning = app.getString(R.string.cash_run_out, CurrencyUtils.roundNumber("CAD", 2.25));
        await(() -> dialogShows(warning));
        // Confirming the warning must open the top-up screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> host.current() instanceof TopUpActivity);
    }

    @Test
    public void driverWithoutPlatePicksACarAndReachesTheMainScreenBookedIn() throws Exception {
        // With no stored car, this driver must land on car selection instead of the main screen.
        launch("+16135550124", "secret2", SelectCarActivity.class);
        // Car selection shares home's layout but offers neither the queue nor a hail.
        assertEquals(View.GONE, host.current().findViewById(R.id.llQueue).getVisibility());
        assertEquals(View.GONE, host.current().findViewById(R.id.btnHailing).getVisibility());
        host.current().findViewById(R.id.btnSelectCar).performClick();
        await(() -> host.current() instanceof PlateNumberActivity);
        ListView list = host.current().findViewById(R.id.lvPlateNumber);
        // Waits for the plate list to load both entries, then clicks the second one.
        await(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(host.current()).clickMenuItem(R.id.action_save_plate);
        await(() -> host.current() instanceof QUpMainActivity && shown(host.current()) instanceof HomeFragment);

        // After saving, the car must be stored locally as "TAXI 202" and sent to the server as v2,
        // and the driver must return booked in on both ends with the "available" title.
        assertEquals("TAXI 202", settings().getPlateNumber());
        assertEquals("v2", server.dispatcher().driver().getString("vehicleId"));
        assertEquals(1, server.dispatcher().driverStatus());
        assertEquals(1, settings().getStatusDriver());
        assertEquals(app.getString(R.string.available), main().getSupportActionBar().getTitle().toString());
    }
}
