/*
 * Exercises the pickup screen of QUpMainActivity after SignedInDriver has accepted a job offered
 * by the DispatchServer. Tests press the screen's buttons or menu and confirm the AlertDialog that
 * follows. They then wait until the booking stored in AppSettings and the dispatcher's copy on the
 * server both reflect the step, and check the fragment in main_frame and the action bar title.
 * Other tests push edits from the server side and wait for the screen, the stored booking and a
 * notification to follow. Each test starts its own server and stops it afterwards.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.Booking;
import unnamed.ScreenEvent;

/** Pickup and dispatch's booking changes, for a job offered and accepted on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PickUpFragmentTest {

    private SignedInDriver driver;
    private DispatchServer server;
    private Application app;
    private String bookId;
    private QUpMainActivity activity;

    /** Driver d1 accepts a job offered by dispatch; the fleet allows one arrive a minute. */
    @Before
    public void acceptAJob() throws Exception {
        // Static state survives between tests in the same JVM, so an arrive time left by an
        // earlier test is cleared before the driver signs in.
        PickUpFragment.pressArriveTime = null;
        // The 60 here is matched by arriveAgainBeforeTheLimitIsRefused, which idles the looper 60
        // seconds before its third tap.
        driver = new SignedInDriver(new JSONObject("{\"arrive\": {\"value\": 60, \"isLimited\": true}}"));
        server = driver.server;
        app = driver.app;
        bookId = server.offerBooking();
        activity = driver.acceptOffer(bookId);
    }

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        driver.await(condition);
    }

    private Booking stored() {
        // Read fresh from AppSettings on each call; it is null once the booking has been removed,
        // which the no-show test waits for.
        return AppSettings.getInstance(app).getBooking(bookId);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * Assumes the latest dialog is an AlertDialog; every step here asks for confirmation this way.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A finger's tap, which a view that is not clickable ignores. */
    private void tap(int id) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Real touch events, not performClick, because performClick runs the listener even on a
        // non-clickable view; only a tap can show that a second arrive is refused.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A view posts its click on ACTION_UP, so the looper is idled for the handler to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startTripAndArrive() throws InterruptedException {
        activity.findViewById(R.id.startTrip).performClick();
        confirm();
        await(() -> stored().isStartTrip());
        // The container holding Arrived is shown only after the trip has started.
        await(() -> activity.findViewById(R.id.containPickUp).getVisibility() == View.VISIBLE);
        tap(R.id.btnArrived);
        await(() -> stored().isArrived());
    }

    /** Picks No show (0) or Cancel (1) from the screen's menu. */
    private void menu(int choice) {
        // Both choices sit behind the actionNoShow item, which opens a popup whose children are
        // indexed by choice.
        shadowOf(activity).clickMenuItem(R.id.actionNoShow);
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        items.getChildAt(choice).performClick();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The bar names the trip's step; on board, tracking starts from the pickup fix and no dialog shows. */
    @Test
    public void startArrivedAndOnBoardMoveTheBookingToDropOff() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startTrip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.containPickUp).getVisibility());
        assertEquals("Booked", title());

        activity.findViewById(R.id.startTrip).performClick();
        confirm();
        await(() -> "On the way".equals(title()));
        await(() -> activity.findViewById(R.id.containPickUp).getVisibility() == View.VISIBLE);
        tap(R.id.btnArrived);
        await(() -> "Arrived".equals(title()));
        // The dispatcher's copy on the server records status 2 and arrived after the tap, so the
        // arrive request reached it.
        assertEquals(2, server.dispatcher().booking(bookId).getInt("status"));
        assertTrue(server.dispatcher().booking(bookId).getBoolean("arrived"));

        // This fix's latitude, 45.4017, is what the first trip point must hold once the passenger
        // is on board.
        driver.host.deliverLocation(45.4017, -75.6493);
        // Clicking the container itself, not Arrived, asks for passenger on board.
        activity.findViewById(R.id.containPickUp).performClick();
        confirm();
        await(() -> shown() instanceof DropOffFragment);
        assertEquals(3, stored().getStatus());
        assertEquals(3, server.dispatcher().booking(bookId).getInt("status"));
        // Trip points are written after the screen changes, so the list is awaited before index 0
        // is read.
        await(() -> !AppSettings.getInstance(app).getListWayPoints(bookId).getTripLocation().isEmpty());
        assertEquals(45.4017, AppSettings.getInstance(app).getListWayPoints(bookId).getTripLocation().get(0).lat, 1e-6);
        assertEquals("Passenger on board", title());
        // getLatestDialog can be null, hence the check before isShowing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** An accepted job not yet started is what Home shows again. */
    @Test
    public void acceptedJobIsReachedAgainFromHome() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        // pump runs the app so the menu's fragment change takes effect before it is checked.
        driver.host.pump();
        assertFalse(shown() instanceof PickUpFragment);
        shadowOf(activity).clickMenuItem(R.id.action_home);
        driver.host.pump();
        assertTrue(shown() instanceof PickUpFragment);
        // Home reopens PickUpFragment with the same booking id as its argument.
        assertEquals(bookId, shown().getArguments().getString("bookId"));
    }

    @Test
    public void arriveAgainBeforeTheLimitIsRefused() throws Exception {
        tap(R.id.btnArrived);
        await(() -> server.received("arrive").size() == 1);
        tap(R.id.btnArrived);
        // A fixed sleep, since a second request that never comes cannot be awaited.
        Thread.sleep(300);
        assertEquals(1, server.received("arrive").size());
        // The button is made non-clickable, so the second tap was dropped by the view itself.
        assertFalse(activity.findViewById(R.id.btnArrived).isClickable());

        // Advances the main looper's clock by the 60 s limit without real time passing, after
        // which taps are taken again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        tap(R.id.btnArrived);
        await(() -> server.received("arrive").size() == 2);
    }

    @Test
    public void noShowAfterTheCountdownEndsTheBooking() throws Exception {
        startTripAndArrive();
        // The fleet's no-show countdown (5 minutes) runs from the arrival.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Choice 0 is No show.
        menu(0);
        confirm();
        // No show removes the booking from AppSettings.
        await(() -> stored() == null);
        assertEquals(1, server.dispatcher().booking(bookId).getInt("canceled"));
        await(() -> shown() instanceof HomeFragment);
    }

    @Test
    public void cancelEndsTheBooking() throws Exception {
        menu(1);
        confirm();
        await(() -> shown() instanceof HomeFragment);
        // Unlike no show, a cancel leaves the booking stored, with canceled set to 1.
        assertEquals(1, stored().getCanceled());
        assertEquals(1, server.dispatcher().booking(bookId).getInt("canceled"));
    }

    @Test
    public void bookingAndNoteEditedByDispatchAreShown() throws Exception {
        // The note arrives first through a booking edit and then through a separate note edit;
        // both must update the "Notes: " label and the stored booking.
        server.editBooking(bookId, new JSONObject().put("note", "Ring twice"));
        TextView note = activity.findViewById(R.id.tvNote);
        await(() -> note.getText().toString().equals("Notes: Ring twice"));
        assertEquals("Ring twice", stored().getNote());

        server.editNote(bookId, "Gate 4");
        await(() -> note.getText().toString().equals("Notes: Gate 4"));
        assertEquals("Gate 4", stored().getNote());
    }

    @Test
    public void destinationChangedByDispatchIsStoredShownAndNotified() throws Exception {
        // Status 3 is the stored value the first test reaches after on board; posting ScreenEvent
        // with the booking id brings up DropOffFragment without going through the pickup steps.
        AppSettings.getInstance(app).updateStatus(3, bookId);
        activity.postEvent(new ScreenEvent(1, bookId));
        await(() -> shown() instanceof DropOffFragment);
        server.changeDestination(bookId, "p3", true);
        String hospital = "General Hospital, 501 Smyth Road, Riverton";
        TextView shownDestination = activity.findViewById(R.id.tvAddressToPickUp);
        // The drop-off screen shows the new destination in tvAddressToPickUp.
        await(() -> hospital.equals(shownDestination.getText().toString()));
        assertEquals(hospital, stored().getDestination().getAddress());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the change.
        await(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.destination_changed_by_dispatcher),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
