/*
 * Every screen builds on this base: onCreate sets the layout, binds views, injects from an
 * activity graph layered on the application graph, registers on the event bus and binds
 * QUPService. Calls that need the service go through whenBound, which runs them at once or queues
 * them until onServiceConnected drains the queue and calls onActivityReady. Socket replies come in
 * through onSocketAbstractResponse and reach the subclass's onSocketResponse on the UI thread. The
 * static fields, among them the screen in front and a missed session event, are shared by every
 * screen, and onDestroy undoes the registrations and the binding.
 */
package unnamed;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.avisbudget.driverplus.generic.R;
import com.google.maps.model.LatLng;
import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.ObjectGraph;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every screen: sets the layout, binds views, injects from the activity graph, talks to
 * QUPService through its binder and hands socket replies to onSocketResponse on the UI thread.
 * The statics hold state the screens and the service share.
 */
public abstract class AppState extends AppCompatActivity implements SocketResponseListener {

    public static boolean currentHWStatus;
    /**
     * These two hold string resource ids, not text; they start at meter_connect so a label built
     * from them shows that string until a status is stored.
     */
    public static int current3GStatus = R.string.meter_connect;
    public static int currentGPSStatus = R.string.meter_connect;
    public static int current3GSignal;
    public static boolean isShowAdd = true;
    public static boolean isProcessingHailing;
    public static boolean isProcessingDropOff;
    public static boolean isProcessingReceipt;
    /** The latest meter reading of the running trip; cleared when the trip ends. */
    public static MeterData carInfoTrip;

    /**
     * Request code handed to requestPermissions and matched in onRequestPermissionsResult, so
     * answers to other permission requests are ignored here.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1171;
    /** The screen in front, null while the app is in the background. */
    private static AppState front;
    /** A session change that came while no screen was in front: the next screen to come answers it. */
    private static ConnectionEvent missedConnectionEvent;

    /**
     * Filled by activityGraph.inject in onCreate and null before it, so nothing may post or
     * register before onCreate has run.
     */
    @Inject
    protected Bus eventBus;

