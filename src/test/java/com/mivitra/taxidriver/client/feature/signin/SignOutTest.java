/*
 * Starts each test from a driver already on the main screen, using a SignedInDriver whose server
 * and Host are copied into fields for teardown. Tests either tap the logout menu item or make the
 * server push a kick-out or a required update. They then check where the app goes: SignInActivity
 * after the kick-out dialog is confirmed, or UpdateActivity. They also check that the user in
 * AppSettings has been cleared.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.DeviceDatabase;

/** Logout from the main screen's menu and a kick-out by the server lead back to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;

    /** A driver who signed in before starts the app and reaches the main screen. */
    @Before
    public void signIn() throws Exception {
        // Stored before SignedInDriver is built, so the sign-in screen reached later runs with
        // regBy 0.
        DeviceDatabase.getInstance(app).addRegBy(0);
        SignedInDriver driver = new SignedInDriver(null);
        server = driver.server;
        host = driver.host;
    }

    @After
    public void stopServer() throws Exception {
        if (host != null) {
            host.service().disconnect();
        }
        server.stop();
    }

    @Test
    public void logoutFromTheMenuReturnsToSignIn() throws Exception {
        shadowOf(host.current()).clickMenuItem(R.id.action_logout);
        assertTrue(host.describe(), host.waitForScreen(SignInActivity.class, 10000));
        // Logout must reach the server, clear the server-side driver and clear the local user, all
        // three.
        assertNotNull(server.lastPayload("logout"));
        assertNull(server.dispatcher().driver());
        assertNull(AppSettings.getInstance(app).getUserInfo());
    }

    @Test
    public void kickOutReturnsToSignInOnceRead() throws Exception {
        server.kickOut("removed");
        String message = app.getString(R.string.kicked_out);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(message), 10000));
        // The user is cleared while the dialog is still open; SignInActivity only appears after
        // its positive button.
        assertNull(AppSettings.getInstance(app).getUserInfo());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.describe(), host.waitForScreen(SignInActivity.class, 10000));
        // Signing out keeps the fleet, so sign-in opens for "demo" again.
        assertEquals("demo", DeviceDatabase.getInstance(app).getFleetId());
    }

    @Test
    public void kickOutInTheBackgroundIsReadOnReturn() throws Exception {
        // The kick-out arrives while the app is in the background. The user is cleared at once,
        // but the message only appears after the app returns.
        host.sendToBackground(true);
        server.kickOut("documentsExpired");
        assertTrue(host.waitFor(() -> AppSettings.getInstance(app).getUserInfo() == null, 10000));
        host.sendToBackground(false);
        String message = app.getString(R.string.kicked_out);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(message), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.describe(), host.waitForScreen(SignInActivity.class, 10000));
    }

    @Test
    public void requiredUpdateDisconnectsAndOpensTheUpdate() throws Exception {
        server.forceUpdate("9.0");
        // The update screen opens first; the loss of the driver's connection is then awaited
        // separately on the server side.
        assertTrue(host.describe(), host.waitForScreen(UpdateActivity.class, 10000));
        assertTrue(host.waitFor(() -> !server.isDriverConnected(), 10000));
    }
}
