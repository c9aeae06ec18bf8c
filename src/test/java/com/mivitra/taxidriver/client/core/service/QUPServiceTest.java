/*
 * Checks the driver service against a local DispatchServer after a driver, signed in through
 * SignedInDriver, has sent its first hwMeterStatus. One test drops the socket and checks that a
 * request made while disconnected goes out only after a fresh register. The other test feeds
 * location fixes through both delivery paths and reads the f1 payloads that dispatch received.
 * Each test counts a server event before acting and then waits for that count to grow, so messages
 * left over from sign-in never satisfy a check.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;

import dispatch.DispatchServer;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.ReceiptRequests;
import unnamed.SocketRequest;

/** The connection is kept up and the driver's position reaches dispatch. */
@RunWith(RobolectricTestRunner.class)
public class QUPServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;

    /** A driver with a stored login and plate, logged in on the main screen. */
    @Before
    public void logIn() throws Exception {
        SignedInDriver driver = new SignedInDriver(null);
        server = driver.server;
        host = driver.host;
        // Each test starts only once dispatch has received at least one hwMeterStatus from the
        // signed-in service. The wait is capped at 10 s, so a missing status fails the setup
        // rather than hanging.
        assertTrue(host.waitFor(() -> server.received("hwMeterStatus").size() > 0, 10000));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void droppedConnectionReauthorizesAndSendsParkedRequest() throws Exception {
        // These counts are taken before the drop, so the checks at the end only see messages sent
        // after it.
        int registers = server.received("register").size();
        int trips = server.received("getMyTrips").size();
        server.dropConnection();
        // The request below must be made while the service reports itself disconnected, so it
        // cannot go out at once and has to be held.
        assertTrue(host.waitFor(() -> !host.service().isConnectToServer(), 10000));
        ((AppState) host.current()).callSocket(new SocketRequest(ReceiptRequests.getJSONGetListTrip(20, 0), "getMyTrips", null));
        // The 20 s limit leaves room to reconnect and log in again before the held getMyTrips is
        // sent.
        assertTrue(host.waitFor(() -> server.received("getMyTrips").size() > trips, 20000));
        List<DispatchServer.Received> received = server.received();
        int login = -1;
        int parked = -1;
        // Keeps the index of the last register and the last getMyTrips in arrival order. For
        // example, [register, getMyTrips, register, getMyTrips] gives login 2 and parked 3, which
        // passes.
        for (int i = 0; i < received.size(); i++) {
            if ("register".equals(received.get(i).event)) {
                login = i;
            } else if ("getMyTrips".equals(received.get(i).event)) {
                parked = i;
            }
        }
        assertTrue(server.received("register").size() > registers);
        assertTrue("the parked request waits for the new login", login < parked);
    }

    @Test
    public void locationFixReachesDispatchWithActiveBookings() throws Exception {
        AppSettings settings = AppSettings.getInstance(app);
        settings.addBook(Booking.get("{\"bookId\":\"B2\",\"status\":2}"));
        settings.addBook(Booking.get("{\"bookId\":\"B3\",\"status\":3}"));
        settings.addBook(Booking.get("{\"bookId\":\"B1\",\"status\":1}"));
        int fixes = server.received("f1").size();
        host.deliverLocation(45.4215, -75.6972);
        assertTrue(host.waitFor(() -> server.received("f1").size() > fixes, 10000));
        JSONArray f1 = (JSONArray) server.lastPayload("f1");
        assertEquals(45.4215, f1.getDouble(0), 1e-6);
        assertEquals(-75.6972, f1.getDouble(1), 1e-6);
        // f1 is read as [lat, lng, id, id]. With four entries, only two of the three stored
        // bookings appear, and they must be B2 and B3, not B1 with status 1.
        assertEquals(4, f1.length());
        String ids = f1.getString(2) + f1.getString(3);
        assertTrue(ids, ids.contains("B2") && ids.contains("B3"));

        // Without Play services, LocationManager delivers its fix without a LocationResult.
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(45.4017);
        local.setLongitude(-75.6493);
        local.setAccuracy(5);
        // Dated a second ahead so it is newer than the fix delivered above and is not passed over.
        local.setTime(System.currentTimeMillis() + 1000);
        int before = server.received("f1").size();
        app.sendBroadcast(new Intent(app, LocationProvider.LocationUpdatesBroadcastReceiver.class)
                .setAction("location.update.action.PROCESS_UPDATES").putExtra(LocationManager.KEY_LOCATION_CHANGED, local));
        assertTrue(host.waitFor(() -> server.received("f1").size() > before, 10000));
        // Only the latitude is checked: 45.4017 tells this fix apart from the earlier 45.4215.
        assertEquals(45.4017, ((JSONArray) server.lastPayload("f1")).getDouble(0), 1e-6);
    }
}