    private ObjectGraph activityGraph;
    private Unbinder unbinder;
    private QUPService service;
    /**
     * Held while the permission dialog is open and taken once on a grant; a second request before
     * the answer replaces the first action.
     */
    private Action onLocationAccess;
    /**
     * Tasks queued by whenBound while service is null, kept in call order and emptied in
     * onServiceConnected.
     */
    private final List<ServiceTask> waitingForService = new ArrayList<>();
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    private interface ServiceTask {
        void run(QUPService service);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof QUPService.LocalBinder)) {
                return;
            }
            service = ((QUPService.LocalBinder) binder).getService();
            // Copying and clearing before running keeps the loop off the live list; service is
            // already set, so a task that calls whenBound again runs at once instead of being
            // queued.
            List<ServiceTask> tasks = new ArrayList<>(waitingForService);
            waitingForService.clear();
            for (ServiceTask task : tasks) {
                task.run(service);
            }
            // Runs after the queued tasks, so subclass code here sees earlier requests already
            // handed to the service.
            onActivityReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After an unexpected disconnect new calls queue again; if the system rebinds,
            // onServiceConnected drains them and calls onActivityReady a second time.
            service = null;
        }
    };

    /** Subscribers declared here, since the bus only looks at the registered object's own class. */
    private final Object busListener = new Object() {
        @Subscribe
        public void onConnectionEvent(ConnectionEvent event) {
            handleConnectionEvent(event);
        }

        @Subscribe
        public void onComponentClassList(ComponentClassList list) {
            // Class objects are compared exactly, so a list naming a parent class does not close
            // its subclasses; every live screen whose own class is listed finishes.
            if (list.getClassList() != null && list.getClassList().contains(AppState.this.getClass())) {
                finish();
            }
        }

        @Subscribe
        public void onMeterData(MeterData data) {
            carInfoTrip = data;
        }
    };

    protected abstract int getLayoutId();

    protected abstract void onSocketResponse(String event, SocketResponse response);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        unbinder = ButterKnife.bind(this);

        activityGraph = ((DriverApplication) getApplication()).getAppGraph().plus(new ActivityModule(this));
        activityGraph.inject(this);
        // This object carries any subscribers a subclass declares; busListener carries the base's
        // own.
        eventBus.register(this);
        eventBus.register(busListener);

        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        // through serviceConnection, so every call before then waits in whenBound.
        bindService(new Intent(this, QUPService.class), serviceConnection, BIND_AUTO_CREATE);
        requestLocationAccess(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        front = this;
        // Taken and cleared before handling so it is answered once; front is already this, so
        // handleConnectionEvent acts on it now.
        if (missedConnectionEvent != null) {
            ConnectionEvent event = missedConnectionEvent;
            missedConnectionEvent = null;
            handleConnectionEvent(event);
        }
    }

    @Override
    protected void onPause() {
        // Cleared only when front still points here, so a pause never unsets another screen that
        // has claimed front.
        if (front == this) {
            front = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending timers are disposed first so a runDelayed action cannot reach a destroyed
        // screen; the bus listeners then leave in reverse order of registration.
        subscriptions.clear();
        eventBus.unregister(busListener);
        eventBus.unregister(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
        // onServiceDisconnected is not called for a deliberate unbind, so service is cleared by
        // hand.
        unbindService(serviceConnection);
        service = null;
        super.onDestroy();
    }

    /** Called once QUPService is bound and the requests held until then are handed on. */
    protected void onActivityReady() {
    }

    public void inject(Object object) {
        activityGraph.inject(object);
    }

    /** Replies come from the socket threads; the screen sees them on the UI thread. */
    @Override
    public void onSocketAbstractResponse(String event, SocketResponse response) {
        runOnUiThread(() -> {
            if (!isFinishing()) {
                onSocketResponse(event, response);
            }
        });
    }

    /** Hands the request to the service, holding it until the service is bound. */
    public void callSocket(SocketRequest request) {
        whenBound(service -> service.callSocketAbstract(request));
    }

    public void forwardLocation(LocationProvider.LocationCallback callback) {
        whenBound(service -> service.getLastLocation(callback));
    }

    public void onDropOff(String startLocation, String endLocation, List<LatLng> route, String distance, String bookId) {
        whenBound(service -> service.onDropOff(startLocation, endLocation, route, distance, bookId));
    }

    /** Signs the driver out; the listener hears the "logout" reply. */
    public void logOut(SocketResponseListener listener) {
        whenBound(service -> service.logOut(listener));
    }

    public int getHardwareConnectionState() {
        return service != null ? service.getHardwareConnectionState() : 0;
    }

    public String getHardwareName() {
        return service != null ? service.getHardwareName() : null;
    }

    /**
     * Runs now when bound, otherwise queues in call order for onServiceConnected; a queued task
     * has no timeout and waits as long as the binding does.
     */
    private void whenBound(ServiceTask task) {
        if (service != null) {
            task.run(service);
        } else {
            waitingForService.add(task);
        }
    }

    /** Asks the server for a new map token; its "getTokenMapProvider" push stores it. */
    public void getMapToken() {
        JSONObject object = new JSONObject();
        // A JSONException is only printed; the request still goes out, just without fleetId.
        try {
            object.put("fleetId", DeviceDatabase.getInstance(this).getFleetId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketRequest request = new SocketRequest(object, "getTokenMapProvider", null);
        request.setMode(15);
        callSocket(request);
    }

    /** The key that the map web services are called with. */
    public String getMapApiKey() {
        return getString(R.string.google_maps_key);
    }

    /** Runs the action once fine location is granted, asking for it first when needed. */
    protected void requestLocationAccess(Action action) {
        // Only fine location is checked; with it granted, updates start and the action runs now,
        // otherwise the action waits and both fine and coarse are asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
            if (action != null) {
                action.call();
            }
        } else {
            onLocationAccess = action;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fine location decides; if it is not granted nothing runs and onLocationAccess stays
        // set until a later grant.
        if (requestCode == LOCATION_PERMISSION_REQUEST && PermissionUtils.isPermissionGranted(permissions, grantResults,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            startLocationUpdates();
            if (onLocationAccess != null) {
                // Taken and cleared before the call, so the action runs once even if it asks for
                // location again.
                Action action = onLocationAccess;
                onLocationAccess = null;
                action.call();
            }
        }
    }

    /** Once location access is granted the service runs the location updates (mode 5). */
    private void startLocationUpdates() {
        SocketRequest request = new SocketRequest("location", this);
        request.setMode(5);
        callSocket(request);
    }

    public void postEvent(Object event) {
        eventBus.post(event);
    }

    /** The passenger is on board: the service starts the trip's tracked list with the pickup fix. */
    public void onPickUp(String bookId) {
        whenBound(service -> service.onPickUp(bookId));
    }

    protected void addSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    /** Runs the action after a 5 ms timer, on the UI thread. */
    protected void runDelayed(Action action) {
        // Kept in subscriptions so onDestroy cancels it if the screen goes first; on an error the
        // trace is printed and the action is skipped.
        subscriptions.add(Observable
                .timer(5, TimeUnit.MILLISECONDS)
                .compose(MapApiClient.apply())
                .subscribe(delayed -> action.call(), Throwable::printStackTrace));
    }

    protected <T extends View> T findById(int id) {
        return findViewById(id);
    }

    protected void openActivity(Class<? extends AppState> activity) {
        Intent intent = new Intent(this, activity);
        // CLEAR_TOP: if the target is already in the back stack, the screens above it are cleared
        // instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void openActivity(Class<? extends AppState> activity, ScreenEvent event) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("event", event);
        startActivity(intent);
    }

    /**
     * Only the screen in front answers a session change; one that came while the app was in the
     * background is answered by the next screen to come. A kick-out, a second sign-in of the same
     * account or a server message ends the session and leads back to sign-in once read; a required
     * update disconnects and opens the update screen.
     */
    private void handleConnectionEvent(ConnectionEvent event) {
        // answer stays null for unlisted actions and for a reconnect whose object is not 7, so
        // every screen ignores those events.
        Action answer = null;
        switch (event.getAction()) {
            case "duplicatedAccount":
                answer = () -> DialogUtils.showMessage(this, R.string.duplicated_account, this::restartSignIn);
                break;
            case "doAnything":
                answer = () -> DialogUtils.showMessage(this, R.string.kicked_out, this::restartSignIn);
                break;
            case "serverMsg":
                answer = () -> DialogUtils.showMessage(this, String.valueOf(event.getObject()), this::restartSignIn);
                break;
            case "reconnect":
                // equals avoids unboxing a null object; only an Integer 7 matches, a Long 7 does
                // not.
                if (Integer.valueOf(7).equals(event.getObject())) {
                    answer = this::openUpdate;
                }
                break;
        }
        // Three outcomes: this screen in front answers now; no screen in front stores the event
        // (latest wins) for the next onResume; another screen in front leaves it, since that
        // screen's own listener gets the same event and answers.
        if (answer != null && front == this) {
            answer.call();
        } else if (answer != null && front == null) {
            missedConnectionEvent = event;
        }
    }

    private void openUpdate() {
        callSocket(new SocketRequest("disconnect", 7, null));
        Intent intent = new Intent(this, UpdateActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back cannot return to screens of the old
        // session; restartSignIn uses the same pair.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void restartSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
