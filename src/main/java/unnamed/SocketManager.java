/*
 * Keeps a single network-change receiver in static fields. It re-registers the receiver with the
 * application context only when the server address changes or the application object differs.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver;

/**
 * Keeps the network watcher registered for the dispatch address the screens talk to. A screen
 * registers on every resume; only a new address replaces the registration.
 */
public final class SocketManager {

    private static NetworkChangeReceiver receiver;
    private static Context registeredWith;
    private static String server;

    private SocketManager() {
    }

    public static synchronized void register(Context context, String server) {
        // Using the application context keeps the receiver from being tied to the lifetime of one
        // screen.
        Context app = context.getApplicationContext();
        // A receiver registered with another application object went with it.
        boolean registered = receiver != null && registeredWith == app;
        // String.valueOf makes a null server compare as "null". Calling register(ctx, "a") twice
        // returns early on the second call, while a later register(ctx, "b") swaps in a new
        // receiver.
        if (registered && String.valueOf(server).equals(SocketManager.server)) {
            return;
        }
        if (registered) {
            app.unregisterReceiver(receiver);
        }
        receiver = new NetworkChangeReceiver();
        registeredWith = app;
        SocketManager.server = server;
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
