package com.mivitra.taxidriver.client.core.service;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.socket.client.IO;
import io.socket.client.Socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ca.centrodyne.meter.BtMessageFactory;
import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;

import com.avisbudget.driverplus.generic.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.model.LatLng;
import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.taxidriver.client.core.app.AppModule;
import com.mivitra.taxidriver.client.core.app.BaseModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.LifecycleTracker;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.squareup.otto.Bus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SocketResponseListener;
import unnamed.ConnectionEvent;
import unnamed.DateFormatUtils;
import unnamed.CurrencyUtils;
import unnamed.MapApiClient;
import unnamed.ReceiptRequests;
import unnamed.HardwareConnection;
import unnamed.HardwareCallback;
import unnamed.HardwareCommandEvent;
import unnamed.MeterConnectionEvent;
import unnamed.HardwareStateEvent;
import unnamed.ConfigChangedEvent;
import unnamed.CancelEvent;
import unnamed.BookUpdateEvent;
import unnamed.BookingChangedEvent;
import unnamed.PaymentCompleteEvent;
import unnamed.ComponentClassList;
import unnamed.LocationUtils;
import unnamed.AppUtils;
import unnamed.MeterData;
import unnamed.RideCarListener;
import unnamed.RideChangedEvent;
import unnamed.ConnectionManager;
import unnamed.QupLog;
import unnamed.Tls12SocketFactory;
import unnamed.LocationDatabase;
import unnamed.ChinaBoundary;
import unnamed.Address;
import unnamed.AppState;
import unnamed.SocketRequest;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.PsgShareInfo;
import unnamed.AddlService;
import unnamed.Booking;
import unnamed.ChatMessageEvent;
import unnamed.FleetInfo;
import unnamed.DriverStatusEvent;
import unnamed.RvsSetting;
import unnamed.VehicleType;
import unnamed.UserInfo;
import unnamed.SocketResponse;
import unnamed.NoShowResponse;
import unnamed.AuthorizeResponse;
import unnamed.DriverInfoResponse;
import unnamed.NotificationHelper;

/**
 * Implements RideCarListener so the ConnectionManager built in initConnection, which receives this
 * service as its listener, can report ride and meter changes. It also implements
 * LifecycleTracker.Listener: it is registered in onCreate, unregistered in onDestroy, and both of
 * its foreground and background callbacks are empty.
 */
public class QUPService extends Service implements RideCarListener, LifecycleTracker.Listener {

    /**
     * Returned from onBind. A client in the same process calls getService to reach this instance
     * directly, so methods called through it run on the caller's thread.
     */
    public final class LocalBinder extends Binder {
        public QUPService getService() {
            return QUPService.this;
        }
    }

    /**
     * Hardware meter status that the server last confirmed. Null means unknown, which makes
     * syncHardwareStatus send. connect() resets it to null, so each new socket receives the status
     * once.
     */
    private Boolean      lastSentHwStatus;
    /**
     * Result of the last ChinaBoundary check. It is null until the first accepted fix, so the
     * first fix always writes LocationDatabase, and later fixes write only when the result
     * changes.
     */
    private Boolean 	 lastInChina;
    private UserInfo 	 userInfo;
    private RvsSetting 	 rvsSetting;
    /**
     * Reconnect attempt number taken from the socket's reconnecting event. onConnected zeroes it,
     * and logSocketEvent copies it into each diagnostic entry.
     */
    private int 		 connectedTimes = 0;
    private Socket socket;
    private String 	 	 appVersion = "4.6.2600";
    private Date 		 createdTime;
    private Date 		 destroyedTime;
    private Disposable   pingSubscription;
    /**
     * A new random id is made for each successful connection and added to diagnostic logs, so the
     * entries of one connection can be grouped.
     */
    private String 	 	 connectionUuid;
    private Handler 	 hardwareHandler;
    /**
     * Buzz payload. buildDeviceInfo builds it once and every ping reuses it; logOut nulls it, so
     * the next session rebuilds it with current values.
     */
    private JSONObject   deviceInfo;
    /**
     * Time of the last buzz reply or ack. Zero means no buzz has gone out since the connection
     * started, and startPing treats that as healthy.
     */
    private long 		 lastPingTime;
    /**
     * The first three characters of the last command sent by requestHardware.
     * handleHardwareMessage pairs them with the device's reply in HardwareCommandEvent.
     */
    private String 		 lastHardwareCommand;
    /**
     * Times in ms. An error within 1000 ms of the previous one is ignored. When lastErrorTime -
     * lastDisconnectTime exceeds pingTimeout, the reconnecting notice is shown.
     */
    private long 		 lastErrorTime;
    private long 		 lastDisconnectTime;
    /**
     * Zero means the next connect event is a first login and goes to registration. Any other value
     * sends it to reconnectAndAuthorize.
     */
    private long 		 lastConnectTime;
    /**
     * Set before a deliberate disconnect (logout, duplicated account, kick-out, reauthorization
     * code 10), so handleSocketDisconnect does not report that drop to the request's listener.
     * handleSocketDisconnect clears it again.
     */
    private boolean 	 kickedOut;
    /**
     * Retry timer of disableMeterThenInactive. handleHardwareMessage cancels it when the device
     * answers with an acknowledgement.
     */
    private Timer 		 hardwareTimer;
    /**
     * Set by a successful authorization or by acceptLicence. Errors, disconnects, reconnecting
     * notices and ping failure clear it. callSocket, callSocketWithoutError and
     * callSocketWithoutOn queue their requests while it is false.
     */
    private boolean 	 authorized;
    /**
     * True from a Bluetooth meter connect attempt until the meter reports connection state 2. A
     * drop during the attempt is then posted as HardwareStateEvent 13 rather than as a disconnect.
     */
    private boolean 	 hardwareConnecting;
    /**
     * True while a user-started connect waits for its authorization reply. A socket error or
     * disconnect in that window ends the login with an empty AuthorizeResponse.
     */
    private boolean 	 loginPending;
    /**
     * Attempt counter of disableMeterThenInactive. A value above zero tells handleHardwareMessage
     * that an incoming acknowledgement belongs to that sequence.
     */
    private int 		 hardwareRetryCount;
    /**
     * Counts the polls sent by pollMeterState. Each call resets it to zero.
     */
    private int 		 meterPollCount;
    private Location 	 lastLocation;
    /**
     * Last passenger share-location state. overTimeShare reuses it when it posts the time-out.
     */
    private PsgShareInfo psgShareInfo;
    /**
     * Timer from reconnectOnNewSocket that opens the main screen. A connect event disposes it
     * first if the socket comes back in time.
     */
    private Disposable 	 forceOpenSubscription;

    /**
     * The three injected fields are filled in onCreate through the child graph of
     * QUpServiceModule. They are null before that, so nothing that uses them may run earlier.
     */
    @Inject
    protected QUpNotificationManager notificationManager;

    @Inject
    protected LifecycleTracker lifecycleTracker;

    @Inject
    protected Bus eventBus;

    private boolean injected;
    /**
     * Created by initConnection, which destroys any previous instance first, and destroyed in
     * onDestroy.
     */
    private ConnectionManager connection;
    private final IBinder binder = new LocalBinder();
    /**
     * This 45 s limit has two uses. It is how long buzzes may go unanswered before startPing
     * rebuilds the socket, and the gap after a disconnect beyond which an error announces
     * reconnecting.
     */
    private static final long pingTimeout = 45000;
    private final String logTag = QUPService.class.getSimpleName();
    private HardwareConnection hardwareConnection;
    private LocationProvider locationProvider;
    private Disposable overTimeSubscription;
    /**
     * Static and rewritten before each authorization: registerUsername when
     * DeviceDatabase.getRegBy() returns 1, register otherwise. The no-user path of onStartCommand
     * replies to the splash screen under whatever value it holds at that moment.
     */
    public static String ACTION_REGISTER = "register";
    /**
     * Requests waiting for a connected, authorized socket. Queueing removes and then re-adds a
     * request, so the newest instance of an equal request is the one kept. flushPendingRequests
     * replays the queue by mode.
     */
    private final Set<SocketRequest> pendingRequests = new HashSet<>();
    /**
     * On-demand job offers (no pickup time), including the one on screen. Because this is a
     * HashSet, callRemoveQueue takes the next offer in hash order, not arrival order.
     */
    private final Set<Booking> pendingBookQueue = new HashSet<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * One time-out per event name. startTimeout replaces an earlier timer kept under the same
     * name, and cancelTimer(null) disposes all of them.
     */
    private final HashMap<String, Disposable> timeoutTasks = new HashMap<>();
    /**
     * Reservation offers (with a pickup time), mapped to the ms time they were offered.
     * handleRequestJob uses that time to work out how much of an offer is left.
     */
    private final HashMap<Booking, Long> offerTimes = new HashMap<>();
    private final HashMap<String ,Integer> chatAckStatus = new HashMap<>();

    /**
     * Handler() with no Looper binds to the constructing thread, which for a Service is the main
     * thread. HardwareCallback messages are therefore handled there by handleHardwareMessage.
     */
    public QUPService() {
        hardwareHandler = new Handler(this::handleHardwareMessage);
    }

