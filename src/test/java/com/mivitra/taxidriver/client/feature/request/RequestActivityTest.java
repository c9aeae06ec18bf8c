/*
 * Robolectric tests of job offers the dispatch server pushes to a signed-in driver, answered on
 * RequestActivity. The SignedInDriver is kept whole because its helpers do most of the work:
 * offerScreen reaches an offer's screen, acceptOffer accepts it and returns the main activity,
 * await polls a condition and stop ends the session after each test. Server calls such as
 * offerBooking, assignBooking and cancelBooking create or withdraw bookings. Each test checks the
 * requests the server received and the bookings kept in AppSettings. Countdowns are run out by
 * advancing the main looper's clock instead of waiting.
 */
package com.mivitra.taxidriver.client.feature.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;

import dispatch.DispatchServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;
import unnamed.DateFormatUtils;

/** Job offers pushed by the stand-in dispatch, answered on the offer screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {

    /**
     * Kept whole, since tests use its host, app and helpers as well as its server.
     */
    private SignedInDriver driver;
    private DispatchServer server;

    @Before
    public void logIn() throws Exception {
        driver = new SignedInDriver(null);
        server = driver.server;
    }

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    private static String text(RequestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AppSettings settings() {
        return AppSettings.getInstance(driver.app);
    }

    @Test
    public void acceptedOfferOpensItsPickupScreen() throws Exception {
        // The offer carries a note; the screen must show the passenger name and vehicle type from
        // the server's booking, the note at the end of its title line, and a countdown starting at
        // 30.
        String bookId = server.offerBooking(new JSONObject().put("note", "Gate 4"));
        RequestActivity offer = driver.offerScreen(bookId);
        JSONObject booking = server.dispatcher().booking(bookId);
        assertEquals(booking.getString("psgName"), text(offer, R.id.tvPassRequest));
        assertEquals(booking.getString("vehicleType"), text(offer, R.id.tvCarType));
        assertTrue(text(offer, R.id.tvTitleNote).endsWith("Gate 4"));
        assertEquals("30", text(offer, R.id.tvCountDown));

        // Accepting sends accept with the booking id, the server assigns it to d1, and the main
        // screen shows a fragment whose arguments hold that id.
        QUpMainActivity main = driver.acceptOffer(bookId);
        assertEquals(bookId, ((JSONObject) server.lastPayload("accept")).getString("bookId"));
        assertEquals("d1", server.dispatcher().booking(bookId).getString("driverId"));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertEquals(bookId, shown.getArguments().getString("bookId"));
    }

    @Test
    public void declineAndTimeOutLeaveNoBookingAndShowTheQueuedOffer() throws Exception {
        String first = server.offerBooking();
        RequestActivity offer = driver.offerScreen(first);
        // A second offer arriving while the first is shown waits its turn: after a short sleep and
        // pump the first offer screen is still current.
        String second = server.offerBooking();
        Thread.sleep(300);
        driver.host.pump();
        assertEquals(offer, driver.host.current());

        // Declining sends decline for the first offer and keeps no booking; the waiting offer then
        // gets its own screen.
        offer.findViewById(R.id.btnNoThanksRequest).performClick();
        driver.await(() -> server.lastPayload("decline") != null);
        assertEquals(first, ((JSONObject) server.lastPayload("decline")).getString("bookId"));
        assertNull(settings().getBooking(first));
        driver.offerScreen(second);

        // Advancing the main looper 31 seconds runs past the 30-second countdown, so the second
        // offer declines itself: a second decline request for it, no stored bookings, and the main
        // screen back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        driver.await(() -> server.received("decline").size() == 2);
        assertEquals(second, ((JSONObject) server.lastPayload("decline")).getString("bookId"));
        assertTrue(settings().getBook().isEmpty());
        driver.await(() -> driver.host.current() instanceof QUpMainActivity);
    }

    @Test
    public void offerWithdrawnByDispatchCloses() throws Exception {
        String bookId = server.offerBooking();
        driver.offerScreen(bookId);
        // Withdrawing the booking on the server removes it from AppSettings; one more second of
        // looper time lets the offer screen close.
        server.cancelBooking(bookId);
        driver.await(() -> settings().getBooking(bookId) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        driver.await(() -> driver.host.current() instanceof QUpMainActivity);
    }

    /** A new offer that would run out before the reservation shown is answered busy. */
    @Test
    public void offerThatCannotWaitIsAnsweredBusy() throws Exception {
        String reservation = server.offerBooking(new JSONObject().put("pickUpTime", "2030-01-01T10:00:00.000Z"));
        driver.offerScreen(reservation);
        // An offerInterval of 5000 is the short window. The busy payload is the bare booking id,
        // and the hurried offer is never stored.
        String hurried = server.offerBooking(new JSONObject().put("offerInterval", "5000"));
        driver.await(() -> server.lastPayload("busy") != null);
        assertEquals(hurried, server.lastPayload("busy"));
        assertNull(settings().getBooking(hurried));
    }

    /** A job dispatch assigns is acked, offered like any other and reminded of before its pickup. */
    @Test
    public void assignedJobIsAckedOfferedAndReminded() throws Exception {
        String bookId = server.assignBooking(new JSONObject().put("pickUpTime", "2030-01-01T10:00:00.000Z"));
        driver.offerScreen(bookId);
        // The ack payload is a notification id starting with ntf-.
        assertTrue(String.valueOf(server.lastPayload("ack")).startsWith("ntf-"));
        AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);
        long pickup = DateFormatUtils.parseServerTime("2030-01-01T10:00:00.000Z").getTime();
        // The reminder alarm fires 15 minutes, 900000 ms, before the parsed pickup time.
        assertEquals(pickup - 15 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }
}
