/*
 * Signs a driver in against a local DispatchServer using only stored settings: a device
 * registration plus a phone number and password. It then checks that pressing Accept on the
 * agreement screen posts an agreement payload and lands back on the car selection screen.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import dispatch.DispatchServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.DeviceDatabase;
import unnamed.UserInfo;

/** Accepting the agreement sends it (mode 1) and goes on as a completed login. */
@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        server.start(0);
    }

    @After
    public void stopServer() throws Exception {
        // The service's socket is closed before the server it points at is stopped.
        host.service().disconnect();
        server.stop();
    }

    @Test
    public void acceptingSendsTheAgreementAndGoesOn() throws Exception {
        // Points the app at this server's address with fleet demo before Host starts it.
        Host.useServer(server.getBaseUrl(), "demo", true);
        DeviceDatabase.getInstance(app).addRegBy(0);
        AppSettings.getInstance(app).addDriverInfo(new Gson().fromJson(
                "{\"phoneFormat\":{\"full\":\"+16135550124\"},\"password\":\"secret2\"}", UserInfo.class));
        host = new Host();
        host.launch();
        // This first wait shows the stored login completes; the agreement screen is then opened
        // directly over it.
        assertTrue(host.describe(), host.waitForScreen(SelectCarActivity.class, 15000));
        host.open(AgreementActivity.class, new Intent()).findViewById(R.id.btnAccept).performClick();
        assertTrue(host.describe(), host.waitForScreen(SelectCarActivity.class, 10000));
        // Only the payload's type is checked: a JSONObject recorded under agreement shows it was
        // sent.
        assertTrue(server.lastPayload("agreement") instanceof JSONObject);
    }
}
