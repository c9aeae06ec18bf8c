/*
 * Checks data rules outside the screens. AppSettings keeps bookings, status and the user across
 * getInstance calls until reset. Booking and AuthorizeResponse parse JSON the way the service
 * reads it. CurrencyUtils compares versions and rounds money. PolylineDecoder decodes a known
 * path. ReceiptRequests builds the authorise payload for username or phone sign-in.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The geo arrays hold longitude first and latitude second: [-75.69,45.42] becomes
     * LatLng(45.42, -75.69) in the parse test.
     */
    private static final String BOOKING = "{\"bookId\":\"B7\",\"status\":1,\"psgName\":\"Ann\","
            + "\"pickup\":{\"address\":\"1 Main St\",\"geo\":[-75.69,45.42]},"
            + "\"destination\":{\"address\":\"Airport\",\"geo\":[-75.67,45.32]}}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsKeepBookingsAndStatusAcrossInstancesAndResetClearsTheUser() {
        UserInfo user = AuthorizeResponse.get("{\"returnCode\":1,\"userInfo\":{\"userId\":\"u1\"}}").getUserInfo();
        AppSettings.getInstance(context).addDriverInfo(user);
        AppSettings.getInstance(context).addBook(Booking.get(BOOKING));
        AppSettings.getInstance(context).updateStatus(3, "B7");

        // A second getInstance call must still see the booking, its updated status 3 and the user
        // stored above.
        AppSettings later = AppSettings.getInstance(context);
        assertEquals(3, later.getBooking("B7").getStatus());
        assertEquals("Airport", later.getBooking("B7").getDestination().getAddress());
        assertEquals("u1", later.getUserInfo().getUserId());

        later.reset(context);
        assertNull(AppSettings.getInstance(context).getUserInfo());
    }

    @Test
    public void payloadsParseAsTheServiceReadsThem() {
        Booking booking = Booking.get(BOOKING);
        assertEquals("Ann", booking.getPsgName());
        assertEquals(new LatLng(45.42, -75.69), booking.getPickup().getLatLng());
        // Both bookings have bookId B7 but different status, and the set keeps one, so equality
        // here does not depend on status.
        Set<Booking> offers = new HashSet<>(List.of(booking, Booking.get("{\"bookId\":\"B7\",\"status\":2}")));
        assertEquals(1, offers.size());

        // An AuthorizeResponse that has not been parsed reports -1 as its return code.
        assertEquals(-1, new AuthorizeResponse().getReturnCode());
        AuthorizeResponse reply = AuthorizeResponse.get("{\"returnCode\":10,\"msg\":\"Wrong password\"}");
        assertEquals(10, reply.getReturnCode());
        assertEquals("Wrong password", reply.getMsg());
    }

    @Test
    public void versionsAndMoney() {
        // These cases show the result is true only when the first version is higher segment by
        // segment. For example, 4.7 beats 4.6.2600 because 7 > 6; equal or lower versions give
        // false.
        assertTrue(CurrencyUtils.isOlderVersion("4.7", "4.6.2600"));
        assertTrue(CurrencyUtils.isOlderVersion("4.6.2601", "4.6.2600"));
        assertFalse(CurrencyUtils.isOlderVersion("4.6.2600", "4.6.2600"));
        assertFalse(CurrencyUtils.isOlderVersion("4.5.9999", "4.6.2600"));
        // 2.345 rounds up to 2.35 at two places. USD keeps two decimals ($1,234.57), while JPY
        // keeps none, so 1234.5 becomes ¥1,235.
        assertEquals(2.35, CurrencyUtils.round(2.345, 2), 1e-9);
        assertEquals("$1,234.57", CurrencyUtils.roundNumber("USD", 1234.565));
        assertEquals("¥1,235", CurrencyUtils.roundNumber("JPY", 1234.5));
    }

    @Test
    public void decodesAKnownPolyline() {
        // Expects three points; the first and last are checked to within 1e-5.
        List<LatLng> points = PolylineDecoder.decodePolyLineDirection("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).latitude, 1e-5);
        assertEquals(-120.2, points.get(0).longitude, 1e-5);
        assertEquals(43.252, points.get(2).latitude, 1e-5);
        assertEquals(-126.453, points.get(2).longitude, 1e-5);
    }

    @Test
    public void authorisePayloadHoldsWhatTheServiceReadsBack() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserName("kim");
        user.setPassword("secret3");
        // With true, the payload carries username and password, and deviceToken is present even
        // though no token was set.
        JSONObject byName = ReceiptRequests.getJSONAuthorise(user, true, context);
        assertEquals("kim", byName.getString("username"));
        assertEquals("secret3", byName.getString("password"));
        assertEquals("", byName.getString("deviceToken"));

        user.setDeviceToken("tok");
        user.setPassword(null);
        // With false and no password, neither the password key nor the username key is written.
        JSONObject byPhone = ReceiptRequests.getJSONAuthorise(user, false, context);
        assertEquals("tok", byPhone.getString("deviceToken"));
        assertFalse(byPhone.has("password"));
        assertFalse(byPhone.has("username"));
    }
}
