/*
 * Lets the driver pick a meter type (Pulsar, Centrodyne 700 or 620), connect or disconnect it over
 * Bluetooth, and see its status. onViewCreated restores the selection and status from the
 * arguments or from the current connection state. The connect button either disconnects or starts
 * a chain of steps: a Bluetooth enable prompt (request 2), then the device list (request 1), then
 * a socket request carrying the chosen address. After that, progress arrives only through the
 * Otto-subscribed HardwareStateEvent and MeterConnectionEvent handlers. disconnectRequested links
 * a user's disconnect tap to those handlers, so that an intended disconnect is not reported as a
 * failure.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.avisbudget.driverplus.generic.R;
import com.squareup.otto.Subscribe;

import unnamed.BaseFragment;
import unnamed.DeviceDatabase;
import unnamed.DialogUtils;
import unnamed.MeterConnectionEvent;
import unnamed.HardwareStateEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

public class HardwareMeterFragment extends BaseFragment {

    @BindView(R.id.radio_hw)
    RadioGroup grHardware;

    @BindView(R.id.radio_pulsar)
    RadioButton rdPulsar;

    @BindView(R.id.radio_centrodyne700)
    RadioButton rdCentrodyne700;

    @BindView(R.id.radio_centrodyne620)
    RadioButton rdCentrodyne620;

    @BindView(R.id.btnHWConnect)
    TextView btnHWConnect;

    @BindView(R.id.tvHWStatus)
    TextView tvHWStatus;

    /**
     * Set while the Bluetooth enable prompt is open and cleared when its result returns. This
     * keeps repeated taps from stacking several prompts.
     */
    private boolean bluetoothEnableRequested = false;
    /**
     * Set on a user disconnect and reset by action 13 or by the connection error event, whichever
     * arrives first.
     */
    boolean disconnectRequested;

    @Override
    protected int getLayoutResId() {
        return R.layout.hardwaremeter_activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.hardware_meter);
        // When arguments are present, only the radio selection is restored; the status text and
        // button label stay as the layout defines them.
        Bundle data = getArguments();
        if (data != null) {
            // A missing key reads as false, which takes the Centrodyne branch.
            boolean isPulsar = data.getBoolean("is_pulsar");
            if (isPulsar) {
                rdPulsar.setChecked(true);
            } else {
                // previous connected
                int centrodyneType = DeviceDatabase.getInstance(getActivity()).getCentrodyneType();
                // A stored type of 0 selects the 700 and any other value selects the 620. This
                // matches what action 12 stores: 0 for the 700, 1 for the 620.
                if (centrodyneType == 0) {
                    rdCentrodyne700.setChecked(true);
                } else {
                    rdCentrodyne620.setChecked(true);
                }
            }
        } else {
            // A value of 3 or 2 shows Pulsar as connected or connecting. A value of 0 defers to
            // the Centrodyne connection state. Any other value leaves the views untouched.
            int state = getHardwareConnectionState();
            switch (state) {
                case 0: {
                    // A value of 2 shows connected and 1 shows connecting, both locking the type
                    // radios. Values 0 and 3 show the disconnected state and unlock them.
                    int connectionState = BtMeterApplication.getAppInstance().getConnectionState();
                    switch (connectionState) {
                        case 2: {
                            int centrodyneType = DeviceDatabase.getInstance(getActivity()).getCentrodyneType();
                            if (centrodyneType == 0) {
                                rdCentrodyne700.setChecked(true);
                            } else {
                                rdCentrodyne620.setChecked(true);
                            }
                            disableDeviceControls();
                            tvHWStatus.setText(String.format(getString(R.string.hw_connected), BtMeterApplication.getAppInstance().getStoredDeviceName()));
                            btnHWConnect.setText(R.string.disconnect);
                        }
                        break;
                        case 1: {
                            int centrodyneType = DeviceDatabase.getInstance(getActivity()).getCentrodyneType();
                            if (centrodyneType == 0) {
                                rdCentrodyne700.setChecked(true);
                            } else {
                                rdCentrodyne620.setChecked(true);
                            }
                            disableDeviceControls();
                            tvHWStatus.setText(String.format(getString(R.string.hw_connecting), BtMeterApplication.getAppInstance().getStoredDeviceName()));
                            btnHWConnect.setText(R.string.disconnect);
                        }
                        break;
                        case 0:
                        case 3:
                            enableDeviceControls();
                            // The disconnect string is reused as the disconnected status label,
                            // here and in the event handlers.
                            tvHWStatus.setText(R.string.disconnect);
                            btnHWConnect.setText(R.string.connect);
                            break;
                    }
                }
                break;
                case 3: {
                    rdPulsar.setChecked(true);
                    disableDeviceControls();
                    tvHWStatus.setText(String.format(getString(R.string.hw_connected), getHardwareName()));
                    btnHWConnect.setText(R.string.disconnect);
                }
                break;
                case 2: {
                    rdPulsar.setChecked(true);
                    disableDeviceControls();
                    tvHWStatus.setText(String.format(getString(R.string.hw_connecting), getHardwareName()));
                    btnHWConnect.setText(R.string.disconnect);
                }
                break;
            }
        }
    }

    private void enableDeviceControls() {
        rdPulsar.setClickable(true);
        rdCentrodyne700.setClickable(true);
        rdCentrodyne620.setClickable(true);
    }

    /**
     * While a meter is connected or connecting, the type radios ignore taps, so the selection that
     * onHWConnectClick reads keeps matching the active meter.
     */
    private void disableDeviceControls() {
        rdPulsar.setClickable(false);
        rdCentrodyne700.setClickable(false);
        rdCentrodyne620.setClickable(false);
    }

    private void connectMeter() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            openDeviceList();
        } else if (!mBluetoothAdapter.isEnabled() && !bluetoothEnableRequested){
            bluetoothEnableRequested = true;
            Intent requestBluetoothOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 2 routes the result to the second case of onActivityResult.
            startActivityForResult(requestBluetoothOn, 2);
        }
    }

    @OnClick(R.id.btnHWConnect)
    public void onHWConnectClick() {
        // For Pulsar, state 3 sends a disconnect request and 0 starts a connect. Any other state,
        // including connecting, ignores the tap. For Centrodyne, isMeterConnected alone decides.
        if (rdPulsar.isChecked()) {
            int state = getHardwareConnectionState();
            switch (state) {
                case 3:
                    // disconnect
                    disconnectRequested = true;
                    sendSocketRequest(new SocketRequest("disconnect", 8, null));
                    break;
                case 0:
                    connectMeter();
                    break;
            }
        } else {
            if (BtMeterApplication.getAppInstance().isMeterConnected()) {
                // disconnect
                disconnectRequested = true;
                Intent intent = new Intent("centrodyne.disconnect");
                // The Centrodyne disconnect is requested by a local broadcast rather than a socket
                // request.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                connectMeter();
            }
        }
    }

    private void openDeviceList() {
        final Intent intent = new Intent(getActivity(), DeviceListActivity.class);
        // Request code 1 routes the chosen device back to the first case of onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The progress dialog opened here is closed by action 12, or by action 13 when
                    // the user did not request the disconnect.
                    DialogUtils.showProgress(getActivity());
                    String bluetoothAddress = data.getStringExtra(DeviceListActivity.ExtraKey.BluetoothAddress.toString());
                    // The Pulsar radio's checked state is passed along with the address, so the
                    // same request serves both meter families; the mode is then set to 6.
                    SocketRequest request = new SocketRequest(rdPulsar.isChecked(), bluetoothAddress, null);
                    request.setMode(6);
                    sendSocketRequest(request);
                }
                break;
            case 2:
                // Cleared for any result, so a refused prompt can be asked again on the next tap.
                // Only RESULT_OK moves on to the device list.
                bluetoothEnableRequested = false;
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        openDeviceList();
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSocketResponse(String method, SocketResponse response) {

    }

    @Subscribe ()
    public void onHardwareState(HardwareStateEvent event) {
        switch (event.getAction()) {
            case 11: {
                disableDeviceControls();
                tvHWStatus.setText(String.format(getString(R.string.hw_connecting), event.getData()));
                break;
            }
            case 12: {
                disableDeviceControls();
                DialogUtils.closeMessage();
                tvHWStatus.setText(String.format(getString(R.string.hw_connected), event.getData()));
                btnHWConnect.setText(R.string.disconnect);
                // Nothing is stored when Pulsar is checked, so the last saved Centrodyne type
                // survives a Pulsar connection.
                if (rdCentrodyne700.isChecked()) {
                    DeviceDatabase.getInstance(getActivity()).addCentrodyneType(0);
                } else if (rdCentrodyne620.isChecked()) {
                    DeviceDatabase.getInstance(getActivity()).addCentrodyneType(1);
                }
                break;
            }
            case 13: {
                enableDeviceControls();
                // Example: the user taps disconnect, so the flag is true and action 13 shows the
                // plain disconnected state and resets the flag. Without that tap, the same action
                // is treated as a failed connection and closes the open dialog.
                if (!disconnectRequested) {
                    DialogUtils.closeMessage();
                    tvHWStatus.setText(R.string.hw_connect_failed);
                    btnHWConnect.setText(R.string.connect);
                } else {
                    disconnectRequested = false;
                    tvHWStatus.setText(R.string.disconnect);
                    btnHWConnect.setText(R.string.connect);
                }

                break;
            }
        }
    }

    @Subscribe
    public void onHardwareConnectionErrorEvent(MeterConnectionEvent event) {
        // The status is reset to disconnected and the radios are unlocked before the selection is
        // restored from the event.
        tvHWStatus.setText(R.string.disconnect);
        btnHWConnect.setText(R.string.connect);
        enableDeviceControls();
        FragmentActivity activity = getActivity();
        if (event.isPulsar()) {
            rdPulsar.setChecked(true);
        } else {
            int centrodyneType = DeviceDatabase.getInstance(activity).getCentrodyneType();
            if (centrodyneType == 0) {
                rdCentrodyne700.setChecked(true);
            } else {
                rdCentrodyne620.setChecked(true);
            }
        }
        if (!disconnectRequested) {
            // Try again calls onHWConnectClick, which reads the radio that was just re-checked
            // above, so the retry targets the same meter type.
            DialogUtils.showMessageConfirm(activity, R.string.hw_lost_connection, R.string.cancel, R.string.try_again, this::onHWConnectClick);
        } else {
            disconnectRequested = false;
        }
    }
}
