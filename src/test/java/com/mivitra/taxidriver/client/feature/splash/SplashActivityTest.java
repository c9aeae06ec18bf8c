/*
 * Launches the app from SplashActivity against a local DispatchServer, with different stored state
 * in each test, and asserts the screen it lands on. storedLogin() sets fleet "demo" with a
 * password required, writes a UserInfo holding only a phone and a password, and returns a new
 * Host. Tests may add a vehicle or change the server's behaviour before calling launch(). The
 * order is server settings, then stored data, then Host, then launch.
 */
package com.mivitra.taxidriver.client.feature.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.UserInfo;
import unnamed.VehicleInfo;

/** From launch to the screen the fleet check and the login reply choose. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        server.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A driver who signed in before, with the stored fleet "demo". */
    private Host storedLogin(String phone, String password) {
        // Points Host at the server before the stored user is written and the Host is built.
        Host.useServer(server.getBaseUrl(), "demo", true);
        // The JSON is built by joining strings, so phone and password must not contain quotes or
        // backslashes. Only phoneFormat.full and password are set.
        AppSettings.getInstance(app).addDriverInfo(new Gson().fromJson(
                "{\"phoneFormat\":{\"full\":\"" + phone + "\"},\"password\":\"" + password + "\"}", UserInfo.class));
        return new Host();
    }


    @Test
    public void firstLaunchOpensFleetCode() throws Exception {
        Host.useServer(server.getBaseUrl(), "", false);
        Host host = new Host();
        host.launch();
        assertTrue(host.describe(), host.waitForScreen(FleetCodeActivity.class, 10000));
    }

    @Test
    public void storedLoginWithPlateReachesMainScreen() throws Exception {
        Host host = storedLogin("+16135550123", "secret1");
        // A stored vehicle sends the splash straight to the main screen; without one, as in the
        // next test, it goes to SelectCarActivity.
        AppSettings.getInstance(app).addVehicle(new VehicleInfo("Sedan", "v1", "TAXI 101", "101"));
        host.launch();
        assertTrue(host.describe(), host.waitForScreen(QUpMainActivity.class, 15000));
        // The stored login is replayed as a register event before the server receives anything
        // else.
        assertEquals("register", server.received().get(0).event);
    }

    @Test
    public void storedLoginWithoutPlateSelectsACar() throws Exception {
        Host host = storedLogin("+16135550124", "secret2");
        host.launch();
        assertTrue(host.describe(), host.waitForScreen(SelectCarActivity.class, 15000));
    }

    @Test
    public void invalidFleetShowsItsMessage() throws Exception {
        Host.useServer(server.getBaseUrl(), "nosuchfleet", false);
        Host host = new Host();
        host.launch();
        String message = app.getString(R.string.error_input_fleet_code_invalid);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(message), 10000));
    }

    @Test
    public void newerServerVersionOpensUpdate() throws Exception {
        // Set before launch, so the first version check already sees the newer rev. The update
        // screen then shows the update_later text.
        server.dispatcher().setCurrentRev("9.0.0");
        Host host = storedLogin("+16135550123", "secret1");
        host.launch();
        assertTrue(host.describe(), host.waitForScreen(UpdateActivity.class, 15000));
        assertTrue(host.describe().contains(app.getString(R.string.update_later)));
    }

    @Test
    public void failedLoginOffersRetry() throws Exception {
        // Set before launch so the first login fails. The splash stays in front and offers
        // try_again.
        server.dropNextLogin();
        Host host = storedLogin("+16135550123", "secret1");
        host.launch();
        String retry = app.getString(R.string.try_again);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(retry), 15000));
        assertTrue(host.current() instanceof SplashActivity);
    }
}
