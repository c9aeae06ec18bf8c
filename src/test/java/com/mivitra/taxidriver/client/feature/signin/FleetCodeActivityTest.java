/*
 * Drives FleetCodeActivity under Robolectric against a local DispatchServer. It checks that a
 * fleet code, whether typed or picked from a dialog, is checked by the server. A valid code either
 * opens SignInActivity with the fleet's settings stored in DeviceDatabase, or the screen stays put
 * and shows a toast. Every test starts a fresh server and points Host at it with an empty fleet id
 * and the flag off before building the Host. Teardown disconnects the Host's service before
 * stopping the server. Dialog tests pump the main looper after each tap and then take the newest
 * dialog from ShadowDialog.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.Host;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DeviceDatabase;
import unnamed.ShowItem;

/** The fleet code is checked with the stand-in server before sign-in opens. */
@RunWith(RobolectricTestRunner.class)
public class FleetCodeActivityTest {

    /**
     * The Robolectric application supplies resource strings and the context for the DeviceDatabase
     * singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        // The server must be running before its base URL is read on the next line.
        server.start(0);
        // This must come before the Host is constructed. The empty fleet id gives the state in
        // which launch() lands on FleetCodeActivity, as the first test asserts.
        Host.useServer(server.getBaseUrl(), "", false);
        host = new Host();
    }

    @After
    public void stopServer() throws Exception {
        // If setup failed before the Host was built, this check skips the disconnect and still
        // stops the server.
        if (host != null) {
            host.service().disconnect();
        }
        server.stop();
    }

    /**
     * Always acts on host.current(), so callers must already have the fleet code screen in front.
     */
    private void continueWith(String code) {
        ((EditText) host.current().findViewById(R.id.edtFleetCode)).setText(code);
        host.current().findViewById(R.id.btnContinueFleet).performClick();
    }

    @Test
    public void validFleetFromTheStartOpensSignInWithItsSettings() throws Exception {
        host.launch();
        assertTrue(host.describe(), host.waitForScreen(FleetCodeActivity.class, 10000));
        // "names" is a fleet the server accepts. The asserts that follow read the settings its
        // reply left in DeviceDatabase: regBy 1, password required and SMS verification on.
        continueWith("names");
        assertTrue(host.describe(), host.waitForScreen(SignInActivity.class, 10000));
        DeviceDatabase database = DeviceDatabase.getInstance(app);
        assertEquals("names", database.getFleetId());
        assertEquals(1, database.getRegBy());
        assertTrue(database.isPasswordRequire());
        assertTrue(database.isSMSVerifyPass());
    }

    @Test
    public void inactiveAndUnknownFleetsStayHere() throws Exception {
        host.open(FleetCodeActivity.class, new Intent());
        continueWith("closed");
        String inactive = app.getString(R.string.fleet_inactive);
        assertTrue(host.waitFor(() -> inactive.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Lets the looper finish handling the first reply before the second tap. The second wait
        // matches a different toast text, so it can only pass on the second reply.
        host.pump();
        continueWith("nosuchfleet");
        String invalid = app.getString(R.string.error_input_fleet_code_invalid);
        assertTrue(host.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.current() instanceof FleetCodeActivity);
    }

    @Test
    public void cityPickerFillsTheCityFleetCode() throws Exception {
        host.open(FleetCodeActivity.class, new Intent());
        host.current().findViewById(R.id.tvSelectCity).performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np)).setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("tappcar-calgary", ((EditText) host.current().findViewById(R.id.edtFleetCode)).getText().toString());
    }

    /** On a short screen the list scrolls: the tapped row is marked and its fleet filled in. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void fleetPickedFromAScrolledListIsMarkedAndFilledIn() throws Exception {
        host.open(FleetCodeActivity.class, new Intent());
        host.current().findViewById(R.id.tvSelectFleet).performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvFleetCode);
        // The short screen set by the qualifiers cannot show the whole list. Selecting the last
        // row scrolls it, so the first visible position becomes greater than zero.
        int last = list.getCount() - 1;
        list.setSelection(last);
        host.pump();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        shadowOf(list).performItemClick(last);
        // Child views are indexed from the first visible row, so last - first maps an adapter
        // position to a child. For example, with 10 rows and row 6 first visible, row 9 is child
        // 3. Index 2 is the end drawable, which marks the tapped row; the untapped child 0 has
        // none.
        assertNotNull(((TextView) list.getChildAt(last - first)).getCompoundDrawables()[2]);
        assertNull(((TextView) list.getChildAt(0)).getCompoundDrawables()[2]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The expected code is read from the adapter item rather than written out, so it follows
        // whatever list the server returned.
        assertEquals(((ShowItem) list.getAdapter().getItem(last)).getFleetId(),
                ((EditText) host.current().findViewById(R.id.edtFleetCode)).getText().toString());
    }
}
