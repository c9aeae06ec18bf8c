/*
 * Lists paired Bluetooth devices as soon as the screen opens, then starts a discovery and adds
 * each device that the ACTION_FOUND broadcast reports. Two parallel lists back the list view: the
 * adapter holds the shown labels, and addresses holds each address at the same position. addDevice
 * keeps the two in step and drops repeats. Choosing an entry stops discovery and finishes with
 * RESULT_OK. onDestroy always stops discovery and unregisters the receiver.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.avisbudget.driverplus.generic.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * Lists the Bluetooth meters to connect to: the paired devices first, then those a discovery
 * finds. A tap returns the device's address under ExtraKey.BluetoothAddress.
 */
public class DeviceListActivity extends AppState {

    /** Keys of the result extras; the chosen meter's address comes under BluetoothAddress. */
    public enum ExtraKey {
        BluetoothAddress
    }

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devices;
    /**
     * Kept in the same order as the adapter's items, so a tapped position indexes directly into
     * it.
     */
    private final List<String> addresses = new ArrayList<>();

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.device_list_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_device);
        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.lvDevices);
        list.setAdapter(devices);
        list.setOnItemClickListener((parent, view, position, id) -> {
            bluetoothAdapter.cancelDiscovery();
            // The key is the enum constant's name, "BluetoothAddress"; the caller has to read the
            // result under that same string.
            setResult(RESULT_OK, new Intent().putExtra(ExtraKey.BluetoothAddress.toString(), addresses.get(position)));
            finish();
        });
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Paired devices are added first, so they always head the list.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // Registered before discovery starts, so no found device is missed.
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // The same address reported again during discovery, or a paired device being found, is not
        // added a second time.
        if (device != null && !addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            // A named device shows its name above its address; an unnamed one shows the address
            // alone.
            devices.add(device.getName() != null ? device.getName() + "\n" + device.getAddress() : device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any discovery still running when the screen closes without a pick, for example by
        // Back; the receiver registered in onCreate is removed here as well.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