    /**
     * Static, so handlers can call it with the service as context. Logout, duplicated account,
     * kick-out and reauthorization code 10 each call it and then disconnect.
     */
    public static void clearAllUserInfo(Context context) {
        AppSettings.getInstance(context).reset(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is in the foreground only while no client is bound. Binding removes the
        // notification, and onUnbind puts it back.
        stopForeground(true);
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again,
        // and onRebind leaves the foreground once more. The notification comes from
        // buildForegroundNotification and uses a fixed id.
        startForeground(12345678, buildForegroundNotification());
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        super.onRebind(intent);
    }

    /**
     * First-login authorization. A one-shot listener for the reply event removes itself, cancels
     * the 20 s timer and passes the reply to handleAuthorizeResponse, which needs the request
     * object to be the JSONObject built by ReceiptRequests.getJSONAuthorise. Unlike callSocket it
     * does not check authorized, because it is what sets that flag. Without a connected socket the
     * listener gets an immediate error and nothing is queued.
     */
    public void registration(SocketRequest mRequest) {
        String event = mRequest.getAction();
        Object object = mRequest.getObject();
        SocketResponseListener listener = mRequest.getListener();
        if(socket != null && socket.connected()) {
            // The listener is registered before emit, so even a fast reply finds it.
            socket.on(event, args -> {
                socket.off(event);
                cancelTimer(event);
                Object data = null;
                if (args != null && args.length > 0) {
                    data = args[0];
                }
                handleAuthorizeResponse(data, event, listener, (JSONObject) object);
                mRequest.received(data);
            });
            startTimeout(mRequest, 20000);
            socket.emit(event, new Object[]{object}, mRequest);
            mRequest.send();
        } else {
            if(listener != null) {
                SocketResponse response = SocketResponse.error(event, "Socket not connected");
                listener.onSocketAbstractResponse(event, response);
            }
        }
    }


    /**
     * Authorization used by reconnectAndAuthorize through mode 16. It has the same one-shot
     * listener and 20 s timeout as registration, but the reply goes straight to the request's
     * listener wrapped as success, without handleAuthorizeResponse. No connection check is made,
     * so socket must exist and the listener must be non-null.
     */
    public void reAuthorize(SocketRequest mRequest) {
        String event = mRequest.getAction();
        Object object = mRequest.getObject();
        SocketResponseListener listener = mRequest.getListener();
        this.socket.on(event, args -> {
            socket.off(event);
            cancelTimer(event);
            Object data = null;
            if (args != null && args.length > 0) {
                data = args[0];
            }
            listener.onSocketAbstractResponse(event, SocketResponse.success(data));
            mRequest.received(data);
        });
        startTimeout(mRequest, 20000);
        socket.emit(event, new Object[]{object}, mRequest);
        mRequest.send();
    }

    private void handleAuthorizeResponse(Object data, String event, SocketResponseListener listener, JSONObject reqAuth) {
        try {
            AuthorizeResponse authorizeResponse = AuthorizeResponse.get(data);
            // Cleared as soon as a reply parses, so a later socket error no longer ends this
            // login.
            loginPending = false;

            // Return code 1 is the success path. Any other code goes unchanged to the listener in
            // the else branch below.
            if (authorizeResponse.getReturnCode() == 1) {
                userInfo = authorizeResponse.getUserInfo();

                // The request must contain deviceToken. A missing key throws JSONException, which
                // is caught at the end; the listener then never hears back, and loginPending is
                // already false.
                userInfo.setDeviceToken(reqAuth.getString("deviceToken"));
                if (reqAuth.has("password")) {
                    userInfo.setPassword(reqAuth.getString("password"));
                }
                if (reqAuth.has("username")) {
                    userInfo.setUserName(reqAuth.getString("username"));
                }

                rvsSetting = authorizeResponse.getRvsSetting();
                // appVersion becomes the server's current revision. fetchDriverInfo later returns
                // it in AuthorizeResponse(1, appVersion).
                appVersion = authorizeResponse.getCurrentRev();

                String catalogUrl = authorizeResponse.getImagesUrl();
                String tokenMapProvider = authorizeResponse.getTokenMapProvider();
                boolean isDriver = authorizeResponse.isDriver();
                DeviceDatabase.getInstance(this).addPasswordSettingAndImageUrl(catalogUrl, isDriver, tokenMapProvider);
                DriverStatusEvent driverStatusEvent = authorizeResponse.getOperation();

                final AppSettings instance = AppSettings.getInstance(this);
                if(driverStatusEvent != null) {
                    instance.addOperation(driverStatusEvent);
                    // When the server reports no current booking, the locally stored booking and
                    // receipt are dropped to match it.
                    if (driverStatusEvent.getCurrentBook() == null || driverStatusEvent.getCurrentBook().isEmpty()) {
                        AppSettings.getInstance(this).clearBook();
                        AppSettings.getInstance(this).clearReceipt();
                    }
                }

                // A cached RVS setting means settings were stored by an earlier login. Without
                // one, the full driver info has to be fetched.
                RvsSetting rvsCache = instance.getRVSSetting();
                if (rvsCache == null) {
                    if (userInfo.isAgreement() || !"sampledriver".equalsIgnoreCase("partnerone")) {
                        // authorized is set before flushPendingRequests and fetchDriverInfo run,
                        // because callSocket queues every request while it is false.
                        authorized = true;
                        flushPendingRequests();
                        fetchDriverInfo(userInfo, rvsSetting, listener);
                    } else {
                        if (listener != null) {
                            // On this branch authorized stays false, and the listener receives the
                            // reply with its return code changed to 19.
                            authorizeResponse.setReturnCode(19);
                            listener.onSocketAbstractResponse(event, SocketResponse.success(authorizeResponse));
                        }
                    }
                } else {
                    authorized = true;
                    flushPendingRequests();
                    // Fast path: the settings are unchanged and payment methods are cached, so the
                    // reply goes out at once and only location and meter status are synced.
                    // Otherwise fetchDriverInfo sends the reply after loading driver info.
                    if (!rvsSetting.isChanged(rvsCache) && instance.getListPaymentMethod() != null) {
                        instance.addRVSSetting(rvsSetting);
                        if (listener != null) {
                            listener.onSocketAbstractResponse(event, SocketResponse.success(authorizeResponse));
                        }
                        syncAfterAuthorize();

                        // Reconnects the meter that was in use. When isHWPulsar() is true the
                        // device at the stored address is reconnected; otherwise the Bluetooth
                        // meter library's meter is re-enabled if it is still connected.
                        if (instance.getHardwareMeter()) {
                            boolean isHardwarePulsar = DeviceDatabase.getInstance(this).isHWPulsar();
                            if (isHardwarePulsar) {
                                String address = DeviceDatabase.getInstance(this).getHWAddress();
                                if (!TextUtils.isEmpty(address)) {
                                    connectHardware(true, address);
                                }
                            } else {
                                boolean isConnected = BtMeterApplication.getAppInstance().isMeterConnected();
                                if (isConnected) {
                                    BtMessageFactory.enableMeter();
                                }
                            }
                        }
                    } else {
                        fetchDriverInfo(userInfo, rvsSetting, listener);
                    }
                }

                // Trip history is loaded after a sign-in from SignInActivity, or whenever
                // AppSettings.isNotEmpty() is true.
                if ((listener != null && listener instanceof SignInActivity) || instance.isNotEmpty()) {
                    fetchTripList();
                }
            } else {
                if (listener != null) {
                    listener.onSocketAbstractResponse(event, SocketResponse.success(authorizeResponse));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchTripList() {
        // Asks for the first 20 trips at offset 0. The request goes through callSocket, so it
        // waits in the queue until authorization. Failed replies are ignored, and addListBooking
        // runs only on success.
        JSONObject params = ReceiptRequests.getJSONGetListTrip(20, 0);
        callSocket(new SocketRequest(params, "getMyTrips", (event, response) -> {
            if (response.isSuccess()) {
                final Object body = response.getModel();
                final List<Booking> listBookings = Booking.getList(body);
                AppSettings.getInstance(this).addListBooking(listBookings);
            }
        }));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. The disconnect time is recorded and the ping
        // stopped, every socket handler is removed before disconnecting, the service stops itself,
        // and cancelAll clears the notifications this app posted.
        lastDisconnectTime = System.currentTimeMillis();
        onDisconnected();
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        stopForeground(true);
        stopSelf();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // LocalBroadcastManager delivers only inside this process. Registration and unregistration
        // go through the same singleton manager.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Empty hook called for the meter library's status broadcast. Subclasses may override it.
     */
    protected void onMeterStatusReceived(Intent intent) {
    }

    public static double convertDataFromCentrodyneMeter(int value) {
        // Meter amounts arrive as integer cents. 1234 gives 1234/100 = 12, plus 34 * 0.01, for
        // 12.34. Integer division and remainder both truncate toward zero, so -150 gives -1 + (-50
        // * 0.01) = -1.5.
        return (value/100) + (value%100) * 0.01;
    }

    /**
     * Turns a meter state broadcast into MeterData on the bus. Fare and extras are converted from
     * cents, and the meter's HIRED, TIME_OFF and VACANT states become car status 3, 4 and 5. Any
     * other state leaves car status unset, and missing extras read as 0.
     */
    private void onMeterStateChanged(Intent intent) {
        int state = intent.getIntExtra("ACTIVE_STATE", 0);
        int fare = intent.getIntExtra("TOTAL_FARE", 0);
        int toll = intent.getIntExtra("EXTRAS", 0);

        MeterData data  = new MeterData();
        data.setMoney(convertDataFromCentrodyneMeter(fare));
        data.setExtra(convertDataFromCentrodyneMeter(toll));
        if (state == MeterState.HIRED.getValue()) {
            data.setCarStatus(3);
        } else if (state == MeterState.TIME_OFF.getValue()) {
            data.setCarStatus(4);
        } else if (state == MeterState.VACANT.getValue()) {
            data.setCarStatus(5);
        }
        eventBus.post(data);
    }

    /**
     * In states 0 and 3, a connect attempt in progress is reported as failed (13). Otherwise the
     * meter is marked disconnected. State 2 stores the meter address without the Pulsar flag.
     * Dispatch is told when the meter status changed.
     */
    protected void onMeterConnectionChanged(Intent intent) {
        // A missing extra gives -1, which matches no case, so only syncHardwareStatus runs.
        int state = intent.getIntExtra("CONNECTION_STATE", -1);
        switch (state) {
            case 0:
            case 3:
                if (hardwareConnecting) {
                    eventBus.post(new HardwareStateEvent(13));
                } else {
                    AppState.currentHWStatus = false;
                    eventBus.post(new MeterConnectionEvent(false));
                }
                break;
            case 1:
                eventBus.post(new HardwareStateEvent(11, getString(R.string.hw_centrodyne)));
                break;
            case 2:
                AppState.currentHWStatus = true;
                hardwareConnecting = false;
                DeviceDatabase.getInstance(QUPService.this).addHWAddress(
                        BtMeterApplication.getAppInstance().getStoredMeterAddress(), false);
                eventBus.post(new HardwareStateEvent(12, getString(R.string.hw_centrodyne)));
                // new Handler() binds to the current thread's Looper. LocalBroadcastManager
                // delivers on the main thread, so enabling the meter and asking for its status run
                // there 500 ms after the connection is reported.
                new Handler().postDelayed(() -> {
                    BtMessageFactory.enableMeter();
                    BtMessageFactory.getMeterStatus();
                }, 500);
                break;
        }
        // Runs for every state, but it only sends when the status differs from the one the server
        // last confirmed.
        syncHardwareStatus();
    }

    /**
     * The injected guard keeps the graph from being injected and the listener from being
     * registered twice. A socket for the stored server is created up front, so isConnectToServer
     * and disconnect have an instance before the first connect; it stays null if the URI cannot be
     * parsed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createdTime = new Date();
        try {
            this.socket = IO.socket(DeviceDatabase.getInstance(this).getServer());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (!injected) {
            ((DriverApplication) getApplicationContext())
                    .getAppGraph()
                    .plus(createModule())
                    .inject(this);

            lifecycleTracker.registerListener(this);
            injected = true;
        }

        // Channel channel_01 must exist on Android O and later before the notification from
        // buildForegroundNotification, which uses the same id, can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("channel_01", "Notification", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Driver notification");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        // eventBus is injected above, so it can be registered only after injection.
        eventBus.register(this);
        registerLocalReceiver(locationReceiver,
                new IntentFilter("com.qup.apps.broadcast"));

        // A provider exists from the start, so getLastLocation and mode 5 work before
        // fetchDriverInfo replaces it.
        locationProvider = new LocationProvider(this, AppSettings.getInstance(this).isSwitchMap());
    }

    private Notification buildForegroundNotification() {
        final String MY_CHANNEL_ID = "channel_01";
        String text = getString(R.string.app_using_location, getString(R.string.app_name));
        // The notification is ongoing, so it stays while the service is in the foreground. On O
        // and later setChannelId repeats the channel id already given to the builder.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MY_CHANNEL_ID)
                .setContentText(text)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(MY_CHANNEL_ID);
        }

        return builder.build();
    }

    @NonNull
    protected Object createModule() {
        return new QUpServiceModule();
    }

    /**
     * Receives local broadcasts carrying a Location extra. Each one goes to handleLocationUpdate,
     * which drops fixes that are not better than the last.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Location location = intent.getParcelableExtra("com.qup.apps.location");
            handleLocationUpdate(location);
        }
    };

    /**
     * Replaces any existing ConnectionManager with a new one that reports to this service as its
     * RideCarListener. Exceptions from creating, starting or resuming it are printed and not
     * rethrown.
     */
    private void initConnection() {
        try {
            if (connection != null) {
                connection.destroyConnection();
            }
            connection = new ConnectionManager(this, this);
            connection.startConnection();
            connection.resumeConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final AppSettings appSettings = AppSettings.getInstance(this);
        UserInfo loginInfo = appSettings.getUserInfo();
        // The foreground screen receives the authorization reply when it is an AppState.
        Context context = lifecycleTracker.getContext();
        SocketResponseListener listener = null;
        if (context != null && context instanceof AppState) {
            listener = (SocketResponseListener) context;
        }

        if (loginInfo != null) {
            boolean isRegUsername = false;
            // getRegBy() == 1 selects the username variant for both the event name and the payload
            // built next.
            int reg = DeviceDatabase.getInstance(this).getRegBy();
            if (reg == 1) {
                isRegUsername = true;
            }
            ACTION_REGISTER = isRegUsername ? "registerUsername" : "register";
            JSONObject reqAuth = ReceiptRequests.getJSONAuthorise(loginInfo, isRegUsername, this);
            try {
                reqAuth.put("verifyCode", "1");
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean byUser = false;
            if (intent != null) {
                // startByUser marks a user login. connect() then treats a socket error or
                // disconnect as a failed login and forces the first-login path.
                byUser = intent.getBooleanExtra("startByUser", false);
            }

            final SocketRequest request = new SocketRequest(reqAuth, ACTION_REGISTER, listener);
            // Mode 4 is CONNECT. If startTimeout retries this request, callSocketAbstract runs
            // connect(request, true) again.
            request.setMode(4);
            connect(request, byUser);
        } else {
            try {
                // With no stored user, a splash screen in front is told return code 2 under the
                // current register action. Any exception, such as a null listener, is swallowed.
                if (context instanceof SplashActivity) {
                    SocketResponse response = SocketResponse.success(new AuthorizeResponse(2, "4.6.2600"));
                    listener.onSocketAbstractResponse(ACTION_REGISTER, response);
                }
            } catch (Exception e) {

            }
        }
        // Meter setup runs whether or not a user is stored.
        startDeviceConnections();
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.destroyedTime = new Date();
        // Unregistered first, so no bus event or lifecycle callback reaches the service during
        // teardown.
        eventBus.unregister(this);
        lifecycleTracker.unregisterListener(this);
        cancelPing();
        cancelOverTimeShare();
        if (this.forceOpenSubscription != null) {
            this.forceOpenSubscription.dispose();
        }
        disconnect();
        if (locationProvider != null) {
            locationProvider.stop();
        }
        disposables.clear();
        if ("sampledriver".equalsIgnoreCase("partnertwo") || "sampledriver".equalsIgnoreCase("partnertwomobile")) {
            try {
                connection.destroyConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // LocalBroadcastManager ignores receivers that were never registered, so these calls also
        // run when no meter was ever set up.
        unregisterLocalReceiver(meterStatusReceiver);
        unregisterLocalReceiver(meterConnectionReceiver);
        unregisterLocalReceiver(meterStateReceiver);
        unregisterLocalReceiver(locationReceiver);
        super.onDestroy();
    }

    public boolean isConnectToServer() {
        // False when onCreate could not parse the server URI and no connect has run yet, because
        // socket is then null.
        return socket != null && socket.connected();
    }

    /**
     * Shared handler for the lifecycle events registered in connect(). There, reconnect is routed
     * here as connect, and connect_error, error and reconnect_error all arrive as error.
     */
    private void handleSocketEvent(String event, SocketRequest request) {
        switch (event) {
            case "connect":
                long newConnectTime = System.currentTimeMillis();
                // Debounce: a connect within 1000 ms of the previous one is ignored, so the
                // connect and reconnect events of one reconnection are handled once.
                if (newConnectTime - this.lastConnectTime < 1000) {
                    return;
                }
                // If a connection already happened once, the service re-authorizes with stored
                // credentials. The first connection sends the caller's request instead.
                if (this.lastConnectTime > 0) {
                    reconnectAndAuthorize();
                } else {
                    registration(request);
                }
                notificationManager.cancelConnection();
                // Recorded after the branch, so the check above still sees 0 on the first
                // connection.
                this.lastConnectTime = newConnectTime;
                // Cancel the pending force-open timer.
                if (this.forceOpenSubscription != null && !this.forceOpenSubscription.isDisposed()) {
                    this.forceOpenSubscription.dispose();
                }
                this.onConnected();
                break;
            case "disconnect":
                this.lastDisconnectTime = System.currentTimeMillis();
                handleSocketDisconnect(request);
                break;
            case "error":
                long newErrorTime = System.currentTimeMillis();
                if (newErrorTime - this.lastErrorTime < 1000) {
                    return;
                }
                this.lastErrorTime = newErrorTime;
                onError(request);
                break;
            case "reconnecting":
                // Announced only when the latest error came more than 45 s after the last
                // disconnect. For example, a disconnect at 0 and an error at 50 000 ms give 50 000
                // > 45 000.
                if (this.lastErrorTime - this.lastDisconnectTime > pingTimeout) {
                    notifyReconnecting();
                }
                break;
        }
    }

    /**
     * Any socket error drops authorization. During a user login it also ends the attempt: the
     * socket is disconnected, the login event's timer cancelled, and the listener given an empty
     * AuthorizeResponse as success.
     */
    public void onError(SocketRequest request) {
        authorized = false;
        if(loginPending) {
            loginPending = false;
            disconnect();
            String event = request.getAction();
            cancelTimer(event);
            SocketResponseListener listener = request.getListener();
            if(listener != null) {
                SocketResponse response = SocketResponse.success(new AuthorizeResponse());
                listener.onSocketAbstractResponse(event, response);
            }
        }
    }

    /**
     * The no-connection notification is pushed only while the app is in the background.
     * ConnectionEvent reconnecting is posted in every case for screens that listen on the bus.
     */
    private void notifyReconnecting() {
        authorized=false;
        if(!lifecycleTracker.isAppIsInForeground()){
            notificationManager.pushNotificationConnection(getString(R.string.no_connection));
        }
        eventBus.post(new ConnectionEvent("reconnecting"));
    }

    private void handleSocketDisconnect(SocketRequest request) {
        authorized = false;
        SocketResponseListener listener = request.getListener();
        // A deliberate disconnect (kickedOut) is not reported to the request's listener, and a
        // login in progress is handled by the block below instead.
        if (!kickedOut) {
            if(!loginPending) {
                String event = request.getAction();

                cancelTimer(event);

                SocketResponse response = SocketResponse.error(event, "Socket disconnect");
                if(listener != null) {
                    listener.onSocketAbstractResponse(event, response);
                }

                if (this.lastErrorTime - this.lastDisconnectTime > pingTimeout) {
                    notifyReconnecting();
                }
            }
        }
        // A disconnect during a user login ends it the same way onError does.
        if(loginPending) {
            loginPending = false;
            disconnect();
            String event = request.getAction();
            cancelTimer(event);
            SocketResponse response = SocketResponse.success(new AuthorizeResponse());
            if(listener != null) {
                listener.onSocketAbstractResponse(event, response);
            }
        }
        // Cleared, so the next unexpected drop is reported again.
        this.kickedOut = false;
        onDisconnected();
    }

    /**
     * Replaces the socket with a new one and registers every server handler on it, all bound to
     * request; its listener hears lifecycle failures. The old socket is disconnected first.
     * multiplex=false makes IO build a new Manager rather than reuse the cached one for the same
     * URL.
     */
    public void connect(SocketRequest request, boolean byUser) {
        this.loginPending = byUser;
        if(loginPending) {
            // lastConnectTime 0 sends the coming connect event to registration, and off() strips
            // the old socket's handlers so its late events cannot reach the new login.
            this.lastConnectTime = 0;
            if(this.socket != null) {
                this.socket.off();
            }
        }
        if(this.socket != null) {
            this.socket.disconnect();
        }
        try {
            // Sets the process-wide default SSL socket factory of HttpsURLConnection to
            // Tls12SocketFactory before the socket is created.
            HttpsURLConnection.setDefaultSSLSocketFactory(new Tls12SocketFactory());
            IO.Options opts = new IO.Options();
            opts.rememberUpgrade = true;
            opts.multiplex = false;
            this.socket = IO.socket(DeviceDatabase.getInstance(this).getServer(), opts);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Null forces the meter status to be sent again on this connection.
        lastSentHwStatus = null;
        // connect and reconnect share one handler. The 1000 ms debounce in handleSocketEvent makes
        // one reconnection count once.
        socket.on("connect", args -> handleSocketEvent("connect", request))
                .on("reconnect", args -> handleSocketEvent("connect", request))
                .on("disconnect", args -> {
                    // Each lifecycle event is first logged with its stack trace or message by
                    // handleSocketError, then handled.
                    handleSocketError(args, "disconnect");
                    handleSocketEvent("disconnect", request);
                })
                .on("connect_error", args -> {
                    handleSocketError(args, "connect error");
                    handleSocketEvent("error", request);
                })
                .on("error", args -> {
                    handleSocketError(args, "error");
                    handleSocketEvent("error", request);
                })
                .on("reconnect_error", args -> {
                    handleSocketError(args, "reconnect error");
                    handleSocketEvent("error", request);
                })
                .on("reconnecting", args -> {
                    // The first argument of reconnecting is kept as connectedTimes for the
                    // diagnostic logs.
                    connectedTimes = (int) args[0];
                    handleSocketError(args, "reconnecting");
                    handleSocketEvent("reconnecting", request);
                })
                .on("rqJob", args -> handleRequestJob(args[0], false))
                .on("f4", args -> handleShareLocation(args[0]))
                .on("updateShareLocation",  args -> handleShareLocation(args[0]))
                .on("rqJobPre", args -> handleRequestJob(args[0], false))
                .on("assignedJob", args -> {
                    // assignedJob carries the booking under info and is acknowledged by its id
                    // before handling. rqJob and rqJobPre pass their whole payload as a plain
                    // offer and are not acknowledged in their handlers.
                    JSONObject json = (JSONObject) args[0];
                    try {
                        String id = json.getString("id");
                        sendAck(id);
                        JSONObject info = json.getJSONObject("info");
                        handleRequestJob(info, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("cancel", args -> {
                    try {
                        // A cancelled job is acknowledged, notified and removed from the offered
                        // reservations. An on-demand offer in pendingBookQueue stays there.
                        JSONObject json = (JSONObject) args[0];
                        String id = json.getString("id");
                        sendAck(id);
                        JSONObject info = json.getJSONObject("info");
                        NotificationHelper.onCancelJob(info, this, notificationManager);
                        removeOfferedBook(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("cancelResult", args -> handleCancelJob(args[0]))
                .on("chat", args -> handleChat(args[0]))
                .on("updateDestinationPsg", args -> {
                    try {
                        JSONObject json = (JSONObject) args[0];
                        String bookId = json.getString("bookId");
                        Address destination = Address.get(json.get("destination"));
                        // handleDestinationChange receives type 1 from updateDestinationPsg, 2
                        // from updateExtraDestinationPsg and 3 from updateDestinationMD.
                        handleDestinationChange(bookId, destination, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("updateExtraDestinationPsg", args -> {
                    try {
                        JSONObject json = (JSONObject) args[0];
                        String bookId = json.getString("bookId");

                        List<Address> exDest = Address.getList(json.get("extraDestination"));
                        // Only the first entry of the extra destination list is applied.
                        handleDestinationChange(bookId, exDest.get(0), 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("updateDestinationMD", args -> {
                    try {
                        JSONObject json = (JSONObject) args[0];
                        String bookId = json.getString("bookId");
                        Address destination = Address.get(json.get("destination"));
                        handleDestinationChange(bookId, destination, 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("rating", args -> handleRating(args[0]))
                .on("complete", args -> {
                    try {
                        JSONObject json = (JSONObject) args[0];
                        JSONObject info = json.getJSONObject("info");
                        NotificationHelper.onCompleteCC(info, this, notificationManager);
                        sendAck(json.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("incident", args -> {
                    try {
                        JSONObject json = (JSONObject) args[0];
                        JSONObject info = json.getJSONObject("info");
                        NotificationHelper.onIncident(info, this, notificationManager);
                        sendAck(json.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("editBooking", args -> handleEditBooking(args[0]))
                .on("completeResult", args -> {
                    // cancelTimer(null) disposes every pending timeout, not only the one for
                    // complete. PaymentCompleteEvent carries 1 when InputCCActivity is in front
                    // and 2 otherwise.
                    cancelTimer(null);
                    Context context = lifecycleTracker.getContext();
                    if (context instanceof InputCCActivity) {
                        eventBus.post(new PaymentCompleteEvent(args[0], 1));
                    } else {
                        eventBus.post(new PaymentCompleteEvent(args[0], 2));
                    }
                })
                .on("completedPayInput3DS", args -> {
                    cancelTimer(null);
                    Context context = lifecycleTracker.getContext();
                    // The result is passed straight to InputCCActivity when it is in front;
                    // otherwise it is dropped.
                    if (context instanceof InputCCActivity) {
                        InputCCActivity activity = (InputCCActivity) context;
                        activity.onPaymentComplete(new PaymentCompleteEvent(args[0], 2));
                    }
                })
                .on("duplicatedAccount", args -> {
                    // kickedOut is set before disconnect, so the disconnect event that follows is
                    // not reported. Stored user data is wiped, so the next start finds no login.
                    this.authorized = false;
                    this.kickedOut = true;
                    eventBus.post(new ConnectionEvent("duplicatedAccount"));
                    QUPService.clearAllUserInfo(QUPService.this);
                    disconnect();
                })
                .on("ack", args -> handleAck(args[0]))
                .on("newInbox", args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        sendAck(data.getString("id"));
                        NotificationHelper.handlePushNewInbox(args[0], this, notificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("endShift", args -> setOffShift())
                .on("forceUpdate", args -> checkMinVersion(args[0]))
                .on("continue", args -> {
                    final JSONObject json = (JSONObject) args[0];
                    try {
                        sendAck(json.getString("id"));
                        NotificationHelper.onContinueBook(json, this, notificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("accepted", args -> {
                    final JSONObject json = (JSONObject) args[0];
                    try {
                        sendAck(json.getString("id"));
                        handleAccepted(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("doAnything", args -> {
                    final JSONObject json = (JSONObject) args[0];
                    try {
                        // Only the kickOut action is handled. Code inActive first tries to switch
                        // the hardware meter off; any other code, or none, kicks out at once.
                        String action = json.getString("action");
                        if (action.equals("kickOut")) {
                            this.kickedOut = true;
                            String code;
                            if (json.has("code")) {
                                code = json.getString("code");
                                if (code.equals("inActive") ) {
                                    disableMeterThenInactive();
                                } else {
                                    handleKickOut(code);
                                }
                            } else {
                                handleKickOut(null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("changeConfigDrv", args -> handleConfigChanged(args[0]))
                .on("kickOutQueue", args -> handleKickOutQueue(args[0]))
                .on("editNoteBooking", args -> handleEditNote(args[0]))
                .on("changeSettingVT", args -> handleVehicleTypes(args[0].toString()))
                .on("unavailable", args -> updateDriverStatus(2, true))
                .on("getTokenMapProvider", args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        int code = data.getInt("code");
                        // The refreshed map token is stored only for code 1; any failure is
                        // printed.
                        if (code == 1) {
                            DeviceDatabase.getInstance(this).addMapToken(data.getString("tokenMapProvider"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .on("changeSettingPayment", args -> {
                    final Gson gson = new Gson();
                    // Gson maps the payload onto FleetInfo, and only its payment clearance houses
                    // are stored.
                    FleetInfo fleetInfo = gson.fromJson(args[0].toString(), FleetInfo.class);
                    AppSettings.getInstance(this).addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
                })
                .on("wrongPax", args -> {
                    try {
                        JSONObject data = (JSONObject) args[0];
                        String ack = data.getString("id");
                        sendAck(ack);

                        JSONObject info = data.getJSONObject("info");
                        NotificationHelper.onWrongPax(info, this, notificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })
                .on("flightNotification", args -> {
                    try {
                        JSONObject info = (JSONObject) args[0];
                        String ack = info.getString("id");
                        sendAck(ack);

                        NotificationHelper.onNotificationFlight(info, this, notificationManager);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
        // Connecting last lets the handlers registered above see the first events.
        socket.connect();
    }

    /**
     * Logs a lifecycle event with its first argument as text: a Throwable as its full stack trace,
     * a String as is, anything else as null. Every failure here, including in logging, is
     * swallowed, so the event handling that follows always runs.
     */
    private void handleSocketError(Object[] args, String key) {
        String error = null;
        try {
            Object object = args != null && args.length>0 ? args[0] : null;
            if (object instanceof Throwable) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ((Throwable) object).printStackTrace(pw);
                error = sw.toString();
            } else if (object instanceof String) {
                error = (String) object;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", key);
            jsonObject.put("stacktrace", error);
            logSocketEvent("SocketEvent", jsonObject);
        } catch (Throwable t) {

        }
    }

    private void handleShareLocation(Object args) {
        // The 30 s share time-out is restarted before parsing, so even a malformed update counts
        // as activity. psgInfo.geo is read at indexes 0 and 1 into a two-element array.
        overTimeShare();
        JSONObject jsonObject = (JSONObject) args;
        try {
            psgShareInfo = new PsgShareInfo();
            String bookId = jsonObject.getString("bookId");
            JSONObject psgInfo = jsonObject.getJSONObject("psgInfo");
            psgShareInfo.setBookId(bookId);
            psgShareInfo.setTimeOut(false);
            psgShareInfo.setShareLocation(psgInfo.getBoolean("shareLocation"));
            JSONArray geo = psgInfo.getJSONArray("geo");
            psgShareInfo.setGeo(new double[]{geo.getDouble(0), geo.getDouble(1)});
            eventBus.post(psgShareInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each share update restarts this timer through cancelOverTimeShare. If 30 s pass with no
     * further update, the last PsgShareInfo (or a new one) is posted again with timeOut true.
     * Timer errors are ignored.
     */
    public void overTimeShare() {
        cancelOverTimeShare();
        overTimeSubscription = Observable.timer(30000, TimeUnit.MILLISECONDS).subscribe(tick -> {
            if (psgShareInfo == null) {
                psgShareInfo = new PsgShareInfo();
            }
            psgShareInfo.setTimeOut(true);
            eventBus.post(psgShareInfo);
        }, error -> {});
    }

    private void cancelOverTimeShare() {
        if (this.overTimeSubscription != null && !this.overTimeSubscription.isDisposed()) {
            try {
                this.overTimeSubscription.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            overTimeSubscription = null;
        }
    }

    /**
     * Posts ConnectionEvent doAnything with the code, wipes stored user data and disconnects. For
     * a null or empty code, addPasswordToggleSetting also runs. kickedOut must already be set, as
     * the doAnything handler does, so the disconnect is not reported.
     */
    private void handleKickOut(String code) {
        eventBus.post(new ConnectionEvent("doAnything", code));

        QUPService.clearAllUserInfo(QUPService.this);
        if (TextUtils.isEmpty(code)) {
            DeviceDatabase.getInstance(this).addPasswordToggleSetting();
        }
        disconnect();
    }

    private void handleConfigChanged(Object args) {
        JSONObject messageObj = (JSONObject) args;
        // Every key read here is required. A missing one throws JSONException before
        // updateConfigDrv, so nothing from the message is stored and no ConfigChangedEvent is
        // posted.
        try {
            boolean carHailing = messageObj.getBoolean("carHailing");
            boolean licensePlate = messageObj.getBoolean("licensePlate");
            boolean isJoinQueue = messageObj.getBoolean("standInQueue");
            boolean hardwareMeter = messageObj.getBoolean("hardwareMeter");
            boolean format24h = messageObj.getBoolean("format24Hour");
            int multipleOptions = messageObj.getInt("multipleOptions");
            int googleAddress = messageObj.getInt("googleAddress");
            int arriveSetting = 0;
            boolean isArriveNow = false;
            JSONObject arrivedSetting = messageObj.getJSONObject("arrive");
            arriveSetting = arrivedSetting.getInt("value");
            isArriveNow = arrivedSetting.getBoolean("isLimited");
            boolean isCreditCardSwipe = messageObj.getBoolean("showEnterCard");
            // Leaving the queue is also written through setJoinQueue before the bulk update.
            if (!isJoinQueue) {
                AppSettings.getInstance(this).setJoinQueue(isJoinQueue);
            }
            AppSettings.getInstance(this).updateConfigDrv(carHailing, licensePlate,
                    isJoinQueue, hardwareMeter, multipleOptions, arriveSetting, isArriveNow,
                    googleAddress, format24h, isCreditCardSwipe);
            ConfigChangedEvent event = new ConfigChangedEvent();
            eventBus.post(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the server's minRevSupport with the app's own revision. When
     * CurrencyUtils.isOlderVersion returns true, ConnectionEvent reconnect with code 7 is posted.
     * Parse or cast errors are printed and ignored.
     */
    private void checkMinVersion(Object args) {
        try {
            JSONObject object = (JSONObject) args;
            String minDRV = object.getString("minRevSupport");
            boolean isNeedUpgrade = CurrencyUtils.isOlderVersion(minDRV, "4.6.2600");
            if (isNeedUpgrade) {
                eventBus.post(new ConnectionEvent("reconnect", 7));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * kickedOut is set before the request, so the disconnect after a successful logout is not
     * reported; on failure it is reset. The listener hears the reply before local state is
     * cleared. The request goes through callSocket, so it waits in the queue while not authorized.
     */
    public void logOut(SocketResponseListener listener) {
        this.kickedOut = true;
        callSocket(new SocketRequest(new JSONObject(), "logout", (event, response) -> {
            listener.onSocketAbstractResponse(event, response);
            if (response.isSuccess()) {
                this.deviceInfo = null;
                this.pendingRequests.clear();
                this.pendingBookQueue.clear();
                this.offerTimes.clear();
                cancelTimer(null);
                QUPService.clearAllUserInfo(this);
                disconnect();
            } else {
                this.kickedOut = false;
            }
        }));
    }
    
    /**
     * Re-authorizes with the stored login after a reconnection and tags the payload with a fresh
     * x-request-id. Mode 16 sends it through reAuthorize, whose reply reaches the callback below.
     * Without a stored user, ConnectionEvent disconnect is posted and nothing is sent.
     */
    private void reconnectAndAuthorize() {
        AppSettings instance = AppSettings.getInstance(QUPService.this);
        UserInfo loginInfo = instance.getUserInfo();
        if (loginInfo != null) {
            boolean isRegUsername = false;
            int reg = DeviceDatabase.getInstance(this).getRegBy();
            if (reg == 1) {
                isRegUsername = true;
            }
            ACTION_REGISTER = isRegUsername ? "registerUsername" : "register";
            JSONObject reqAuth = ReceiptRequests.getJSONAuthorise(loginInfo, isRegUsername, QUPService.this);
            try {
                reqAuth.put("verifyCode", "1");
                reqAuth.put("x-request-id", UUID.randomUUID().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SocketRequest request = new SocketRequest(reqAuth, ACTION_REGISTER, (event, response) -> {
                // reAuthorize wraps every server reply in success, so only startTimeout's timeout
                // or error responses can reach the else branch.
                if (response.isSuccess()) {
                    // authorized is set and the queue flushed before the return code is read.
                    this.authorized = true;
                    this.flushPendingRequests();
                    AuthorizeResponse authorizeResponse = AuthorizeResponse.get(response.getModel());
                    switch (authorizeResponse.getReturnCode()) {
                        case 1:
                            DriverStatusEvent driverStatusEvent = authorizeResponse.getOperation();
                            if (driverStatusEvent != null) {
                                instance.addOperation(driverStatusEvent);
                                if (driverStatusEvent.getCurrentBook() == null || driverStatusEvent.getCurrentBook().isEmpty()) {
                                    instance.clearBook();
                                    instance.clearReceipt();
                                    final List<Class<?>> componentClasses = new ArrayList<>();
                                    componentClasses.add(MessagesActivity.class);
                                    eventBus.post(new ComponentClassList(componentClasses));
                                    eventBus.post(new BookUpdateEvent(6));
                                }
                            }
                            rvsSetting = authorizeResponse.getRvsSetting();
                            RvsSetting rvsCache = instance.getRVSSetting();
                            // Driver info is reloaded when settings are missing or changed, or
                            // when payment methods were never cached. Its reply goes to an empty
                            // listener.
                            if (rvsCache == null || rvsSetting.isChanged(rvsCache) || instance.getListPaymentMethod() == null) {
                                try {
                                    fetchDriverInfo(loginInfo, rvsSetting, (event1, response1) -> {

                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            eventBus.post(new ConnectionEvent("reconnect"));

                            if (instance.isNotEmpty()) {
                                fetchTripList();
                            }
                            break;
                        case 10:
                            // Code 10 ends the session: kickedOut is set, the server message
                            // posted, stored user data wiped and the socket disconnected.
                            this.kickedOut = true;
                            eventBus.post(new ConnectionEvent("serverMsg", authorizeResponse.getMsg()));
                            QUPService.clearAllUserInfo(this);
                            disconnect();
                            break;
                        case 14:
                            UserInfo info = authorizeResponse.getUserInfo();
                            // Testing dispatch and map info is stored, then a whole new socket is
                            // opened through reconnectOnNewSocket.
                            DeviceDatabase.getInstance(QUPService.this).addTestingInfo(info.getDispatch(), info.getMap());
                            this.reconnectOnNewSocket();
                            break;
                        default:
                            eventBus.post(new ConnectionEvent("reconnect", authorizeResponse.getReturnCode()));
                            break;
                    }
                } else {
                    this.authorized = false;
                    if (!lifecycleTracker.isAppIsInForeground()) {
                        notificationManager.pushNotificationConnection(getString(R.string.no_connection));
                    }
                    eventBus.post(new ConnectionEvent("disconnect"));
                }
            });
            // Mode 16 routes both this call and any retry from startTimeout to reAuthorize.
            request.setMode(16);
            callSocketAbstract(request);
        } else {
            eventBus.post(new ConnectionEvent("disconnect"));
        }
    }

    /**
     * Stores the status in settings and posts it on the bus. The unavailable handler passes 2 with
     * isIgnoreJob true.
     */
    private void updateDriverStatus(int status, boolean isIgnoreJob) {
        DriverStatusEvent event = new DriverStatusEvent();
        event.setStatus(status);
        event.setIsIgnoreJob(isIgnoreJob);
        AppSettings.getInstance(this).updateStatusDriver(event.getStatus());
        eventBus.post(event);
    }

    private void addDisposable(Disposable disposable) {
        this.disposables.add(disposable);
    }

    /**
     * Arms the time-out for request under its event name, replacing any timer already kept for
     * that name. The delay is the request's retry time when it has one, else timeout. A request
     * past its retry limit is dropped from the queue, its reply listener removed (except in mode
     * 1) and the listener told of the time-out. Otherwise setRetry marks a new attempt, and
     * callSocketAbstract sends the request again along its mode's path, which arms a new timer.
     */
    private synchronized void startTimeout(final SocketRequest request, long timeout) {
        final SocketResponseListener listener = request.getListener();
        final String key = request.getAction();
        cancelTimer(key);
        long timeRetry = request.hasRetry() ? request.getTimeRetry() : timeout;
        timeoutTasks.put(key, Observable.timer(timeRetry, TimeUnit.MILLISECONDS)
                .compose(MapApiClient.apply())
                .subscribe(tick -> {
                    if(request.isOverRetry()) {
                        this.pendingRequests.remove(request);
                        if(request.getMode() != 1) {
                            this.socket.off(key);
                        }
                        JSONObject object = new JSONObject();
                        request.timeout(object);
                        logSocketEvent(key, object);
                        SocketResponse response = SocketResponse.timeout(key, object);
                        if (listener != null) {
                            listener.onSocketAbstractResponse(key, response);
                        }
                    } else {
                        // Example: callSocket while offline queues a request with a 5 s timer.
                        // When the timer fires the request is not yet over its limit, so it comes
                        // back through callSocket, is queued again and gets a timer of
                        // getTimeRetry() ms, until it is sent, over its limit, or flushed after
                        // authorization.
                        request.setRetry();
                        callSocketAbstract(request);
                    }
                }, error -> {
                    SocketResponse response = SocketResponse.error(key, error);
                    if (listener != null) {
                        listener.onSocketAbstractResponse(key, response);
                    }
                }));
    }

    /**
     * A name disposes and removes that one timer. Null disposes and clears all timers, unless a
     * timer is stored under the null key itself. A name with no timer, or an empty map, does
     * nothing, and any exception is swallowed.
     */
    public void cancelTimer(String event) {
        if(!this.timeoutTasks.isEmpty()) {
            try {
                Disposable task = this.timeoutTasks.get(event);
                if(task!=null) {
                    task.dispose();
                    this.timeoutTasks.remove(event);
                } else {
                    if(event == null) {
                        // fromIterable with no scheduler runs synchronously, so every timer is
                        // disposed before clear() empties the map.
                        addDisposable(Observable.fromIterable(this.timeoutTasks.values())
                                .forEachWhile(timer -> {
                                    timer.dispose();
                                    return true;
                                }, Throwable::printStackTrace));
                        this.timeoutTasks.clear();
                    }
                }
            } catch(Throwable t) {

            }
        }
    }

    /**
     * Marks the driver off shift (status 2) in settings and on the bus. handleCancelJob does the
     * same when a reply says the driver is no longer on shift.
     */
    private void setOffShift() {
        AppSettings.getInstance(this).updateStatusDriver(2);
        eventBus.post(new DriverStatusEvent(2));
    }

    /**
     * Like callSocket, but it needs only a connected socket, not authorization, and it never
     * queues. Without a connection the listener gets an error at once. Reached through mode 13.
     */
    public void callSocketWithoutAuthenticate(SocketRequest request) {
        final SocketResponseListener listener = request.getListener();
        final String event = request.getAction();
        if (this.socket != null && this.socket.connected()) {
            this.socket.on(event, args -> {
                this.socket.off(event);
                cancelTimer(event);
                Object data = null;
                if (args != null && args.length > 0) {
                    data = args[0];
                }
                if (listener != null) {
                    final SocketResponse response = SocketResponse.success(data);
                    listener.onSocketAbstractResponse(event, response);
                }
                request.received(data);
            });
            startTimeout(request, 20000);
            Object mData = request.getObject();
            socket.emit(event, new Object[]{mData}, request);
            request.send();
        } else {
            if(listener != null) {
                final SocketResponse response = SocketResponse.error(event, "Socket not connected");
                listener.onSocketAbstractResponse(event, response);
            }
        }
    }


    /**
     * Single entry point for requests. The request's mode picks the path, and both queue replays
     * and timer retries come back through here, so a request keeps its mode-specific handling on
     * every attempt.
     */
    public synchronized void callSocketAbstract(SocketRequest mRequest) {

        switch (mRequest.getMode()) {
            case 1: // AGREEMENT
                acceptLicence(mRequest.getListener());
                break;
            case 2: // BUSY
                if (mRequest.getObject() instanceof Booking) {
                    callRemoveQueue((Booking) mRequest.getObject());
                }
                break;
            case 3: // CANCEL TIMER
                cancelTimer(null);
                break;
            case 4: // CONNECT
                connect(mRequest, true);
                break;
            case 5:
                // Mode 5 relies on locationProvider, which onCreate always sets.
                locationProvider.startLocationUpdates();
                break;
            case 6: // CONNECT HARDWARE
                Boolean isEnable = (Boolean)mRequest.getObject();
                connectHardware(isEnable, mRequest.getAction());
                break;
            case 7: // DISCONNECT
                this.loginPending = false;
                disconnect();
                break;
            case 8:
                disconnectHardware();
                break;
            case 9:
                // Mode 9 answers at once with success and a null body under location. Its listener
                // must be non-null.
                mRequest.getListener().onSocketAbstractResponse("location", SocketResponse.success(null));
                break;
            case 10: // LOGOUT
                logOut(mRequest.getListener());
                break;
            case 11: // REGISTER
                registration(mRequest);
                break;
            case 12: // REQUEST HARDWARE COMMAND
                requestHardware((String) mRequest.getObject(), mRequest.getAction());
                break;
            case 13:
                callSocketWithoutAuthenticate(mRequest);
                break;
            case 14:
                callSocketWithoutError(mRequest);
                break;
            case 15:
                if ("chat".equals(mRequest.getAction())) {
                    try {
                        JSONObject requestJson = (JSONObject) mRequest.getObject();
                        String packetId = requestJson.getString("id");
                        // A chat packet is recorded as waiting before it is sent, so even a quick
                        // ack finds its entry. saveWaitingAckForChat also schedules the 8 s check.
                        saveWaitingAckForChat(packetId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                callSocketWithoutOn(mRequest);
                break;
            case 16:
                reAuthorize(mRequest);
                break;
            default:
                callSocket(mRequest);
                break;
        }
    }

    private synchronized void flushPendingRequests() {
        if(!this.pendingRequests.isEmpty()) {
            // Only requests still pending (removed here) are sent again.
            addDisposable(Observable.fromIterable(new HashSet<>(this.pendingRequests))
                    .filter(this.pendingRequests::remove)
                    .forEach(request -> {
                        cancelTimer(request.getAction());
                        callSocketAbstract(request);
                    }));
        }
    }

    /**
     * Default request path; it needs a connected, authorized socket. Otherwise the request is
     * queued with a 5 s timer whose retries come back here, until it is sent, goes over its retry
     * limit, or flushPendingRequests sends it after authorization. socket must be non-null, since
     * connected() is called on it directly.
     */
    public void callSocket(SocketRequest request) {
        final SocketResponseListener listener = request.getListener();
        final String event = request.getAction();
        Object mData = request.getObject();
        if (socket.connected() && authorized) {
            socket.on(event, args -> {
                socket.off(event);
                cancelTimer(event);
                Object data = null;
                if(args!=null && args.length > 0) {
                    data = args[0];
                }
                if(listener != null) {
                    final SocketResponse response = SocketResponse.success(data);
                    listener.onSocketAbstractResponse(event, response);
                }
                request.received(data);
            });
            // getSOSPhoneNumber times out after 5 s; every other event after 20 s.
            startTimeout(request, "getSOSPhoneNumber".equals(event) ? 5000 : 20000);
            // For sos, the server's ack alone stops the timer. For other events only the reply
            // event does.
            socket.emit(event, new Object[]{mData}, args -> {
                if ("sos".equals(event)) {
                    cancelTimer(event);
                }
            });
            request.send();
        } else {
            this.pendingRequests.remove(request);
            this.pendingRequests.add(request);
            startTimeout(request, 5000);
        }
    }

    /**
     * Sends without arming any timer; location (f1), last location and disableMeter go this way.
     * While offline the request is queued with mode 14, so flushPendingRequests brings it back
     * here, and it waits without a time-out until then.
     */
    public void callSocketWithoutError(SocketRequest request) {
        if (this.socket != null && this.socket.connected() && authorized) {
            final SocketResponseListener listener = request.getListener();
            final String event = request.getAction();
            this.socket.on(event, args -> {
                this.socket.off(event);
                cancelTimer(event);
                Object data = null;
                if(args != null && args.length > 0) {
                    data = args[0];
                }
                if(listener != null) {
                    final SocketResponse response = SocketResponse.success(data);
                    listener.onSocketAbstractResponse(event, response);
                }
                request.received(data);
            });
            Object mData = request.getObject();
            this.socket.emit(event, new Object[]{mData}, request);
            if(!"f1".equals(event)) {
                request.send();
            }
        } else {
            request.setMode(14);
            this.pendingRequests.remove(request);
            this.pendingRequests.add(request);
        }
    }

    /**
     * Emits without listening for a reply event. Results arrive through dedicated server events
     * (completeResult, cancelResult) or not at all. Only complete, cancel and payForHardWare arm a
     * timer, so ack, chat, busy and rqJob go out untimed. While offline the request is queued as
     * mode 15 with a 5 s retry timer.
     */
    public void callSocketWithoutOn(SocketRequest request) {
        Object mData = request.getObject();
        String event = request.getAction();
        if (this.socket != null && this.socket.connected() && authorized) {
            switch (event) {
                case "complete":
                    try {
                        // Payment type 7 waits 10 minutes, type 2 two minutes, and any other type
                        // 20 s. A payload without paymentType throws, no timer is armed, and the
                        // emit below still happens.
                        int paymentType = ((JSONObject)mData).getInt("paymentType");
                        switch (paymentType) {
                            case 7:
                                startTimeout(request,  600000);// 10 mins
                                break;
                            case 2:
                                startTimeout(request,  120000);// 2 mins
                                break;
                            default:
                                startTimeout(request,  20000);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case "cancel":
                case "payForHardWare":
                    startTimeout(request,  20000);
                    break;
            }
            this.socket.emit(event, new Object[]{mData}, request);
            request.send();
        } else {
            request.setMode(15);
            this.pendingRequests.remove(request);
            this.pendingRequests.add(request);
            startTimeout(request, 5000);
        }
    }

    /**
     * Mode 1: accepting the agreement counts as authorized, so the queue is flushed, the agreement
     * event sent and driver info loaded. The listener hears only a failed agreement;
     * fetchDriverInfo gives it the success reply. It needs the userInfo and rvsSetting stored by a
     * code-1 authorization reply.
     */
    public void acceptLicence(SocketResponseListener listener) {
        this.authorized = true;
        this.flushPendingRequests();
        final Object object = new JSONObject();
        final SocketRequest request = new SocketRequest(object, "agreement", (event, response) -> {
            if(!response.isSuccess()) {
                listener.onSocketAbstractResponse(event, response);
            }
        });
        callSocket(request);
        try {
            this.fetchDriverInfo(this.userInfo, this.rvsSetting, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the session is usable: the last known position is sent, and the meter status is
     * sent if it differs from the last confirmed value.
     */
    private void syncAfterAuthorize() {
        sendLastLocation();
        syncHardwareStatus();
    }

    /**
     * Sends only [latitude, longitude], without booking ids. With no fix at all the callback gets
     * null, the call throws inside the try, and nothing is sent.
     */
    private void sendLastLocation() {
        getLastLocation(location -> {
            try {
                JSONArray f1Array = new JSONArray();
                f1Array.put(location.getLatitude());
                f1Array.put(location.getLongitude());
                callSocketWithoutError( new SocketRequest(f1Array, "f1", null));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Loads driver info through callSocket, so authorized must be true or the request waits. A
     * failure goes to the listener, which must then be non-null. On success the meter is
     * reconnected if the fleet uses one, and the server's user record is completed with locally
     * kept login details. When the reply holds an operation, everything is stored, the location
     * provider recreated, and the listener told AuthorizeResponse(1, appVersion). Location and
     * meter status are synced in either case.
     */
    private void fetchDriverInfo(UserInfo loginInfo, RvsSetting rvsSetting, SocketResponseListener listener) throws JSONException {
        JSONObject driverData = new JSONObject();
        driverData.put("userId", loginInfo.getUserId());
        driverData.put("fleetId", loginInfo.getFleetId());
        callSocket(new SocketRequest(driverData, "getDriverInfo", (event, response) -> {
            if (!response.isSuccess()) {
                listener.onSocketAbstractResponse(event, response);
            } else {
                socket.off(event);
                DriverInfoResponse infoResponse = DriverInfoResponse.get(response.getModel());
                FleetInfo fleetInfo = infoResponse.getFleetInfo();
                if (fleetInfo.isHardwareMeter()) {
                    boolean isHardwarePulsar = DeviceDatabase.getInstance(this).isHWPulsar();
                    if (isHardwarePulsar) {
                        String address = DeviceDatabase.getInstance(this).getHWAddress();
                        if (!TextUtils.isEmpty(address)) {
                            connectHardware(true, address);
                        }
                    } else {
                        boolean isConnected = BtMeterApplication.getAppInstance().isMeterConnected();
                        if (isConnected) {
                            BtMessageFactory.enableMeter();
                        }
                    }
                }
                UserInfo userInfo = infoResponse.getUserInfo();
                // Id, token, password, fleet, phone format and username come from the local login,
                // not from the server record.
                userInfo.setUserId(loginInfo.getUserId());
                userInfo.setDeviceToken(loginInfo.getDeviceToken());
                userInfo.setPassword(loginInfo.getPassword());
                userInfo.setFleetId(loginInfo.getFleetId());
                userInfo.setPhoneFormat(loginInfo.getPhoneFormat());
                userInfo.setUserName(loginInfo.getUserName());
                DriverStatusEvent operation = infoResponse.getOperation();
                if (operation != null) {
                    AppSettings instance = AppSettings.getInstance(this);
                    instance.addOperation(operation);
                    List<VehicleType> vehicleTypes = infoResponse.getVehicleTypes();
                    if(vehicleTypes!= null && !vehicleTypes.isEmpty()) {
                        instance.addVehicleType(vehicleTypes);
                    }
                    instance.addFleetInfo(fleetInfo);
                    instance.addDriverInfo(userInfo);
                    instance.addRVSSetting(rvsSetting);
                    if(locationProvider != null) {
                        // The old provider is stopped before it is replaced, so it stops
                        // delivering updates.
                        locationProvider.stop();
                    }
                    this.locationProvider = new LocationProvider(this, instance.isSwitchMap());
                    if(listener != null) {
                        final SocketResponse authResponse = SocketResponse.success(new AuthorizeResponse(1, appVersion));
                        listener.onSocketAbstractResponse(event, authResponse);
                    }
                }
                syncAfterAuthorize();
            }
        }));
    }

    /**
     * Builds a tracking log for a finished trip and writes it through QupLog at info and debug
     * level; nothing is sent to the server. The points come from trackingLocations collected since
     * onPickUp, which are then removed, or from route when none were collected.
     */
    public void onDropOff(String startLocation, String endLocation, List<LatLng> route, String distance,String bookId) {
        try {
            Booking booking = AppSettings.getInstance(this).getBooking(bookId);
            StringBuilder gpsStringBuilder = new StringBuilder();
            getLastLocation(location -> {
                String wsTracking = "GPS Tracking" + " : "+ new Date().toGMTString()
                        + " , " + "CurrentLocation" + ": ";

                // The header ends after CurrentLocation when getLastLocation delivers no fix.
                if (location != null) {
                    wsTracking += location.getLatitude() + "," + location.getLongitude();
                }
                if (this.trackingLocations != null && !this.trackingLocations.isEmpty()
                        && this.trackingLocations.get(bookId) != null) {
                    for (Location tracked : this.trackingLocations.get(bookId)) {
                        gpsStringBuilder.append(tracked.getLatitude())
                                .append(",")
                                .append(tracked.getLongitude())
                                .append(" | Age").append(" :").append(tracked.getTime())
                                .append(" | Accuracy").append(":").append(tracked.getAccuracy())
                                .append(" \n");
                    }
                    this.trackingLocations.remove(bookId);
                } else {
                    if (route != null && route.size() > 0) {
                        for (LatLng point : route) {
                            gpsStringBuilder.append(point.toString());
                            gpsStringBuilder.append("\n");
                        }
                    }
                }
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("userId", AppSettings.getInstance(this).getUserInfo().getUserId());
                    jsonParam.put("bookId", booking.getBookId());
                    jsonParam.put("distance", distance);
                    jsonParam.put("reversion", 37081);
                    jsonParam.put("fromAddress", booking.getPickup().getAddress());
                    jsonParam.put("startLocation", startLocation);
                    jsonParam.put("endLocation", endLocation);
                    jsonParam.put("ws", wsTracking);
                    jsonParam.put("gps", gpsStringBuilder);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                QupLog.i(logTag, "TrackingLog", jsonParam);
                QupLog.d(logTag, "TrackingLog", jsonParam);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixes per booking id, collected from pickup (onPickUp) to drop-off (onDropOff, which removes
     * the entry). handleLocationUpdate appends to the list while the booking has status 3.
     */
    private final HashMap<String, ArrayList<Location>> trackingLocations = new HashMap<>();

    /**
     * Offer logic for a job from the server. A booking with no pickup time is on-demand and goes
     * to pendingBookQueue; one with a pickup time is a reservation and goes to offerTimes with its
     * offer time. When another screen is in front, stale offers are cleared and the new job shown.
     * While RequestActivity is in front, the new job waits, is refused with busy, or is not
     * offered.
     */
    private void handleRequestJob(Object args, boolean isAssigned) {
        JSONObject rq = (JSONObject) args;
        Booking newBooking = Booking.get(rq);
        if (newBooking != null) {
            notifyJobRequest(newBooking.getBookId());
            newBooking.setAssignedJob(isAssigned);
            if (isAssigned) {
                NotificationHelper.addRemind(this, newBooking);
                newBooking.setUpdateStatus(2);
                BookingChangedEvent bookingEvent = new BookingChangedEvent(newBooking);
                eventBus.post(bookingEvent);
            }
            Context context = lifecycleTracker.getContext();
            if (TextUtils.isEmpty(newBooking.getPickUpTime())) {
                // On-demand job: it is shown at once when nothing is offered. Otherwise it
                // replaces the queue if RequestActivity is not in front, or joins the queue if it
                // is.
                if (offerTimes.isEmpty()) {
                    if (pendingBookQueue.isEmpty()) {
                        offerBook(newBooking, true);
                    } else {
                        if (!(context instanceof RequestActivity)) {
                            pendingBookQueue.clear();
                            offerBook(newBooking, true);
                        } else {
                            pendingBookQueue.add(newBooking);
                        }
                    }
                } else {
                    if (!(context instanceof RequestActivity)) {
                        offerTimes.clear();
                        offerBook(newBooking, true);
                    } else {
                        long currentTime = System.currentTimeMillis();
                        addDisposable(Observable.fromIterable(offerTimes.entrySet())
                                .filter(pair -> pair.getValue() != 0)
                                .forEachWhile(pair -> {
                                    Booking booking = pair.getKey();
                                    // pastInterval is the time left on a shown reservation. An
                                    // interval of 30 000 offered 12 000 ms ago leaves 18 000. A
                                    // new job with interval 30 000 keeps 30 000 - 18 000 = 12 000
                                    // and is queued with that interval; one with 25 000 would keep
                                    // 7 000 and be refused with busy. A non-numeric interval ends
                                    // in the error handler.
                                    long pastInterval = Long.parseLong(booking.getOfferInterval()) - (currentTime - pair.getValue());
                                    long remainInterval = Long.parseLong(newBooking.getOfferInterval()) - pastInterval;
                                    if (remainInterval <= 10 * 1000) {
                                        callSocketWithoutOn(new SocketRequest(newBooking.getBookId(), "busy", null));
                                    } else {
                                        newBooking.setOfferInterval(String.valueOf(remainInterval));
                                        pendingBookQueue.add(newBooking);
                                    }
                                    return true;
                                }, error -> SocketResponse.error("rqJob", error)));
                    }
                }
            } else {
                AppSettings instance = AppSettings.getInstance(this);
                // A reservation already stored is ignored, without acknowledgement.
                if (instance.hasBook(newBooking.getBookId())) {
                    return;
                }
                try {
                    // A new reservation is acknowledged by emitting rqJob with its bookId.
                    callSocketWithoutOn(new SocketRequest(new JSONObject().put("bookId", newBooking.getBookId()), "rqJob", null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (offerTimes.isEmpty() && pendingBookQueue.isEmpty()) {
                    offerBook(newBooking, false);
                } else {
                    // While RequestActivity is in front and something is already offered, the
                    // reservation is neither offered nor stored.
                    if (!(context instanceof RequestActivity)) {
                        offerTimes.clear();
                        pendingBookQueue.clear();
                        offerBook(newBooking, false);
                    }
                }
            }
        }
    }

    /**
     * Removes a finished offer: a reservation from offerTimes, an on-demand job from
     * pendingBookQueue. If it was not there, both collections are cleared. Then the next offer is
     * shown, queued on-demand jobs first. A reservation is taken out and re-offered, which gives
     * it a fresh offer time.
     */
    public void callRemoveQueue(Booking booking) {
        boolean isFailed = !TextUtils.isEmpty(booking.getPickUpTime()) ?
                this.offerTimes.remove(booking) == null
                : !this.pendingBookQueue.remove(booking);
        if (isFailed) {
            this.offerTimes.clear();
            this.pendingBookQueue.clear();
        }
        if (!pendingBookQueue.isEmpty()) {
            Iterator<Booking> iterator = pendingBookQueue.iterator();
            if (iterator.hasNext()) {
                offerBook(iterator.next(), true);
            }
        } else if (!offerTimes.isEmpty()) {
            Iterator<Map.Entry<Booking, Long>> iterator = offerTimes.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Booking, Long> entry = iterator.next();
                offerTimes.remove(entry.getKey());
                offerBook(entry.getKey(), false);
            }
        }
    }

    /**
     * Records the offer (on-demand in pendingBookQueue, reservation in offerTimes with the current
     * time), stores the booking and opens RequestActivity with its bookId under rq.
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
     */
    private void offerBook(Booking newBooking, boolean showNavigate) {
        if (showNavigate) {
            pendingBookQueue.add(newBooking);
        } else {
            offerTimes.put(newBooking, System.currentTimeMillis());
        }
        newBooking.setShowNavigate(showNavigate);
        AppSettings.getInstance(this).addBook(newBooking);
        List<Class<?>> componentClasses = new ArrayList<>();
        componentClasses.add(MessagesActivity.class);
        eventBus.post(new ComponentClassList(componentClasses));
        Intent intent = new Intent(this, RequestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("rq", newBooking.getBookId());
        startActivity(intent);
    }
    
    private void handleCancelJob(Object data) {
        // Stops the 20 s timer that callSocketWithoutOn armed for cancel.
        cancelTimer("cancel");

        NoShowResponse response = NoShowResponse.get(data);
        // A reply saying the driver is no longer on shift also sets status 2.
        if (!response.isOnShift()) {
            AppSettings.getInstance(QUPService.this).updateStatusDriver(2);
            eventBus.post(new DriverStatusEvent(2));
        }
        // Code 1 updates the booking's status and cancel fields, code 2 deletes the booking and
        // its reminder, and any other code changes nothing. CancelEvent carries the code in every
        // case.
        switch (response.getReturnCode()) {
            case 1:
                AppSettings.getInstance(QUPService.this).updateStatusAndCancel(response.getBookId(),
                        0, 1);
                break;
            case 2:
                String bookId = response.getBookId();
                AppSettings.getInstance(QUPService.this).deleteBook(bookId);
                NotificationHelper.deleteRemind(this, bookId);
                break;
            default:
                break;
        }
        eventBus.post(new CancelEvent(response.getReturnCode()));
    }

    private void handleRating(Object args) {
        JSONObject object = (JSONObject) args;
        try {
            // Both fields are optional; whichever is present is stored.
            if (object.has("like")) {
                boolean like = object.getBoolean("like");
                AppSettings.getInstance(QUPService.this).updateLike(like);
            }
            if (object.has("stars")) {
                int star = object.getInt("stars");
                AppSettings.getInstance(QUPService.this).updateStar(star);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the trip's tracking list with the current fix and stores it as the pickup location.
     * With no fix nothing is recorded, and handleLocationUpdate starts the list at the next
     * accepted fix while the booking has status 3.
     */
    public void onPickUp(String bookId) {
        try {
            getLastLocation(location -> {
                if (location != null) {
                    this.lastLocation = location;
                    ArrayList<Location> list = new ArrayList<>();
                    list.add(location);
                    trackingLocations.put(bookId, list);
                    AppSettings.getInstance(this).updatePickUpLocation(lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                    AppSettings.getInstance(this).addTrackingLocation(location.getLatitude(),
                            location.getLongitude(), bookId);
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void handleEditBooking(Object args) {
        JSONObject messageObj = (JSONObject) args;
        try {
            String id = messageObj.getString("id");
            // The edit is acknowledged first, even when the booking is unknown locally.
            sendAck(id);
            JSONObject infoEdit = messageObj.getJSONObject("info");
            String bookId = infoEdit.getString("bookId");
            AppSettings instance = AppSettings.getInstance(QUPService.this);
            Booking booking = instance.getBooking(bookId);
            if (booking != null) {
                JSONObject dt = infoEdit.getJSONObject("dt");
                // Only fields present under dt.request are overwritten; absent ones keep their
                // stored values. Flight fields are read from moreInfo.flightInfo in the same way.
                if (dt.has("request")) {
                    JSONObject request = dt.getJSONObject("request");
                    if (request.has("destination"))
                        booking.setDestination(Address.get(request.get("destination")));
                    if (request.has("pickup"))
                        booking.setPickup(Address.get(request.get("pickup")));
                    if (request.has("extraDestination")) {
                        List<Address> exDests = Address.getList(request.get("extraDestination"));
                        booking.setExtraDestination(exDests);
                    }
                    if (request.has("pickUpTime"))
                        booking.setPickUpTime(request.getString("pickUpTime"));
                    if (request.has("vehicleTypeRequest"))
                        booking.setVehicleType(request.getString("vehicleTypeRequest"));
                    if (request.has("note")) booking.setNote(request.getString("note"));
                    if (request.has("services")) {
                        // services arrives as a string and is parsed by AddlService.get.
                        List<AddlService> addlServices = AddlService.get(request.getString("services"));
                        booking.setServices(addlServices);
                    }
                    if(request.has("moreInfo")) {
                        JSONObject moreInfo = request.getJSONObject("moreInfo");
                        if(moreInfo.has("flightInfo")) {
                            JSONObject flightInfo = moreInfo.getJSONObject("flightInfo");
                            if (flightInfo.has("flightNumber"))
                                booking.setFlightNumber(flightInfo.getString("flightNumber"));
                            if(flightInfo.has("airline"))
                                booking.setAirline(flightInfo.getString("airline"));
                            if(flightInfo.has("type"))
                                booking.setType(flightInfo.getInt("type"));
                            if(flightInfo.has("ident"))
                                booking.setIdent(flightInfo.getString("ident"));
                            if(flightInfo.has("departuretime"))
                                booking.setDepartureTime(flightInfo.getLong("departuretime"));
                            if(flightInfo.has("arrivaltime"))
                                booking.setArrivalTime(flightInfo.getLong("arrivaltime"));
                        }
                    }
                }
                String content = getString(R.string.edit_booking_by_cc, bookId);
                // After the merge the booking is saved, BookUpdateEvent 4 posted and a
                // notification shown.
                instance.updateBook(booking);
                eventBus.post(new BookUpdateEvent(booking, 4));
                notificationManager.pushNotificationBook(content, booking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleEditNote(Object args) {
        JSONObject rq = (JSONObject) args;
        try {
            // bookId and note are both required. For an unknown booking nothing changes and no
            // event is posted.
            String bookId = rq.getString("bookId");
            Booking booking = AppSettings.getInstance(QUPService.this).getBooking(bookId);
            if (booking != null) {
                booking.setNote(rq.getString("note"));
                AppSettings.getInstance(QUPService.this).updateNote(bookId, rq.getString("note"));
                final BookingChangedEvent bookingEvent = new BookingChangedEvent(booking);
                bookingEvent.setIsContinue(4);
                eventBus.post(bookingEvent);
            }
            // ignore case there is no trip to update
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the accepted notification and withdraws the matching reservation offer.
     */
    private void handleAccepted(JSONObject object) throws JSONException {
        NotificationHelper.onAccepted(object, this, notificationManager);
        removeOfferedBook(object);
    }

    private void removeOfferedBook(JSONObject object) throws JSONException {
        if (!offerTimes.isEmpty()) {
            // Iterates over a copy, so entries can be removed from offerTimes during the loop
            // without ConcurrentModificationException. bookId must be in the payload, and
            // on-demand offers in pendingBookQueue are not touched.
            Map<Booking, Long> map = new HashMap<>(offerTimes);
            for (Map.Entry<Booking, Long> entry : map.entrySet()) {
                String bookId = object.getString("bookId");
                Booking booking = entry.getKey();
                if (booking.getBookId().equals(bookId)) {
                    offerTimes.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Ack ids are dash-separated: an id such as chat-A-B gives type chat, and for chat the segment
     * A goes into ChatMessageEvent. Only the first ack for a packet still waiting marks it
     * delivered. Duplicates, and acks after the 8 s time-out, are ignored.
     */
    private void handleAck(Object args) {
        JSONObject info = (JSONObject) args;
        try {
            String ackMessage = info.getString("id");
            String[] ids = ackMessage.split("-");
            String packetId = ids[0];
            switch (packetId) {
                case "chat":
                    if (this.checkExistedPacketForChat(ackMessage) ==1 ) {
                        AppSettings.getInstance(QUPService.this).updateMessageStatus(ackMessage, 1);
                        ChatMessageEvent event = new ChatMessageEvent(ids[1], ackMessage, true, null, null, 1);
                        eventBus.post(event);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getLastLocation(LocationProvider.LocationCallback callback) {
        // With no provider the callback is never invoked.
        if(locationProvider != null) {
            // Without a fix from the provider (no Play services), the last fix received is used.
            locationProvider.getLastLocation(location -> callback.onLocationChanged(location != null ? location : lastLocation));
        }
    }

    /**
     * Unknown bookings are ignored. destination receives the bookId before it is stored. Type 3
     * uses the dispatcher message, types 1 and 2 the customer message, and type 2 updates the
     * extra destination instead of the main one.
     */
    private void handleDestinationChange(String bookId, Address destination, int type) {
        AppSettings instance = AppSettings.getInstance(QUPService.this);
        Booking booking = instance.getBooking(bookId);
        if (booking != null) {
            destination.setBookId(bookId);
            String content;

            switch (type) {
                case 3:
                    content = getString(R.string.destination_changed_by_dispatcher);
                    instance.updateDestination(bookId, destination);
                    break;
                case 2:
                    instance.updateExDestination(bookId, destination);
                    content = getString(R.string.destination_changed_by_customer);
                    break;
                default:
                    content = getString(R.string.destination_changed_by_customer);
                    instance.updateDestination(bookId, destination);
                    break;
            }
            eventBus.post(new BookUpdateEvent(destination, 2));
            notificationManager.pushNotificationBook(content, booking);
        }
    }

    /**
     * Stores and posts an incoming message for a known booking, then acknowledges it with an ack
     * event built from the booking's passenger details. Messages for unknown bookings are dropped
     * without an ack.
     */
    private void handleChat(Object args) {
        JSONObject msg = (JSONObject) args;
        try {
            String bookId = msg.getString("bookId");
            Booking booking = AppSettings.getInstance(QUPService.this).getBooking(bookId);
            if (booking != null) {
                String msgNotify = msg.getString("body");
                String ack = msg.getString("id");
                String receivedAt = DateFormatUtils.formatDate(DateFormatUtils.formatDatePickUpTime(new Date()), this);
                final ChatMessageEvent chatMessage = new ChatMessageEvent(bookId, ack, false, msgNotify, receivedAt, 1);
                AppSettings.getInstance(QUPService.this).addMessageReceiver(chatMessage,bookId);
                eventBus.post(chatMessage);
                // MessagesActivity is opened directly only when isAppIsInForeground and
                // AppUtils.isDeviceLocked both return true and it is not already showing. If it
                // shows another booking, or in every other case, a notification is pushed; if it
                // shows this booking, nothing is pushed.
                if (lifecycleTracker.isAppIsInForeground() && AppUtils.isDeviceLocked(this)) {
                    Context context = lifecycleTracker.getContext();
                    if (!(context instanceof MessagesActivity)) {
                        Intent intent = new Intent(this, MessagesActivity.class);
                        intent.putExtra("bookId", bookId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        String currentBookId =  ((MessagesActivity)context).getBook().getBookId();
                        if (!bookId.equals(currentBookId)) {
                            notificationManager.pushNotificationMessage(msgNotify, bookId);
                        }
                    }
                } else {
                    notificationManager.pushNotificationMessage(msgNotify, bookId);
                }
                JSONObject jsonMessage = ReceiptRequests.getJSONSendMessage(booking.getPsgUserId(), booking.getPsgFleetId(),
                        booking.getBookId(), booking.getPsgPhone(), null, ack, booking.getBookFrom());
                callSocketWithoutOn(new SocketRequest(jsonMessage, "ack", null));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleKickOutQueue(Object args) {
        // The driver leaves the queue locally, and ConfigChangedEvent tells screens to refresh.
        // The payload is not read.
        AppSettings.getInstance(this).setJoinQueue(false);
        eventBus.post(new ConfigChangedEvent());
    }

    private void handleVehicleTypes(String args) {
        Gson gson = new Gson();
        // The TypeToken keeps the List element type, so Gson builds VehicleType objects rather
        // than maps.
        List<VehicleType> vehicleTypes = gson.fromJson(args, new TypeToken<List<VehicleType>>(){}.getType());
        AppSettings.getInstance(this).addVehicleType(vehicleTypes);
        eventBus.post(new ConfigChangedEvent());
    }

    /**
     * Acks go through callSocketWithoutOn. They get no timer when sent, and while offline they
     * wait in the queue as mode 15 with a 5 s retry timer.
     */
    private void sendAck(String id) {
        callSocketWithoutOn(new SocketRequest(id, "ack", null));
    }

    private void handleLocationUpdate(Location location) {
        // Only fixes better than the last are processed. The f1 payload starts with latitude and
        // longitude, and the id of each booking in status 2 or 3 is appended. For example, status
        // 2 for A and status 3 for B send [lat, lng, A, B] in getBook order. Status 3 also feeds
        // the full tracking list, and status 2 the on-the-way track.
        if (LocationUtils.isBetterLocation(location, this.lastLocation)) {
            JSONArray geo = new JSONArray();
            try {
                geo.put(location.getLatitude());
                geo.put(location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<Booking> books = AppSettings.getInstance(QUPService.this).getBook();
            for(Booking indexBook: books) {
                if (indexBook != null && indexBook.getStatus() == 3) {
                    ArrayList<Location> list = this.trackingLocations.get(indexBook.getBookId());
                    if (list == null) {
                        list = new ArrayList<>();
                        this.trackingLocations.put(indexBook.getBookId(), list);
                    }
                    list.add(location);
                    AppSettings.getInstance(this).addTrackingLocation(location.getLatitude(),
                            location.getLongitude(), indexBook.getBookId());
                }
                if (indexBook != null && indexBook.getStatus() == 2) {
                    AppSettings.getInstance(this).addTrackingLocationOTW(location.getLatitude(),
                            location.getLongitude(), indexBook.getBookId());
                }
                if (indexBook != null && (indexBook.getStatus() == 3 || indexBook.getStatus() == 2)) {
                    geo.put(indexBook.getBookId());
                }
            }

            callSocketWithoutError(new SocketRequest(geo, "f1", null));
            // Stored after sending, so the next fix is compared with this one.
            this.lastLocation = location;

            eventBus.post(location);

            // LocationDatabase is written only when the boundary result changes, or on the first
            // accepted fix. The last known location is saved every time.
            boolean isInChina = ChinaBoundary.contains(this, new com.google.android.gms.maps.model.LatLng(location.getLatitude(),
                    location.getLongitude()));
            if (this.lastInChina == null || this.lastInChina != isInChina) {
                this.lastInChina = isInChina;
                LocationDatabase.getInstance(this).setIsInChina(isInChina);
            }
            LocationDatabase.getInstance(this).addLastKnowLocation(location);
        }
    }

    public void disconnect() {
        if(this.socket == null) {
            return;
        }
        // Only disconnects; the handlers stay registered on this socket.
        this.socket.disconnect();
    }

    /**
     * Chat ack states: 0 waiting, 1 acked, -1 timed out, read and changed under the service's lock
     * (acks come on the socket thread, time-outs on a Timer thread). The delay works out to 8000 ms
     * minus the few ms since start, floored at 0. Each call creates its own Timer thread.
     */
    public synchronized void saveWaitingAckForChat(String packetId) {
        this.chatAckStatus.put(packetId, 0);

        long start = System.currentTimeMillis();
        long delay = 8000;
        delay = delay - (System.currentTimeMillis() - start);
        if (delay < 0) {
            delay = 0;
        }
        Timer timer = new Timer();
        timer.schedule(new ChatAckTask(packetId), delay);
    }

    /**
     * Runs on the Timer thread of saveWaitingAckForChat after 8 s. checkPacketTimeoutForChat
     * changes a packet that is still waiting to -1 under the service lock, so a racing ack either
     * wins first or is ignored. A timed-out packet is stored with status 0 and posted with status
     * 0.
     */
    class ChatAckTask extends TimerTask {
        String packetId;

        ChatAckTask(String packetId) {
            this.packetId = packetId;
        }

        @Override
        public void run() {
            if (QUPService.this.checkPacketTimeoutForChat(packetId)) {
                AppSettings.getInstance(QUPService.this).updateMessageStatus(packetId, 0);
                ChatMessageEvent event = new ChatMessageEvent(packetId.split("-")[1], packetId,
                        true, null, null, 0);
                eventBus.post(event);
            }
        }
    }

    /**
     * Returns 1 only for the first ack of a packet still waiting, and marks that packet delivered.
     * Unknown, delivered or timed-out packets return 0.
     */
    public synchronized int checkExistedPacketForChat(String packetId) {
        try {
            for (Map.Entry<String, Integer> entry : this.chatAckStatus.entrySet()) {
                if (entry.getKey().equals(packetId)) {
                    if (entry.getValue() == 0) {
                        entry.setValue(1);
                        return 1;
                    }
                    // check for duplicated ack packet
                    break;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * Returns true only when the packet was still waiting, and marks it timed out. After an ack it
     * returns false and nothing is posted.
     */
    public synchronized boolean checkPacketTimeoutForChat(String packetId) {
        try {
            for (Map.Entry<String, Integer> entry : this.chatAckStatus.entrySet()) {
                if (entry.getKey().equals(packetId)) {
                    if (entry.getValue() == 0) {
                        entry.setValue(-1);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * With a hardware meter enabled and connected, the meter is switched off before the kick-out.
     * When the HardwareConnection is in state 3, |CD is sent at 0.5, 2.5 and 4.5 s; at 6.5 s, with
     * no acknowledgement, sendDisableMeter(false) runs. An earlier |AK in handleHardwareMessage
     * ends the loop with true. Without a connected meter the kick-out happens at once.
     */
    private void disableMeterThenInactive() {
        if (AppSettings.getInstance(this).getHardwareMeter()
                && (getHardwareConnectionState() == 3
                || BtMeterApplication.getAppInstance().isMeterConnected())) {
            if (getHardwareConnectionState() == 3) {
                hardwareRetryCount = 1;
                hardwareTimer = new Timer();
                hardwareTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public synchronized void run() {
                        try {
                            if (hardwareRetryCount == 4) {
                                hardwareRetryCount = 0;
                                sendDisableMeter(false);
                                this.cancel();
                            } else {
                                requestHardware("|CD", null);
                                hardwareRetryCount++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500, 2000);
            } else {
                try {
                    BtMessageFactory.disableMeter();
                    sendDisableMeter(true);
                } catch (Exception e) {
                    sendDisableMeter(false);
                }
            }
        } else {
            handleKickOut("inActive");
        }
    }

    /**
     * Reports whether the meter was switched off through callSocketWithoutError, then kicks out
     * with inActive whatever the result.
     */
    private void sendDisableMeter(boolean value) {
        try {
            JSONObject infoEdit = new JSONObject();
            infoEdit.put("status", value);
            callSocketWithoutError( new SocketRequest(infoEdit, "disableMeter", null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        handleKickOut("inActive");
    }

    /**
     * Sends |CE three times, at 0.5, 1.5 and 2.5 s, and cancels the task on the next tick at 3.5
     * s. Overlapping calls share meterPollCount.
     */
    private void pollMeterState() {
        this.meterPollCount = 0;
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                if(meterPollCount==3) {
                    this.cancel();
                } else {
                    requestHardware("|CE", null);
                    meterPollCount++;
                }
            }
        }, 500, 1000);
    }

    /**
     * message must have at least three characters, since substring(0, 3) takes the command prefix.
     * Nothing is sent when no HardwareConnection exists.
     */
    public void requestHardware(String message, String action) {
        if(this.hardwareConnection !=null) {
            lastHardwareCommand = message.substring(0, 3);
            this.hardwareConnection.sendAsciiMessage(message);
        }
    }

    public int getHardwareConnectionState() {
        // Returns 0 without a connection. Elsewhere in this service, state 3 is treated as
        // connected.
        if(this.hardwareConnection !=null) {
            return this.hardwareConnection.getState();
        }
        return 0;
    }

    public String getHardwareName() {
        if(this.hardwareConnection != null) {
            return this.hardwareConnection.getName();
        }
        return null;
    }

    /**
     * HardwareConnection path: an already connected device (state 3) is only polled; otherwise a
     * new connection reports through hardwareHandler. Bluetooth meter path: the address is stored,
     * the meter service started and a connect broadcast sent with the device, and
     * hardwareConnecting stays true until state 2 arrives. A null address does nothing.
     */
    public void connectHardware(boolean isPulsar, String address) {
        if (isPulsar) {
            if (this.hardwareConnection != null && this.hardwareConnection.getState() == 3) {
                pollMeterState();
                return;
            }
            HardwareCallback callback = new HardwareCallback(hardwareHandler);
            hardwareConnection = new HardwareConnection(callback, address);
            this.hardwareConnection.connect();
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (address != null ) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                hardwareConnecting = true;
                BtMeterApplication.getAppInstance().setStoredMeterAddress(address);
                BtMeterApplication.getAppInstance().setStoredDeviceName(device.getName());
                BtMeterApplication.getAppInstance().startMeterService();
                // Receivers are registered here only when DeviceDatabase holds no HW address yet.
                if (TextUtils.isEmpty(DeviceDatabase.getInstance(this).getHWAddress())) {
                    BtMessageFactory.init(QUPService.this);
                    registerLocalReceiver(meterStatusReceiver,
                            new IntentFilter("centrodyne.receivedMeterStatus"));
                    registerLocalReceiver(meterConnectionReceiver,
                            new IntentFilter("centrodyne.connectionChanged"));
                    registerLocalReceiver(meterStateReceiver,
                            new IntentFilter("centrodyne.receivedMeterState"));
                }
                Intent intent = new Intent("centrodyne.connect");
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(intent);
            }
        }
    }

    public void disconnectHardware() {
        if(this.hardwareConnection != null) {
            this.hardwareConnection.disconnect();
        }
    }

    /**
     * Runs on the main thread through hardwareHandler. Codes 11, 12 and 13 match the
     * HardwareStateEvent codes the Bluetooth meter path posts, so screens handle both meters
     * alike. Returning true marks every message as handled.
     */
    private boolean handleHardwareMessage(Message msg) {
        switch (msg.what) {
            case 10:
                break;
            case 11:
                hardwareConnection.setName((String) msg.obj);
                eventBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                break;
            case 12:
                AppState.currentHWStatus = true;
                // The address is stored with the second argument true, unlike the Bluetooth meter
                // path, which passes false.
                DeviceDatabase.getInstance(this).addHWAddress(hardwareConnection.getAddress(), true);
                hardwareConnection.setName((String) msg.obj);
                eventBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                pollMeterState();
                syncHardwareStatus();
                break;
            case 13:
                eventBus.post(new HardwareStateEvent(msg.what));
                break;
            case 14:
                AppState.currentHWStatus = false;
                eventBus.post(new MeterConnectionEvent(true));
                syncHardwareStatus();
                break;
            case 21:
                String status = (String) msg.obj;
                if (status.equals("|AK")) {
                    // An acknowledgement while disableMeterThenInactive is retrying ends that loop
                    // with success.
                    if (hardwareRetryCount > 0) {
                        hardwareRetryCount = 0;
                        sendDisableMeter(true);
                        hardwareTimer.cancel();
                    }
                }
                eventBus.post(new HardwareCommandEvent(status, lastHardwareCommand));
                break;
            case 22:
                String msgBuffer = new String((byte[]) msg.obj);
                // Code 22 carries raw bytes; the first three characters are paired with the fixed
                // status |WR.
                eventBus.post(new HardwareCommandEvent("|WR", msgBuffer.substring(0, 3)));
                break;
            case 23:
                eventBus.post(msg.obj);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Forwards the meter library's status broadcast to the onMeterStatusReceived hook.
     */
    private BroadcastReceiver meterStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            onMeterStatusReceived(intent);
        }
    };

    @Override
    public void onAppEnteredForeground(Intent intent) {
    }

    @Override
    public void onAppEnteredBackground() {
    }

    /**
     * Forwards meter state broadcasts (fare, extras, active state) to onMeterStateChanged.
     */
    private BroadcastReceiver meterStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            onMeterStateChanged(intent);
        }
    };

    /**
     * Forwards connection state broadcasts to onMeterConnectionChanged.
     */
    private BroadcastReceiver meterConnectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            onMeterConnectionChanged(intent);
        }
    };


    @Override
    public void onRideChanged(RideChangedEvent event) {
        // Forwards ride changes from ConnectionManager to the bus unchanged.
        eventBus.post(event);
    }

    @Override
    public void onCarChanged(MeterData meterData, String currentHwStatus) {
        // txghw_not_c marks the meter disconnected. Any other value counts as connected and
        // forwards the meter data. currentHwStatus must be non-null.
        if (currentHwStatus.equals("txghw_not_c")) {
            AppState.currentHWStatus = false;
            eventBus.post(new ConnectionEvent("txghw_not_c"));
        } else {
            AppState.currentHWStatus = true;
            eventBus.post(meterData);
        }
        syncHardwareStatus();
    }

    /**
     * Sends the current status only when it differs from the last one the server confirmed. The
     * cache updates only on a code-1 reply, using the status the server returns, so calls made
     * before that reply each send again. The request uses callSocket and waits in the queue while
     * not authorized.
     */
    private void syncHardwareStatus() {
        if (lastSentHwStatus == null ||
                lastSentHwStatus != AppState.currentHWStatus) {
            try {
                JSONObject object = new JSONObject();
                object.put("status", AppState.currentHWStatus);
                callSocket(new SocketRequest(object, "hwMeterStatus", (event, response) -> {
                    if (response.isSuccess()) {
                        JSONObject messageObj = (JSONObject) response.getModel();
                        try {
                            int code = messageObj.getInt("code");
                            if (code == 1) {
                                lastSentHwStatus = messageObj.getBoolean("status");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a hardware meter enabled, the meter service is started when a stored address exists,
     * the message factory initialized, and the three meter receivers registered.
     */
    public void startDeviceConnections(){
        if ("sampledriver".equalsIgnoreCase("partnertwo") || "sampledriver".equalsIgnoreCase("partnertwomobile")) {
            initConnection();
        }
        boolean hardwareMeter = AppSettings.getInstance(QUPService.this).getHardwareMeter();
        if (hardwareMeter) {
            if (BtMeterApplication.getAppInstance().getStoredMeterAddress() != null &&
                    BtMeterApplication.getAppInstance().getStoredMeterAddress().length() > 0) {
                BtMeterApplication.getAppInstance().startMeterService();
            }
            BtMessageFactory.init(QUPService.this);
            // Unregistered first, so a repeated start command registers each receiver once.
            unregisterLocalReceiver(meterStatusReceiver);
            unregisterLocalReceiver(meterConnectionReceiver);
            unregisterLocalReceiver(meterStateReceiver);
            registerLocalReceiver(meterStatusReceiver,
                    new IntentFilter("centrodyne.receivedMeterStatus"));
            registerLocalReceiver(meterConnectionReceiver,
                    new IntentFilter("centrodyne.connectionChanged"));
            registerLocalReceiver(meterStateReceiver,
                    new IntentFilter("centrodyne.receivedMeterState"));
        }
    }


    /**
     * Stops the buzz interval and drops the handle, so startPing always begins from a single
     * timer.
     */
    private void cancelPing() {
        if (this.pingSubscription != null && !this.pingSubscription.isDisposed()) {
            try {
                this.pingSubscription.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            pingSubscription = null;
        }
    }

    /**
     * Every 12 s, while connected and authorized, checks the last buzz answer. For example, a last
     * answer at 0 lets ticks at 12, 24 and 36 s send buzzes; at 48 s, 48 000 > 45 000, so
     * authorization is dropped and the socket rebuilt. Ticks while offline or unauthorized do
     * nothing.
     */
    private void startPing() {
        this.cancelPing();
        final long tryTimeout = 12 * 1000;
        this.pingSubscription = Observable.interval(tryTimeout, TimeUnit.MILLISECONDS).subscribe(tick -> {
            if(this.socket != null && this.socket.connected() && authorized) {
                long currentTime = System.currentTimeMillis();
                if(lastPingTime != 0 && currentTime - lastPingTime > pingTimeout) {
                    authorized = false;
                    reconnectOnNewSocket();
                } else {
                    sendBuzz();
                }
            }
        }, error -> {});
    }

    /**
     * Opens a new socket with the stored login. Since lastConnectTime is usually non-zero by now,
     * the connect event goes to reconnectAndAuthorize, and the request built here is used only for
     * time-out retries and lifecycle errors. Unless the force-open value is -1, the main screen
     * opens after that many seconds if no connect event cancels the timer first.
     */
    private void reconnectOnNewSocket() {
        UserInfo loginInfo = AppSettings.getInstance(this).getUserInfo();
        if (loginInfo != null) {
            boolean isRegUsername = false;
            int reg = DeviceDatabase.getInstance(this).getRegBy();
            if (reg == 1) {
                isRegUsername = true;
            }
            ACTION_REGISTER = isRegUsername ? "registerUsername" : "register";
            JSONObject reqAuth = ReceiptRequests.getJSONAuthorise(loginInfo, isRegUsername, this);
            try {
                reqAuth.put("verifyCode", "1");
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.lastDisconnectTime = System.currentTimeMillis();
            final SocketRequest request = new SocketRequest(reqAuth, ACTION_REGISTER, null);
            request.setMode(4);
            connect(request, false);
            sendManualConnect();
            int forceOpenValue = AppSettings.getInstance(this).getForceOpenValue();
            if (-1 != forceOpenValue) {
                forceOpenSubscription = Observable.timer(forceOpenValue, TimeUnit.SECONDS).subscribe(tick -> {
                    Intent intentDriver = new Intent(this, QUpMainActivity.class);
                    intentDriver.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentDriver);
                });
            }
        }
    }

    /**
     * Both the server's buzz event and the emit ack refresh lastPingTime. On the first buzz of a
     * connection it is set at send time, so the 45 s window in startPing starts from there.
     */
    private void sendBuzz() {

        if (this.deviceInfo == null) {
            this.deviceInfo = buildDeviceInfo();
        }
        if (this.lastPingTime == 0) {
            this.lastPingTime = System.currentTimeMillis();
        }
        socket.on("buzz", args -> {
            socket.off("buzz");
            lastPingTime = System.currentTimeMillis();
        });
        socket.emit("buzz", new Object[]{this.deviceInfo}, args -> lastPingTime = System.currentTimeMillis());
        QupLog.d(logTag, "buzz", deviceInfo);
    }

    /**
     * Payload keys: ime, rv, appName, deviceToken and phone. If any step throws, the keys already
     * added are kept and the partial object is returned.
     */
    private JSONObject buildDeviceInfo() {
        final JSONObject deviceInfo = new JSONObject();
        try {
            String deviceId = AppUtils.getDeviceId(this);
            deviceInfo.put("ime", deviceId);
            String rVersion = "4.6.2600";
            deviceInfo.put("rv", rVersion);
            String appName = "avisplus_d";
            deviceInfo.put("appName", appName);
            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            deviceInfo.put("deviceToken", deviceToken);
            String phone = AppSettings.getInstance(this).getFullPhone();
            deviceInfo.put("phone", phone);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return deviceInfo;
    }

    private void onConnected() {
        try {
            // A new ping cycle and connection id start for each connect. lastPingTime,
            // lastErrorTime and connectedTimes are reset to 0 so that no stale times from the
            // previous connection count.
            startPing();
            connectionUuid = UUID.randomUUID().toString();
            lastPingTime = connectedTimes = 0;
            lastErrorTime = connectedTimes = 0;
            logSocketEvent("connected", new JSONObject());
        } catch (JSONException ignored) {

        }
    }

    private void onDisconnected() {
        try {
            // The ping stops on every disconnect, so buzzes never go to a dead socket.
            cancelPing();
            logSocketEvent("disconnected", new JSONObject());
        } catch (JSONException ignored) {

        }
    }

    /**
     * Logs the offered bookId as an rqJob diagnostic; nothing is sent to the server.
     */
    private void notifyJobRequest(String bookId) {
        try {
            JSONObject object = new JSONObject();
            object.put("bookId", bookId);
            logSocketEvent("rqJob", object);
        } catch (JSONException ignored) {

        }
    }

    /**
     * Writes a manualConnect diagnostic entry; nothing is emitted on the socket.
     */
    private void sendManualConnect() {
        try {
            logSocketEvent("manualConnect", new JSONObject());
        } catch (JSONException ignored) {

        }
    }

    /**
     * Copies data through toString, so the caller's object is not changed, adds fleet, phone and
     * user id (failures ignored) and logs it at info level. A second copy receives connection
     * diagnostics (ping, socket id and state, service times, foreground state, network, battery
     * and Wi-Fi sleep policy) and is logged at debug level. socket must be non-null, and
     * JSONException from the copies reaches the caller.
     */
    private void logSocketEvent(String eventName, JSONObject data) throws JSONException {
        // clone object for safe
        final JSONObject cloneData = new JSONObject(data.toString());
        try {
            String fleetId = DeviceDatabase.getInstance(this).getFleetId();
            AppSettings appSettings = AppSettings.getInstance(this);
            String phone = appSettings.getFullPhone();
            String userId = appSettings.getUserId();
            cloneData.put("fleetId", fleetId);
            cloneData.put("phone", phone);
            cloneData.put("userId", userId);
        } catch (Throwable ignored) {
        }
        QupLog.i(logTag, eventName, cloneData);

        final JSONObject info = new JSONObject(cloneData.toString());
        final int cTimes = this.connectedTimes;
        final long lastTimePing = this.lastPingTime;
        final SimpleDateFormat isoTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        String createTime = null;
        if (this.createdTime != null) {
            createTime = isoTime.format(this.createdTime);
        }
        String destroyTime = null;
        if(this.destroyedTime!=null) {
            destroyTime = isoTime.format(this.destroyedTime);
        }
        info.put("connectedTimes", cTimes);
        info.put("uuid", this.connectionUuid);
        info.put("lastTimePing", isoTime.format(new Date(lastTimePing)));
        info.put("status", this.socket.connected());
        info.put("socketId", this.socket.id());
        info.put("create", createTime);
        info.put("destroy", destroyTime);
        info.put("appState", lifecycleTracker.isAppIsInForeground());
        info.put("timeForeground", isoTime.format(new Date(lifecycleTracker.getForegroundStartTime())));

        info.put("networkState", NetworkChangeReceiver.getConnectivityStatus(this));
        info.put("networkSignal", AppState.current3GSignal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                final boolean ignoreBattery = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                info.put("ignoreBattery", ignoreBattery);
            }
        }
        final WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            final ContentResolver resolver = this.getContentResolver();
            try {
                final int sleepPolicy = Settings.System.getInt(resolver, Settings.System.WIFI_SLEEP_POLICY);
                info.put("networkMode", sleepPolicy);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        QupLog.d(logTag, eventName, info);
    }

    @dagger.Module(addsTo = AppModule.class, injects = QUPService.class)
    public static class QUpServiceModule implements BaseModule {
    }
}
