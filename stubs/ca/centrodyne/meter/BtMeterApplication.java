package ca.centrodyne.meter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import ca.centrodyne.meter.enums.MeterState;

/**
 * Stand-in for the Centrodyne meter SDK (not served): a plain taxi meter on a Bluetooth link. The
 * app is meant to extend this class; an app that does not gets a detached instance that
 * broadcasts through the context given to BtMessageFactory.init.
 *
 * The meter talks to the app through local broadcasts:
 * - it listens for "centrodyne.connect" (extra BluetoothDevice.EXTRA_DEVICE) and
 *   "centrodyne.disconnect" once startMeterService has run;
 * - "centrodyne.connectionChanged", extra CONNECTION_STATE: 0 not connected, 1 connecting,
 *   2 connected, 3 connection failed or lost;
 * - "centrodyne.receivedMeterState", extras ACTIVE_STATE (MeterState value), TOTAL_FARE and
 *   EXTRAS (in cents);
 * - "centrodyne.receivedMeterStatus", extra ENABLED.
 * A connect succeeds for any well-formed Bluetooth address. A new link starts disabled until the
 * app sends BtMessageFactory.enableMeter().
 *
 * A test or the start run plays the driver's hands on the meter with
 * BtMeterApplication.setMeter(MeterState.HIRED, 1250, 200) (a hire at 12.50 with 2.00 extras;
 * refused unless connected and enabled) and cuts the link with BtMeterApplication.loseLink().
 */
public class BtMeterApplication extends Application {

    private static final int NOT_CONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int LOST = 3;

    private static BtMeterApplication appInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context initContext;
    private boolean serviceRequested;
    private boolean serviceStarted;
    private int connectionState = NOT_CONNECTED;
    private String storedAddress;
    private String storedName;
    private String linkAddress;
    private boolean enabled;
    private MeterState meterState = MeterState.VACANT;
    private int totalFare;
    private int extras;

    public BtMeterApplication() {
        appInstance = this;
    }

    public static synchronized BtMeterApplication getAppInstance() {
        if (appInstance == null) {
            appInstance = new BtMeterApplication();
        }
        return appInstance;
    }

    /** What the driver does on the meter; true when the meter took it and reported it. */
    public static boolean setMeter(MeterState state, int totalFare, int extras) {
        BtMeterApplication meter = getAppInstance();
        if (meter.connectionState != CONNECTED || !meter.enabled) {
            return false;
        }
        meter.meterState = state;
        meter.totalFare = totalFare;
        meter.extras = extras;
        meter.reportState();
        return true;
    }

    /** The meter goes out of range or is switched off. */
    public static void loseLink() {
        BtMeterApplication meter = getAppInstance();
        if (meter.connectionState == CONNECTING || meter.connectionState == CONNECTED) {
            meter.setConnectionState(LOST);
        }
    }

    public boolean isMeterConnected() {
        return connectionState == CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public String getStoredMeterAddress() {
        if (storedAddress == null && preferences() != null) {
            storedAddress = preferences().getString("address", null);
        }
        return storedAddress;
    }

    public void setStoredMeterAddress(String address) {
        storedAddress = address;
        if (preferences() != null) preferences().edit().putString("address", address).apply();
    }

    public String getStoredDeviceName() {
        if (storedName == null && preferences() != null) {
            storedName = preferences().getString("name", null);
        }
        return storedName;
    }

    public void setStoredDeviceName(String name) {
        storedName = name;
        if (preferences() != null) preferences().edit().putString("name", name).apply();
    }

    /**
     * Starts listening for connect and disconnect requests and reconnects to the stored meter.
     * Without a context yet, this waits for BtMessageFactory.init.
     */
    public void startMeterService() {
        Context context = context();
        if (context == null) {
            serviceRequested = true;
            return;
        }
        if (!serviceStarted) {
            IntentFilter filter = new IntentFilter("centrodyne.connect");
            filter.addAction("centrodyne.disconnect");
            LocalBroadcastManager.getInstance(context).registerReceiver(requestReceiver, filter);
            serviceStarted = true;
        }
        String address = getStoredMeterAddress();
        if ((connectionState == NOT_CONNECTED || connectionState == LOST) && address != null && address.length() > 0) {
            // Posted, so the app can register its receivers before the first report.
            handler.post(() -> connect(address));
        }
    }

    void attach(Context context) {
        initContext = context.getApplicationContext();
        if (serviceRequested) {
            serviceRequested = false;
            startMeterService();
        }
    }

    void setEnabled(boolean enabled) {
        if (connectionState == CONNECTED) {
            this.enabled = enabled;
        }
    }

    void reportStatus() {
        if (connectionState != CONNECTED) {
            return;
        }
        Intent status = new Intent("centrodyne.receivedMeterStatus");
        status.putExtra("ENABLED", enabled);
        broadcast(status);
        reportState();
    }

    private void reportState() {
        Intent state = new Intent("centrodyne.receivedMeterState");
        state.putExtra("ACTIVE_STATE", meterState.getValue());
        state.putExtra("TOTAL_FARE", totalFare);
        state.putExtra("EXTRAS", extras);
        broadcast(state);
    }

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("centrodyne.connect".equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    setConnectionState(LOST);
                } else {
                    connect(device.getAddress());
                }
            } else if (connectionState != NOT_CONNECTED) {
                setConnectionState(NOT_CONNECTED);
            }
        }
    };

    /** Connecting is reported at once and its outcome on the next turn of the main loop. */
    private void connect(String address) {
        if ((connectionState == CONNECTING || connectionState == CONNECTED) && address.equals(linkAddress)) {
            return;
        }
        linkAddress = address;
        setConnectionState(CONNECTING);
        handler.post(() -> {
            if (connectionState == CONNECTING && address.equals(linkAddress)) {
                setConnectionState(BluetoothAdapter.checkBluetoothAddress(address) ? CONNECTED : LOST);
            }
        });
    }

    private void setConnectionState(int state) {
        connectionState = state;
        enabled = false;
        Intent intent = new Intent("centrodyne.connectionChanged");
        intent.putExtra("CONNECTION_STATE", state);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        Context context = context();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private SharedPreferences preferences() {
        Context context = context();
        return context == null ? null : context.getSharedPreferences("centrodyne_meter", Context.MODE_PRIVATE);
    }

    private Context context() {
        return getBaseContext() != null ? getApplicationContext() : initContext;
    }
}
