/*
 * Maps the active network to one of three codes and, on each connectivity broadcast, writes that
 * code into static AppState fields along with a connect or disconnect string resource that matches
 * it. getConnectivityStatus can also be called on its own.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;

/**
 * Follows the network: the status bar of the screens shows whether there is one.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Returns TYPE_NOT_CONNECTED when there is no ConnectivityManager, no active network, or a
     * network that is not connected. Any connected type other than Wi-Fi, Ethernet for example,
     * counts as TYPE_MOBILE.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The status string is chosen from the code stored just above, so the two fields always
        // agree after a broadcast.
        AppState.current3GSignal = getConnectivityStatus(context);
        AppState.current3GStatus = AppState.current3GSignal == TYPE_NOT_CONNECTED
                ? R.string.meter_disconnect : R.string.meter_connect;
    }
}
