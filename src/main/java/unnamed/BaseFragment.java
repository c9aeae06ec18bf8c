/*
 * Base for screens that inflate a layout, bind its views with ButterKnife, and route socket
 * responses and bus events through the hosting AppState activity. onCreateView injects
 * dependencies, tints the action bar, registers with the bus and fills the bottom status bar.
 * onDestroyView undoes this and clears the activity field, so each helper that reaches the
 * activity then does nothing or returns a default. screenState records the lifecycle phase (1
 * created, 2 started, 3 resumed, 5 view destroyed). Socket callbacks posted to the UI thread check
 * it, together with unbinder, to skip fragments whose views are gone. Subclasses supply the layout
 * and handle responses in onSocketResponse.
 */
package unnamed;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.avisbudget.driverplus.generic.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.maps.model.LatLng;
import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.squareup.otto.Bus;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public abstract class BaseFragment extends Fragment implements SocketResponseListener {

    /**
     * Simple name of the runtime subclass, so each screen gets its own tag; onResume also derives
     * the analytics screen name from it.
     */
    public final String TAG = getClass().getSimpleName();
    @Inject
    public Bus bus;
    /**
     * Holds every subscription added through runDelayed and addDisposable; cleared in
     * onDestroyView so none outlives the view.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Set in onCreateView and nulled in onDestroyView; the null checks in the helpers below rely
     * on this window.
     */
    private AppState activity;
    private Unbinder unbinder;

    /**
     * Stays -1 until onCreate runs; it then follows the lifecycle through the values set in
     * onCreate, onStart, onResume and onDestroyView.
     */
    protected int screenState = -1;

    protected abstract int getLayoutResId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenState = 1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AppState) getActivity();
        assert activity != null;
        // Injection has to come before bus.register below, because bus is an injected field.
        activity.inject(this);

        // The home screen keeps its own action bar background; every other screen resets it to
        // colorPrimary, resolved from the activity's theme.
        if (!(this instanceof HomeFragment)) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            theme.resolveAttribute(com.stripe.android.R.attr.colorPrimary, typedValue, true);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                ColorDrawable colorDrawable = new ColorDrawable(typedValue.data);
                actionBar.setBackgroundDrawable(colorDrawable);
            }
        }

        // viewHeading lives in the activity layout, not in this fragment's, so it is looked up
        // through the activity and skipped when absent.
        if (findActivityView(R.id.viewHeading) != null)
            findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));

        // Paired with bus.unregister in onDestroyView.
        bus.register(this);
        View view = inflater.inflate(getLayoutResId(), container, false);
        unbinder = ButterKnife.bind(this, view);

        // Set again because onCreateView also runs when a fragment comes back from the back stack
        // without a new onCreate, after onDestroyView has set 5.
        screenState = 1;
        updateStatusViews(view);
        return view;
    }

    /**
     * Runs the action after a 5 ms timer. The subscription is kept in the bag with the others,
     * which is cleared when the view is destroyed.
     */
    protected void runDelayed(final Action action) {
        subscriptions.add(Observable
                .timer(5, TimeUnit.MILLISECONDS)
                .compose(MapApiClient.apply())
                .subscribe(delayed -> action.call(), Throwable::printStackTrace));
    }

    /**
     * Lets subclasses tie their own subscriptions to the view lifecycle; they are disposed when
     * onDestroyView clears the container.
     */
    protected void addDisposable(final Disposable disposable) {
        subscriptions.add(disposable);
    }

    protected final int getColor(int color) {
        return activity != null ? ContextCompat.getColor(activity, color) : color;
    }

    /**
     * Returns null before onCreateView, after onDestroyView, and whenever the activity layout
     * lacks the id.
     */
    protected View findActivityView(int id) {
        if (activity != null)
            return activity.findViewById(id);
        else return null;
    }

    /**
     * Fills the 3G, GPS and meter labels from the static AppState status fields, each label being
     * a caption string joined to a status string and parsed as HTML. Does nothing when the layout
     * has no ll_status_bottom; any exception, such as a missing label, is printed and swallowed.
     */
    protected void updateStatusViews(View view) {
        try {
            LinearLayout layout = findStatusBar(view);
            if (activity == null || layout == null) return;
            ((TextView) layout.findViewById(R.id.tv3G)).setText(Html.fromHtml(getString(R.string.three_g) + getString(AppState.current3GStatus)));
            ((TextView) layout.findViewById(R.id.tvGPS)).setText(Html.fromHtml(getString(R.string.gps) + getString(AppState.currentGPSStatus)));

            TextView tvMeterView = layout.findViewById(R.id.tvMeter);
            final boolean hardwareMeter = AppSettings.getInstance(activity)
                    .getHardwareMeter();

            final boolean meterAvailable = hardwareMeter
                    || "fleetdriverapp".equalsIgnoreCase("citycabdriver")
                    || "fleetdriverapp".equalsIgnoreCase("citycabdrivermobile");

            // When shown, the meter label reads connected or disconnected according to
            // AppState.currentHWStatus.
            if (meterAvailable) {
                tvMeterView.setVisibility(View.VISIBLE);
                tvMeterView.setText(AppState.currentHWStatus ? Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_connect))
                        : Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_disconnect)));
            } else {
                layout.findViewById(R.id.tvMeter).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * findViewById returns null when the id is not in this layout, so a null result means the
     * screen has no status bar.
     */
    private LinearLayout findStatusBar(View view) {
        try {
            return view.findViewById(R.id.ll_status_bottom);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        screenState = 3;
        if (activity != null) {
            DriverApplication application = (DriverApplication) activity.getApplication();

            if (application != null) {
                Tracker mTracker = application.getTracker();
                // The screen name is TAG with every "Fragment" removed, e.g. "HomeFragment"
                // becomes "Home".
                mTracker.setScreenName(TAG.replace("Fragment", ""));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            // Runs on every resume, using the server stored in DeviceDatabase.
            SocketManager.register(activity, DeviceDatabase.getInstance(activity).getServer());
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that calls arriving during or after teardown, socket responses
        // included, find no activity.
        activity = null;
        screenState = 5;
        // clear disposes pending runDelayed timers so their actions never run on a destroyed view,
        // and the container stays usable for the next onCreateView.
        subscriptions.clear();
        if (unbinder != null) {
            // unbinder is nulled after unbinding; the socket callbacks test it to tell whether
            // views are still bound.
            unbinder.unbind();
            unbinder = null;
        }
        bus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        screenState = 2;
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the activities
     * above it are finished instead of a new copy being stacked on top.
     */
    protected final void openActivity(Class<? extends AppState> activity) {
        Intent intent = new Intent(getActivity(), activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected final void setTitleRes(int stringRes) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(stringRes);
            }
        }
    }

    protected final void setTitle(String title) {
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Like the other forwarding helpers below, this reaches the activity only while the view
     * exists; otherwise the call is dropped.
     */
    protected final void postEvent(Object event) {
        if (activity != null) {
            activity.postEvent(event);
        }
    }

    protected final void sendSocketRequest(SocketRequest request) {
        if (activity != null) {
            activity.callSocket(request);
        }
    }

    protected final void onPickUp(String bookId) {
        if (activity != null) {
            activity.onPickUp(bookId);
        }
    }

    protected final void onDropOff(String src, String des, List<LatLng> points, String distance, String bookId) {
        if (activity != null) {
            activity.onDropOff(src, des, points, distance, bookId);
        }
    }

    /**
     * Returns 0 when no activity is attached; getHardwareName and getMapApiKey return null in the
     * same case.
     */
    protected int getHardwareConnectionState() {
        return activity != null ? activity.getHardwareConnectionState() : 0;
    }

    public String getHardwareName() {
        return activity != null ? activity.getHardwareName() : null;
    }

    protected void forwardLocation(LocationProvider.LocationCallback callback) {
        if (activity != null) {
            activity.forwardLocation(callback);
        }
    }

    protected String getMapApiKey() {
        return activity != null ? activity.getMapApiKey() : null;
    }

    @Override
    public void onSocketAbstractResponse(String socketName, SocketResponse response) {
        // Responses arriving after onDestroyView are dropped. The activity is read once, as
        // onDestroyView may clear the field meanwhile on the UI thread.
        AppState activity = this.activity;
        if (activity == null) return;
        // On failure a connection-error toast is queued, and the response is still passed on to
        // onSocketResponse; both run on the UI thread in that order.
        if (!response.isSuccess()) {
            activity.runOnUiThread(() -> {
                // Checked inside the runnable because the view can be destroyed between posting
                // and running.
                if (screenState != 5 && unbinder != null)
                    DialogUtils.showToast(activity, R.string.error_connection, false);
            });
        }
        activity.runOnUiThread(() -> {
            if (screenState != 5 && unbinder != null)
                onSocketResponse(socketName, response);
        });
    }

    protected abstract void onSocketResponse(String socketName, SocketResponse response);
}
