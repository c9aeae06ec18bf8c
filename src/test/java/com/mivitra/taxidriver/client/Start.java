/*
 * Runs the app end to end against a local DispatchServer. It seeds the shared settings with a
 * saved login and launches through Host, then polls for a number of seconds set by the "seconds"
 * property (default 20), printing each new screen description. Finally it sends one fix, waits up
 * to 5 seconds for the server to record it, and prints all server traffic.
 */
package com.mivitra.taxidriver.client;

import android.app.Application;

import com.google.gson.Gson;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;
import unnamed.UserInfo;

/**
 * The start run (README): starts the stand-in dispatch server, points the app at it and runs the
 * app from its launcher as a driver of fleet "demo" who signed in on this device before, printing
 * each screen it reaches, then a location fix and what dispatch received.
 * Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer();
        server.start(Integer.getInteger("port", 0));
        System.out.println("dispatch stand-in at " + server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Host.useServer(server.getBaseUrl(), System.getProperty("fleet", "demo"), true);
        // Stores a saved login holding only a phone and password, taken from the "phone" and
        // "password" properties or their defaults; the Host is built after this so that the launch
        // finds it.
        AppSettings.getInstance(app).addDriverInfo(new Gson().fromJson("{\"phoneFormat\":{\"full\":\""
                + System.getProperty("phone", "+16135550123") + "\"},\"password\":\""
                + System.getProperty("password", "secret1") + "\"}", UserInfo.class));

        Host host = new Host();
        host.launch();
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        while (System.currentTimeMillis() < end) {
            // A condition that never holds turns waitFor into a 200 ms pump loop, and the screen
            // is sampled between these loops so that only changes get printed.
            host.waitFor(() -> false, 200);
            String screen = host.describe();
            if (!screen.equals(shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
        }
        host.deliverLocation(45.4215, -75.6972);
        // Waits until the server has recorded something under "f1"; the result is ignored, so the
        // summary is printed even after a timeout.
        host.waitFor(() -> !server.received("f1").isEmpty(), 5000);
        System.out.println("dispatch received: " + server.received());
        server.stop();
    }
}
