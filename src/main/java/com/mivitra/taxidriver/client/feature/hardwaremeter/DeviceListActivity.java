package com.mivitra.taxidriver.client.feature.hardwaremeter;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * Lists the Bluetooth meters to connect to.
 */
public class DeviceListActivity extends AppState {

    /** Keys of the result extras; the chosen meter's address comes under BluetoothAddress. */
    public enum ExtraKey {
        BluetoothAddress
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_list_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
