/*
 * Drives SearchLocationActivity under Robolectric against one DispatchServer shared by the whole
 * class, whose map relay supplies the place suggestions. Each test builds the activity in the drop
 * role and feeds query text through onQueryTextChange. It then idles the main looper until either
 * the result page's list gets an adapter or a toast appears, clicks the single suggestion and
 * reads the address from the result intent. Setup points the device database and MapApiClient at
 * the server and binds a real QUPService so the activity's service binding succeeds.
 */
package com.mivitra.taxidriver.client.feature.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.service.QUPService;

import dispatch.DispatchServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Address;
import unnamed.AppSettings;
import unnamed.DeviceDatabase;
import unnamed.MapApiClient;
import unnamed.PlaceItem;
import unnamed.SearchDetailHolder;

/** Places typed on the search screen come from the stand-in's map relay; a pick goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverApplication.class)
public class SearchLocationActivityTest {

    /**
     * Static because it is started once in startServer and stopped in stopServer; every test reads
     * its base URL from it.
     */
    private static DispatchServer server;
    private Application app;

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
    public void pointAtServer() {
        // Reset before every test, so a test that fails after switching the relay to failing
        // cannot leave later tests with no suggestions.
        server.setMapRelayFailing(false);
        app = RuntimeEnvironment.getApplication();
        DeviceDatabase.getInstance(app).addTestingInfo(server.getBaseUrl(), "demo", 0, true, server.getBaseUrl());
        // A static field, set before any activity is built so every map lookup goes to the server.
        MapApiClient.webServiceUrl = server.getBaseUrl();
        QUPService service = Robolectric.buildService(QUPService.class).create().get();
        // Robolectric does not start a service on bindService by itself; registering this binder
        // makes the activity's bind to QUPService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QUPService.class), service.onBind(null));
    }

    /**
     * Polls up to 300 times, running the main looper's posted work and then sleeping 20 ms for
     * background threads, so the wait is about 6 s plus idle time. The final assertion re-checks
     * the condition so a timeout fails the test instead of returning quietly.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Types the text and waits for the list of suggestions or a message. */
    private SearchLocationActivity search(String... typed) throws InterruptedException {
        // pickOnly checks that this same role comes back in the result intent.
        Intent intent = new Intent(app, SearchLocationActivity.class)
                .putExtra("searchType", SearchLocationActivity.LocationRole.drop);
        SearchLocationActivity activity = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the first text is typed.
        shadowOf(Looper.getMainLooper()).idle();
        for (String text : typed) {
            activity.onQueryTextChange(text);
        }
        // Either outcome ends the wait, so a relay failure returns with a toast and no adapter
        // instead of timing out.
        await(() -> list(activity).getAdapter() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** The list of the page the activity shows its results on (the last page fragment added). */
    private static ListView list(SearchLocationActivity activity) {
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // The cast fails if the last fragment is not a SearchLocationFragment; mListViewLocation
        // is read directly, which works because the test shares the activity's package.
        return ((SearchLocationFragment) pages.get(pages.size() - 1)).mListViewLocation;
    }

    /** Picks the only suggestion and returns the address handed back to the caller. */
    private Address pickOnly(SearchLocationActivity activity) throws InterruptedException {
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        // The listed text ends in "Canada", while the address handed back differs, so the result
        // is not the suggestion text passed through.
        assertEquals("City Airport, 1000 Airport Parkway, Riverton, Canada", ((PlaceItem) list.getAdapter().getItem(0)).description);
        shadowOf(list).performItemClick(0);
        // The click finishes the activity with a result; waiting for isFinishing ensures the
        // result code and intent are set before they are read.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(SearchLocationActivity.LocationRole.drop, result.getSerializableExtra("searchType"));
        // The chosen address comes wrapped in a SearchDetailHolder under "searchResult".
        return ((SearchDetailHolder) result.getSerializableExtra("searchResult")).getSearchDetail();
    }

    @Test
    public void typedPlaceIsListedAndThePickedAddressReturned() throws Exception {
        // Only the last text typed in a burst is looked up: "zzz" would find nothing.
        SearchLocationActivity activity = search("zzz", "airport");
        // Its one page has one page fragment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        Address place = pickOnly(activity);
        // Under default settings the suggestion "..., Riverton, Canada" comes back as the detailed
        // "..., Riverton, Ontario K1V 9B4".
        assertEquals("City Airport, 1000 Airport Parkway, Riverton, Ontario K1V 9B4", place.getAddress());
        // Latitude and longitude are joined by a comma with no space.
        assertEquals("45.3225,-75.6692", place.getLatLngString());
        // No toast means no error was reported at any step.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void addressFormatOneKeepsTheSuggestionUpToItsLastPart() throws Exception {
        // Stored before search builds the activity, so the lookup reads these settings.
        AppSettings.getInstance(app).updateConfigDrv(true, true, true, false, 0, 0, false, 1, true, true);
        // With these settings the suggestion "City Airport, 1000 Airport Parkway, Riverton,
        // Canada" loses its last comma-separated part, leaving "..., Riverton".
        assertEquals("City Airport, 1000 Airport Parkway, Riverton", pickOnly(search("airport")).getAddress());
    }

    /** The message ends the wait: the search can be tried again and finds the place once the relay answers. */
    @Test
    public void relayFailureIsReportedAndTheSearchTriedAgain() throws Exception {
        // With the relay failing, the search ends on a toast, which is why search() also accepts a
        // toast as the end of its wait.
        server.setMapRelayFailing(true);
        SearchLocationActivity activity = search("airport");
        assertEquals(activity.getString(R.string.server_unavailable) + " Error Code: 5001", ShadowToast.getTextOfLatestToast());
        // No adapter was set, so no list is shown after the failure.
        assertNull(list(activity).getAdapter());
        // getLatestDialog is not null here, so a dialog was shown during the lookup, and it has
        // been closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        server.setMapRelayFailing(false);
        // The same activity retries with the same text; the relay now answers.
        activity.onQueryTextChange("airport");
        await(() -> list(activity).getAdapter() != null);
        pickOnly(activity);
    }
}
