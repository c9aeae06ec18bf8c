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
    private static String server;

    private SocketManager() {
    }

    public static synchronized void register(Context context, String server) {
        if (receiver != null && String.valueOf(server).equals(SocketManager.server)) {
            return;
        }
        Context app = context.getApplicationContext();
        if (receiver != null) {
            app.unregisterReceiver(receiver);
        }
        receiver = new NetworkChangeReceiver();
        SocketManager.server = server;
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
