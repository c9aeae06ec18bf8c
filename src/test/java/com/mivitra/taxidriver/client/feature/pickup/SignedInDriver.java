/*
 * Builds the starting state shared by the pickup tests: a started DispatchServer with optional
 * fleet setting changes, the app pointed at it through Host, a stored driver login and vehicle,
 * and the app launched. Construction returns only once the main screen is up and the server has
 * received getDriverInfo. Helpers then run the app through Host while waiting for conditions, and
 * take an offered booking from its offer screen to the pickup screen. Callers must call stop to
 * shut the server down.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;

import dispatch.DispatchServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.SocketManager;
import unnamed.UserInfo;
import unnamed.VehicleInfo;

/**
 * Where the trip tests start: driver d1 of the demo fleet, with a stored login and plate, has
 * launched the app on the stand-in dispatch server and reached the main screen.
 */
public class SignedInDriver {

    public final DispatchServer server = new DispatchServer();
    public final Application app = RuntimeEnvironment.getApplication();
    public final Host host;

    /** Starts the stand-in with the given changes to the fleet's settings (or null). */
    public SignedInDriver(JSONObject fleetChanges) throws Exception {
        // The network watcher registered in an earlier test went with that test's receivers.
        Field receiver = SocketManager.class.getDeclaredField("receiver");
        // The field is set on null, so it is static; clearing it lets SocketManager register a
        // fresh watcher for this test.
        receiver.setAccessible(true);
        receiver.set(null, null);
        server.start(0);
        if (fleetChanges != null) {
            // Applied before launch so the app reads the changed settings when it first talks to
            // the server.
            server.changeConfig(fleetChanges);
        }
        Host.useServer(server.getBaseUrl(), "demo", true);
        AppSettings settings = AppSettings.getInstance(app);
        // The login and vehicle are stored before launch, so the app starts already holding them.
        settings.addDriverInfo(new Gson().fromJson(
                "{\"phoneFormat\":{\"full\":\"+16135550123\"},\"password\":\"secret1\"}", UserInfo.class));
        settings.addVehicle(new VehicleInfo("Sedan", "v1", "TAXI 101", "101"));
        host = new Host();
        host.launch();
        // Waits up to 15 s; host.describe() becomes the failure message, telling what the app
        // showed.
        assertTrue(host.describe(), host.waitForScreen(QUpMainActivity.class, 15000));
        // getDriverInfo reaching the server shows the app has talked to it after reaching the main
        // screen.
        await(() -> server.lastPayload("getDriverInfo") != null);
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Runs the app until the condition holds; fails after 10 s. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        // Fails with host.describe() as the message if the condition is still false after 10 s.
        assertTrue(host.describe(), host.waitFor(condition, 10000));
    }

    /** The offer screen of this booking, waited for. */
    public RequestActivity offerScreen(String bookId) throws InterruptedException {
        // Matching the "rq" extra keeps an offer screen for another booking from counting.
        await(() -> host.current() instanceof RequestActivity
                && bookId.equals(host.current().getIntent().getStringExtra("rq")));
        return (RequestActivity) host.current();
    }

    /** Dispatch offers a job and the driver accepts it; returns the main screen showing it. */
    public QUpMainActivity acceptOffer(String bookId) throws InterruptedException {
        offerScreen(bookId).findViewById(R.id.btnAcceptJob).performClick();
        // Waits for the PickUpFragment in main_frame as well, since the main activity can be
        // current before that fragment is shown.
        await(() -> host.current() instanceof QUpMainActivity && ((QUpMainActivity) host.current())
                .getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof PickUpFragment);
        return (QUpMainActivity) host.current();
    }
}
