/*
 * Driver home screen. It shows a map with the driver's marker and lets the driver book in or off,
 * join or leave a stand queue, start a street hail and see rotating banner ads. Each server call
 * goes through sendSocketRequest with a command string, and onSocketResponse routes the reply by
 * that same string to a handle method. Driver status, vehicle, queue id, position and queue time
 * live in the AppSettings singleton, so they survive the fragment. Otto @Subscribe methods take
 * location, config and status events. While the driver is queued, a Chronometer counts queue time
 * and a single-thread executor polls the position every 60 s; onStop saves and stops both, and
 * onStart restarts them.
 */
package com.mivitra.taxidriver.client.feature.home;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.avisbudget.driverplus.generic.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.mapprovider.map.QUpMap;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddlService;
import unnamed.AdBanner;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BannerResponse;
import unnamed.BaseFragment;
import unnamed.BaseResponse;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.ConfigChangedEvent;
import unnamed.DeviceDatabase;
import unnamed.DialogUtils;
import unnamed.DriverStatusEvent;
import unnamed.GeocodeResponse;
import unnamed.LocationDatabase;
import unnamed.MapApiClient;
import unnamed.MapCallback;
import unnamed.MarkerSpec;
import unnamed.QueueAdapter;
import unnamed.QueueItem;
import unnamed.ReceiptRequests;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.VehicleInfo;

public class HomeFragment extends BaseFragment {

    @BindView(R.id.llDuration)
    LinearLayout llDuration;
    @BindView(R.id.llGoneInHome)
    LinearLayout llGoneInHome;
    @BindView(R.id.llQueue)
    LinearLayout llQueue;
    @BindView(R.id.btnSelectCar)
    Button btnSelectCar;
    @BindView(R.id.tvCarTypeHome)
    TextView tvCarTypeHome;
    @BindView(R.id.tvPlateNumberHome)
    TextView tvPlateNumberHome;
    @BindView(R.id.tvDuration)
    Chronometer tvDuration;
    @BindView(R.id.tvPosition)
    TextView tvPosition;
    @BindView(R.id.btnStandQueue)
    Button btnStandQueue;
    @BindView(R.id.btnHailing)
    ImageButton btnHailing;
    @BindView(R.id.viewHeadingHome)
    View viewHeadingHome;

    @Inject
    ActionBar actionBar;
    /**
     * Keeps the marker animation that is running, so the next location update can cancel it before
     * starting its own.
     */
    private AnimatorSet markerAnimatorSet;
    /**
     * Set when a hail first needs a bookIn; handleStatusChange clears it and carries on with the
     * hail once bookIn succeeds. A manual book-in from the menu clears it so that no hail follows.
     */
    boolean pendingHailing;
    /**
     * Location used by the reverse-geocoding call in requestCabHailing.
     */
    Location lastLocation;
    private QUpMap map;
    private MarkerSpec<Object> driverMarker;
    /**
     * Created when the geocode reply arrives and completed in handleCabHailing from the cabHailing
     * reply; handleCabHailing relies on it being set by then.
     */
    private Booking hailingBook;
    private MenuItem powerMenuItem;
    private MapApiClient geoCodingService;
    /**
     * Runs only the position poll, off the main thread. onDestroy shuts it down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The same request code is used for both the calendar and the call-phone permission requests.
     */
    private final int permissionRequestCode = 102;
    /**
     * null means no banner overlay is in the window; addAdsView and removeAdsView switch between
     * the two states.
     */
    private RelativeLayout adsView = null;
    private BannerRotator bannerRotator;
    /**
     * Handle of the scheduled position poll; null when nothing is scheduled.
     */
    private ScheduledFuture<?> positionTimerTask;
    /**
     * Method reference that startPositionTimer hands to the executor.
     */
    private Runnable positionRefresher = this::requestPosition;
    /**
     * Set in onStop so that onStart restarts the timers only after a real stop, not on the first
     * start.
     */
    private boolean wasStopped;
    private boolean inQueue = false;
    /**
     * Stays false until the map reports it has loaded; until then location updates do not touch
     * the marker.
     */
    private boolean mapLoaded = false;
    /**
     * Ensures the driver-balance check goes out only for the first non-null location this fragment
     * sees.
     */
    private boolean initialLocationSent = false;
    /**
     * Chronometer base on the SystemClock.elapsedRealtime scale, in ms; 0 means "start counting
     * from now".
     */
    private long queueBaseTime;
    /**
     * Set by the queue button; a getListQueue reply opens the picker only while this is set.
     */
    private boolean queueRequested = false;
    /**
     * Milliseconds spent in the queue, updated on each chronometer tick and saved in onStop.
     */
    private long elapsedTime = 0;

    /**
     * Sets mapLoaded back to false and asks for a location first, so the map can open centred on
     * it. The map still opens with a null centre when no fix is known. The isAdded check drops the
     * callback if the fragment was detached while it waited.
     */
    private void initMap() {
        mapLoaded = false;
        forwardLocation(location -> {
            if (!isAdded()) {
                return;
            }
            LatLng mapLocation = null;
            if (location != null) {
                mapLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
            map.initialize(getChildFragmentManager(),
                    AppSettings.getInstance(getActivity()).isSwitchMap(),
                    mapLocation,
                    new QUpMap.MapListener() {
                        @Override
                        public void onRequest() {
                        }

                        @Override
                        public void onMapLoaded() {
                            mapLoaded = true;
                            // The map's own location dot and rotation are turned off; the driver
                            // is drawn with the custom marker instead.
                            map.setMyLocationEnabled(false);
                            map.setRotateGesturesEnabled(false);
                            map.setOnMarkerClickListener();
                            // Placing the marker only now covers locations that arrived before the
                            // map could draw markers.
                            moveToCurrentLocation();
                        }

                        @Override
                        public void onEnableClick(boolean enable) {
                        }
                    });
        });
    }

    /**
     * Centres the map and places the marker only once the map has loaded. Separately, the first
     * non-null location starts the one-time balance check, even if the map is not ready yet.
     * Called from onMapLoaded, from the location button and from a "location" reply.
     */
    void moveToCurrentLocation() {
        forwardLocation(location -> {
            if (location == null) {
                return;
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (mapLoaded) {
                updateDriverMarker(latLng);
            }
            if (!initialLocationSent) {
                initialLocationSent = true;
                requestDriverBalance(latLng);
            }
        });
    }

    /**
     * Does nothing unless the settings turn the deduction display on. The reply is handled in
     * handleDriverBalance.
     */
    private void requestDriverBalance(LatLng latLng) {
        if (!AppSettings.getInstance(getActivity()).isShowDriverDeduc()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Longitude goes before latitude: lat 10.5, lng 106.7 gives "geo": [106.7, 10.5], the
            // GeoJSON coordinate order.
            jsonArray.put(latLng.longitude);
            jsonArray.put(latLng.latitude);
            params.put("geo", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketRequest request = new SocketRequest(params, "checkDriverBalance", this);
        request.setMode(14);
        sendSocketRequest(request);
    }

    /**
     * Jumps the camera without animation (false), then moves the existing marker or creates one.
     * The icon of a new marker depends on the status: 1 gives ic_driver, any other value
     * ic_driver_un. The map's own marker object is stored on the spec so animateMarker can move it
     * later.
     */
    private void updateDriverMarker(LatLng latLng) {
        map.newLatLngZoom(latLng, false);
        if (driverMarker != null) {
            driverMarker.setPosition(latLng.latitude, latLng.longitude);
        } else {
            int icon = R.drawable.ic_driver_un;
            if (AppSettings.getInstance(getActivity()).getStatusDriver() == 1) {
                icon = R.drawable.ic_driver;
            }
            driverMarker = new MarkerSpec.Builder<>()
                    .resId(icon)
                    .lat(latLng.latitude)
                    .lon(latLng.longitude)
                    .build();
            Object markerObj = map.addMarker(driverMarker);
            driverMarker.setObject(markerObj);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.home_fragment;
    }

    /**
     * The map starts through runDelayed, and the rest of the view setup does not wait for it.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = ButterKnife.findById(view, R.id.map);
        runDelayed(() -> initMap());

        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();
        VehicleInfo info = AppSettings.getInstance(activity).getVehicle();
        if (info != null) {
            String plate = info.getPlateNumber();
            String type = info.getType();
            if (!TextUtils.isEmpty(type)) {
                // With type "Sedan" and plate "AB123" this shows "Sedan - AB123".
                tvCarTypeHome.setText(String.format("%s - %s", type, plate));
            }
            // A non-empty plate means a car is already chosen, so the labels offer to continue
            // with it or to pick a different one.
            if (!TextUtils.isEmpty(plate)) {
                tvPlateNumberHome.setText(getString(R.string.continue_select));
                btnSelectCar.setText(getString(R.string.select_dif_car));
            }
        }

        View toolbar = view.findViewById(R.id.tvToolbar);
        toolbar.setVisibility(View.GONE);
        llGoneInHome.setVisibility(View.GONE);

        // Asks for calendar write permission on each view creation until it is granted; the result
        // reuses permissionRequestCode.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, permissionRequestCode);
        }

        // May start the car-selection screen and finish the activity when no plate is stored, so
        // it runs after the view setup above.
        refreshDriverState();
        requestBannerAds();
    }

    /**
     * Sent only when the settings turn banners on. The reply goes to handleBannerAds, which stores
     * the banners and shows the overlay.
     */
    private void requestBannerAds() {
        if (AppSettings.getInstance(getActivity()).isAddBannersOn()) {
            SocketRequest request = new SocketRequest("getBannerAds", this);
            request.setMode(14);
            sendSocketRequest(request);
        }
    }

    /**
     * Adds the banner overlay once. It does nothing while an overlay exists, when the activity is
     * gone, or after the user closed it (AppState.isShowAdd false). The view goes into the
     * window's content outside this fragment's layout, so it is not removed with the fragment's
     * views; removeAdsView takes it out of the window.
     */
    @SuppressLint("InflateParams")
    public void addAdsView() {
        if (adsView == null) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The stored banners are read here; the overlay is skipped while AppState.isShowAdd is
            // false.
            List<AdBanner> banners = AppSettings.getInstance(activity).getBanners();
            if (!AppState.isShowAdd) {
                return;
            }
            // Inflated with a null root, so the layout params below are set by hand.
            adsView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.ads_home_view, null, false);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adsView.setLayoutParams(lp);

            ImageView thumbImageView = (ImageView) adsView.findViewById(R.id.imvAds);
            ImageButton btnClose = (ImageButton) adsView.findViewById(R.id.btnClose);
            RelativeLayout layout = (RelativeLayout) adsView.findViewById(R.id.llParent);
            // keep the banner aligned to the bottom of its parent
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

            // Added to the activity's content, on top of the fragment's layout.
            activity.getWindow().addContentView(adsView, lp);
            // removeAdsView sets the rotator back to null, so a rebuilt overlay normally gets a
            // fresh rotator bound to the new ImageView.
            if (bannerRotator == null) {
                bannerRotator = new BannerRotator(thumbImageView, banners);
            }
            bannerRotator.startRotation();
            // Closing sets the shared flag, so later banner replies will not show the overlay
            // again while it stays false.
            btnClose.setOnClickListener((v) -> {
                AppState.isShowAdd = false;
                removeAdsView();
            });
        }
    }

    /**
     * Hides the overlay, also one already hidden by a failed image load, takes it out of the
     * window, stops rotation and drops both references so addAdsView can build a new one.
     */
    public void removeAdsView() {
        if (adsView != null) {
            adsView.setVisibility(View.GONE);
            ((ViewGroup) adsView.getParent()).removeView(adsView);
            if (bannerRotator != null) {
                bannerRotator.cancelRotation();
            }
            bannerRotator = null;
            adsView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The overlay lives in the activity window, so it is removed before this fragment's views
        // go away.
        removeAdsView();
        super.onDestroyView();
    }

    private void refreshDriverState() {
        Activity activity = getActivity();
        AppSettings appSettings = AppSettings.getInstance(activity);
        boolean carSelected = !TextUtils.isEmpty(appSettings.getPlateNumber());
        if (carSelected) {
            int status = appSettings.getStatusDriver();
            if (appSettings.getCarHailing()) {
                btnHailing.setVisibility(View.VISIBLE);
            } else {
                btnHailing.setVisibility(View.GONE);
            }
            if (status == 1 && appSettings.getStandInQueue()) {
                llQueue.setVisibility(View.VISIBLE);
            } else {
                llQueue.setVisibility(View.GONE);
            }
            if (appSettings.isJoinedQueue()) {
                tvPosition.setVisibility(View.VISIBLE);
                llDuration.setVisibility(View.VISIBLE);
                tvPosition.setText(getString(R.string.position, appSettings.getPosition()));
                btnStandQueue.setText(getString(R.string.leave_queue));
                inQueue = true;
                // A stored value of 0 makes startDurationTimer count from now.
                queueBaseTime = appSettings.getTime();

                startDurationTimer();
                startPositionTimer();
            } else {
                resetQueueState();
            }
            if (status == 1) {
                // The activity's heading view may be absent, and then neither divider colour is
                // changed.
                if (findActivityView(R.id.viewHeading) != null) {
                    findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
                }
            } else {
                if (findActivityView(R.id.viewHeading) != null) {
                    findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
                }
            }
        } else {
            startActivity(SelectCarActivity.getIntent(activity, 1));
            activity.finish();
        }
    }

    /**
     * Otto event: a config change re-runs the full state refresh.
     */
    @Subscribe
    public void changeConfigEvent(ConfigChangedEvent event) {
        refreshDriverState();
    }

    /**
     * Uses queueBaseTime when it is non-zero, so a resumed or restored queue keeps its earlier
     * count; otherwise it counts from now. Each tick stores the elapsed ms in elapsedTime, which
     * onStop later saves, and shows it as HH:mm through getTime.
     */
    private void startDurationTimer() {
        if (queueBaseTime != 0) {
            tvDuration.setBase(queueBaseTime);
        } else {
            tvDuration.setBase(SystemClock.elapsedRealtime());
        }
        tvDuration.setOnChronometerTickListener(chronometer -> {
            elapsedTime = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
            tvDuration.setText(getTime(elapsedTime));
        });
        tvDuration.start();
    }

    /**
     * Converts ms to "HH:mm" and drops the seconds. Example: 3,725,000 ms gives 3725 s, so hh = 1
     * and mm = 2, shown as "01:02". Hours are not capped: 90,000,000 ms gives "25:00".
     */
    public String getTime(long time) {
        long timeSec = time / 1000;
        long hh = timeSec / 3600;
        long mm = (timeSec % 3600) / 60;
        return String.format(Locale.US, "%02d:%02d", hh, mm);
    }

    /**
     * Needs a location, because the server lists queues near the driver; with no fix it shows a
     * GPS toast and sends nothing. The reply goes to handleQueueList.
     */
    private void requestQueueList() {
        forwardLocation(location -> {
            FragmentActivity activity = getActivity();
            if (location != null) {
                DialogUtils.showProgress(activity);
                DeviceDatabase database = DeviceDatabase.getInstance(activity);
                String fleetId = database.getFleetId();
                JSONObject requestData = ReceiptRequests.getJSONGetListQueue(fleetId, location.getLatitude(), location.getLongitude());
                sendSocketRequest(new SocketRequest(requestData, "getListQueue", this));
            } else {
                DialogUtils.showToast(activity, getString(R.string.gps_not_enable), true);
            }
        });
    }

    /**
     * Joins with the driver's current position, and fails in the same way without a fix. The reply
     * goes to handleJoinQueue.
     */
    private void requestJoinQueue(String queueId) {
        forwardLocation(location -> {
            if (location != null) {
                DialogUtils.showProgress(getActivity());
                JSONObject requestData = ReceiptRequests.getJSONGetJoinQueue(queueId, location.getLatitude(), location.getLongitude());
                sendSocketRequest(new SocketRequest(requestData, "joinQueue", this));
            } else {
                DialogUtils.showToast(getActivity(), getString(R.string.gps_not_enable), true);
            }
        });
    }

    /**
     * Uses the queue id saved when the join succeeded. The reply goes to handleLeaveQueue.
     */
    private void requestLeaveQueue() {
        DialogUtils.showProgress(getActivity());
        String queueId = AppSettings.getInstance(getActivity()).getQueueId();
        JSONObject requestData = ReceiptRequests.getJSONGetLeaveQueue(queueId);
        sendSocketRequest(new SocketRequest(requestData, "leaveQueue", this));
    }

    /**
     * Runs on the executor thread, not the main thread, from startPositionTimer. The payload
     * carries the stored queue id, and the reply updates tvPosition.
     */
    private void requestPosition() {
        String queueId = AppSettings.getInstance(getActivity()).getQueueId();
        JSONObject requestData = ReceiptRequests.getJSONGetLeaveQueue(queueId);
        sendSocketRequest(new SocketRequest(requestData, "getPosition", this));
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        moveToCurrentLocation();
    }

    /**
     * When not queued, passing a null list with queueRequested set makes showQueueList fetch the
     * list; the reply then opens the picker. When queued, a confirmation comes before the leave
     * request.
     */
    @OnClick(R.id.btnStandQueue)
    void onStandQueueClick() {
        if (!inQueue) {
            queueRequested = true;
            showQueueList((List<QueueItem>) null);
        } else {
            DialogUtils.showMessageConfirm(getActivity(), R.string.confirm_leave_queue, () -> requestLeaveQueue());
        }
    }

    /**
     * Otto location event, ignored until the map has loaded, and creates the marker if there is
     * none yet. Any exception, including one from a null location, is caught and logged.
     */
    @Subscribe
    public void updateCurrentLocation(Location location) {
        try {
            if (mapLoaded) {
                LatLng latLngOrig = new LatLng(location.getLatitude(), location.getLongitude());

                if (driverMarker == null) {
                    int icon = R.drawable.ic_driver_un;
                    if (AppSettings.getInstance(getActivity()).getStatusDriver() == 1) {
                        icon = R.drawable.ic_driver;
                    }
                    driverMarker = new MarkerSpec.Builder<>()
                            .resId(icon)
                            .lat(latLngOrig.latitude)
                            .lon(latLngOrig.longitude)
                            .build();
                    Object markerObj = map.addMarker(driverMarker);
                    driverMarker.setObject(markerObj);
                }
                final LatLng mapCenter = map.target();
                // The camera follows only when its centre is within 0.002 degrees of the fix on
                // both axes, so a driver who panned away is not pulled back. Example: centre lat
                // 10.000 and fix 10.0015 follows; fix 10.003 does not.
                if ((Math.abs(mapCenter.latitude - latLngOrig.latitude) < 0.002) &&
                        (Math.abs(mapCenter.longitude - latLngOrig.longitude) < 0.002)) {
                    //only move camera when current location near mapCenter
                    map.newLatLngZoom(latLngOrig, true);
                }
                animateMarker(driverMarker.getObject(), latLngOrig.latitude, latLngOrig.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When both the hardware-meter and force-meter settings are on, no hail starts here. Only a
     * message shows, chosen by whether the hardware connection state is 3 or the meter reports
     * connected. Otherwise the driver confirms and the hail proceeds with canResponse true.
     */
    @OnClick(R.id.btnHailing)
    void onHailingClick() {
        FragmentActivity activity = getActivity();
        AppSettings appSettings = AppSettings.getInstance(activity);
        if (appSettings.getHardwareMeter() && appSettings.isForceMeter()) {
            if (getHardwareConnectionState() != 3 &&
                    !BtMeterApplication.getAppInstance().isMeterConnected()) {
                DialogUtils.showMessage(activity, R.string.printer_not_connect_start_trip);
            } else {
                DialogUtils.showMessage(activity, R.string.printer_connect_start_trip);
            }
        } else {
            DialogUtils.showMessageConfirm(activity, R.string.confirm_cab_hailing, () -> processHailingCab(true));
        }
    }

    /**
     * Needs a location; with none it shows an error, and isProcessingHailing is not set. Only
     * status 2 with canResponse false books in first and leaves the hail to handleStatusChange
     * through pendingHailing. Every other case reverse-geocodes and hails at once.
     */
    public void processHailingCab(boolean canResponse) {
        forwardLocation(location -> {
            if (location != null) {
                AppState.isProcessingHailing = true;
                if (AppSettings.getInstance(getActivity()).getStatusDriver() == 2
                        && !canResponse) {
                    pendingHailing = true;
                    SocketRequest request = new SocketRequest("bookIn", this);
                    sendSocketRequest(request);
                } else {
                    requestCabHailing(location);
                }
            } else {
                DialogUtils.showMessage(getActivity(), R.string.error_car_hailing_no_gps);
            }
        });
    }

    /**
     * Animates from the marker's current position to the target over 1000 ms at a constant speed.
     * ObjectAnimator drives the marker's "position" property through its getter and setter.
     */
    public void animateMarker(final Object marker, double lat, double lng) {
        // A marker the map has not drawn (null) stays where it is.
        if (marker == null) {
            return;
        }
        ObjectAnimator objectAnimator;
        // A Google Maps Marker gets the Google LatLng evaluator; any other marker object is
        // treated as a Tencent map marker with its own LatLng type.
        if (marker instanceof Marker) {
            LatLng toLatLng = new LatLng(lat, lng);
            objectAnimator = ObjectAnimator.ofObject(marker, "position", googleLatLngEvaluator(), toLatLng);
        } else {
            com.tencent.mapsdk.raster.model.LatLng toLatLng = new com.tencent.mapsdk.raster.model.LatLng(lat, lng);
            objectAnimator = ObjectAnimator.ofObject(marker, "position", tencentLatLngEvaluator(), toLatLng);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(objectAnimator);

        // Cancelling the previous animation stops two animators from setting the same marker at
        // once.
        if (markerAnimatorSet != null && markerAnimatorSet.isRunning()) {
            markerAnimatorSet.cancel();
        }
        markerAnimatorSet = animatorSet;
        markerAnimatorSet.start();
    }

    /**
     * Both evaluators delegate to the matching interpolateLatLng overload.
     */
    private TypeEvaluator<LatLng> googleLatLngEvaluator() {
        return (fraction, startValue, endValue) -> interpolateLatLng(fraction, startValue, endValue);
    }

    private TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> tencentLatLngEvaluator() {
        return (fraction, startValue, endValue) -> interpolateLatLng(fraction, startValue, endValue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_in_menu, menu);
        // powerMenuItem exists only from here on, so the status UI is applied again now to set its
        // icon.
        powerMenuItem = menu.findItem(R.id.action_bookIn);
        int status = AppSettings.getInstance(getActivity()).getStatusDriver();
        updateStatusUi(status);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Otto status event. Status 2 shows an end-shift toast unless the job is ignored, then hides
     * and resets the queue UI; any status then refreshes the toolbar and marker.
     */
    @Subscribe
    public void onDriverUpdateStatus(DriverStatusEvent event) {
        if (event.getStatus() == 2) {
            if (!event.isIgnoreJob()) {
                DialogUtils.showToast(getActivity(), R.string.end_shift, true);
            }
            llQueue.setVisibility(View.GONE);
            resetQueueState();
        }
        updateStatusUi(event.getStatus());
    }

    /**
     * Status 1 gets the available title, primary colour, power-off icon and ic_driver marker; any
     * other value gets the not-available set in grey. The menu item and marker may not exist yet,
     * so both are checked for null.
     */
    private void updateStatusUi(int status) {
        if (status == 1) {
            if (powerMenuItem != null) {
                powerMenuItem.setIcon(R.drawable.btn_power_off);
            }
            actionBar.setTitle(R.string.available);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));
            if (driverMarker != null) {
                driverMarker.setIcon(R.drawable.ic_driver);
            }
            if (findActivityView(R.id.viewHeading) != null) {
                findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
            }
        } else {
            if (powerMenuItem != null) {
                powerMenuItem.setIcon(R.drawable.btn_power_on);
            }
            actionBar.setTitle(R.string.notAvailable);
            actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.grey)));
            if (driverMarker != null) {
                driverMarker.setIcon(R.drawable.ic_driver_un);
            }
            if (findActivityView(R.id.viewHeading) != null) {
                findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
            }
        }
    }

    /**
     * Handles only the book-in/off item. Status 1 books off, asking first when the driver is
     * queued. Status 2 books in with pendingHailing cleared, so no hail follows. Any other status
     * shows a toast. Returning true marks the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_bookIn) {
            return super.onOptionsItemSelected(item);
        }
        FragmentActivity activity = getActivity();
        switch (AppSettings.getInstance(activity).getStatusDriver()) {
            case 1:{
                if (inQueue) {
                    DialogUtils.showMessageConfirm(activity, R.string.confirm_book_off, () -> requestBookOff());
                } else {
                    requestBookOff();
                }
                break;
            }
            case 2:{
                DialogUtils.showProgress(activity);
                pendingHailing = false;
                SocketRequest request = new SocketRequest("bookIn", this);
                sendSocketRequest(request);
                break;
            }
            default: {
                DialogUtils.showToast(activity, getString(R.string.book_off_error), true);
                break;
            }
        }
        return true;
    }

    /**
     * The reply is handled in handleBookOffResponse.
     */
    private void requestBookOff() {
        DialogUtils.showProgress(getActivity());
        SocketRequest request = new SocketRequest("bookOff", this);
        sendSocketRequest(request);
    }

    /**
     * Interpolates each component on a straight line. Example: a = (10, 20), b = (11, 22),
     * fraction 0.5 gives (10.5, 21).
     */
    private LatLng interpolateLatLng(float fraction, LatLng a, LatLng b) {
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lng = (b.longitude - a.longitude) * fraction + a.longitude;
        return new LatLng(lat, lng);
    }

    /**
     * Same formula for the Tencent LatLng type, read through its getters.
     */
    private com.tencent.mapsdk.raster.model.LatLng interpolateLatLng(float fraction, com.tencent.mapsdk.raster.model.LatLng a, com.tencent.mapsdk.raster.model.LatLng b) {
        double lat = (b.getLatitude() - a.getLatitude()) * fraction + a.getLatitude();
        double lng = (b.getLongitude() - a.getLongitude()) * fraction + a.getLongitude();
        return new com.tencent.mapsdk.raster.model.LatLng(lat, lng);
    }

    private void handleStatusChange(Object model) {
        switch ((int) model) {
            case 1: {
                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver);
                }
                FragmentActivity activity = getActivity();
                AppSettings.getInstance(activity).updateStatusDriver(1);
                actionBar.setTitle(R.string.available);
                powerMenuItem.setIcon(R.drawable.btn_power_off);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));
                if (findActivityView(R.id.viewHeading) != null) {
                    findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
                }
                if (AppSettings.getInstance(activity).getStandInQueue()) {
                    llQueue.setVisibility(View.VISIBLE);
                }
                if (pendingHailing) {
                    pendingHailing = false;
                    forwardLocation(location -> {
                        if (location != null) {
                            requestCabHailing(location);
                        } else {
                            AppState.isProcessingHailing = false;
                            DialogUtils.showMessage(getActivity(), R.string.error_car_hailing_no_gps);
                        }
                    });
                }
                break;
            }
            case 2:{
                DialogUtils.showToast(getActivity(), R.string.error_over_shift, true);
                break;
            }
            default:{
                DialogUtils.showToast(getActivity(), R.string.book_off_error, true);
                break;
            }
        }
    }

    /**
     * Built once on first use from the stored region flag, server, fleet id and map token, then
     * reused; onDestroy calls clean on it. Settings that change later do not affect an existing
     * instance.
     */
    private MapApiClient getGeoCodingService() {
        FragmentActivity activity = getActivity();
        if (geoCodingService == null) {
            geoCodingService = new MapApiClient(
                    LocationDatabase.getInstance(activity).isInChina(),
                    DeviceDatabase.getInstance(activity).getServerLocation(),
                    DeviceDatabase.getInstance(activity).getFleetId(),
                    DeviceDatabase.getInstance(activity).getTokenMap(),
                    "android_v3_examplemultifleetdriver",
                    getMapApiKey());
        }
        return geoCodingService;
    }

    /**
     * Reverse-geocodes the location, sent as "lat,lng", for example "10.5,106.7". The result
     * becomes the pickup of a new Booking, which goes out as a cabHailing request. Failure, auth
     * and network callbacks clear isProcessingHailing and show a message. The auth path also asks
     * the activity, cast to AppState, for a new map token.
     */
    private void requestCabHailing(final Location current) {
        try {
            DialogUtils.showProgress(getActivity());
            lastLocation = current;
            getGeoCodingService().geoCoding(
                    lastLocation.getLatitude() + "," + lastLocation.getLongitude(),
                    new MapCallback() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            try {
                                GeocodeResponse geocodeResponse = (GeocodeResponse) response;

                                hailingBook = new Booking();
                                hailingBook.setPickup(geocodeResponse.getSearchDetail());

                                JSONObject params = new JSONObject(hailingBook.toJson());
                                SocketRequest request = new SocketRequest(params, "cabHailing", HomeFragment.this);
                                sendSocketRequest(request);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            AppState.isProcessingHailing = false;
                            DialogUtils.showMessage(getActivity(), getString(R.string.server_unavailable) + " Error Code: " + msg);
                        }

                        @Override
                        public void onAuthError() {
                            AppState.isProcessingHailing = false;
                            ((AppState)getActivity()).getMapToken();
                            DialogUtils.showMessage(getActivity(), getString(R.string.server_unavailable) + "401");
                        }

                        @Override
                        public void onNetworkError() {
                            AppState.isProcessingHailing = false;
                            DialogUtils.showToast(getActivity(), R.string.no_connection, false);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the bookOff reply. On 1 it saves status 2, switches the UI to not-available, hides
     * the queue panel and resets the queue state; any other value shows a toast.
     */
    private void handleBookOffResponse(Object model) {
        int res = (int) model;
        switch (res) {
            case 1:
                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver_un);
                }
                AppSettings.getInstance(getActivity()).updateStatusDriver(2);
                actionBar.setTitle(R.string.notAvailable);
                powerMenuItem.setIcon(R.drawable.btn_power_on);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.grey)));
                if (findActivityView(R.id.viewHeading) != null) {
                    findActivityView(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
                }
                llQueue.setVisibility(View.GONE);
                resetQueueState();
                break;
            default:
                DialogUtils.showToast(getActivity(), R.string.book_off_error, true);
                break;
        }
    }

    /**
     * Routes each reply to its handler by the command string used when the request was sent.
     */
    @Override
    public void onSocketResponse(String command, SocketResponse response) {
        // Unsuccessful responses are dropped for every command, after closing the progress dialog.
        if (!response.isSuccess()) {
            DialogUtils.closeMessage();
            return;
        }
        switch (command) {
            case "bookOff": {
                DialogUtils.closeMessage();
                handleBookOffResponse(response.getModel());
                break;
            }
            case "bookIn": {
                DialogUtils.closeMessage();
                handleStatusChange(response.getModel());
                break;
            }
            case "location": {
                moveToCurrentLocation();
                break;
            }
            case "cabHailing": {
                DialogUtils.closeMessage();
                handleCabHailing(response.getModel());
                break;
            }
            case "getListQueue": {
                DialogUtils.closeMessage();
                handleQueueList(response.getModel());
                break;
            }
            case "joinQueue": {
                DialogUtils.closeMessage();
                handleJoinQueue(response.getModel());
                break;
            }
            case "leaveQueue": {
                DialogUtils.closeMessage();
                handleLeaveQueue(response.getModel());
                break;
            }
            case "getPosition": {
                // Poll replies can arrive after the fragment detached, and getString needs an
                // attached activity.
                if (getActivity() != null) {
                    String position = (String) response.getModel();
                    tvPosition.setText(getString(R.string.position, position));
                }
                break;
            }
            // This reply and the balance reply do not close a dialog, because their requests never
            // opened one.
            case "getBannerAds": {
                handleBannerAds(response.getModel());
                break;
            }
            case "checkDriverBalance": {
                handleDriverBalance((JSONObject) response.getModel());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts only when "code" is false. It looks in driverDeposit.valueByCurrencies for the entry
     * whose currencyISO matches zoneCurrencyISO and formats its value; an empty value counts as 0.
     * With no match, balance stays null when it is put into the message. The confirm button posts
     * ScreenEvent(10). Any JSON or parse error is caught and logged.
     */
    private void handleDriverBalance(JSONObject model) {
        try {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            boolean code = model.getBoolean("code");
            if (!code) {
                String zoneCurrency = model.getString("zoneCurrencyISO");
                JSONObject driverDeposit = model.getJSONObject("driverDeposit");
                JSONArray valueByCurrencies = driverDeposit.getJSONArray("valueByCurrencies");
                int length = valueByCurrencies.length();
                String balance = null;
                for (int i = 0; i < length; i++) {
                    JSONObject currency = valueByCurrencies.getJSONObject(i);
                    if (zoneCurrency.equals(currency.getString("currencyISO"))) {
                        String value = currency.getString("value");
                        double payOut = 0;
                        if (!TextUtils.isEmpty(value)) {
                            payOut = Double.parseDouble(value);
                        }
                        balance = CurrencyUtils.roundNumber(zoneCurrency, payOut);
                        break;
                    }
                }
                DialogUtils.showMessageConfirm(activity, getString(R.string.cash_run_out, balance), R.string.close, R.string.check_balance,
                        () -> postEvent(new ScreenEvent(10)));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * An empty or missing banner list leaves both the stored banners and the overlay unchanged.
     */
    private void handleBannerAds(Object model) {
        BannerResponse response = BannerResponse.get(model);
        if (response.getResponse() != null && !response.getResponse().isEmpty()) {
            AppSettings.getInstance(getActivity()).addBanners(response);
            addAdsView();
        }
    }

    /**
     * Cycles the banner images into one ImageView and remembers the banner last shown, so a tap
     * runs that banner's action. It reads the outer adsView to show or hide the whole overlay.
     */
    public class BannerRotator {
        private List<AdBanner> banners;
        private ImageView imageView;
        private int bannerIndex = 0;
        private AdBanner currentBanner;
        private Disposable rotationDisposable;
        /**
         * Shows the overlay on a successful load and hides it on a failure. Returning false lets
         * Glide still place the result into the ImageView.
         */
        private RequestListener<String, GlideDrawable> imageLoadListener = new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean fromMemoryCache, boolean isFirstResource) {
                if (adsView != null && getActivity() != null) {
                    adsView.setVisibility(View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (adsView != null) {
                    adsView.setVisibility(View.GONE);
                }
                return false;
            }
        };

        /**
         * Leaves the bitmap as it is; getId supplies the string Glide uses in its cache key for
         * this transformation.
         */
        class XhdpiDensityTransform extends BitmapTransformation {
            XhdpiDensityTransform(Context context) {
                super(context);
            }

            @Override
            protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
                return bitmap;
            }

            @Override
            public String getId() {
                return "fixXHDPIDensity()";
            }
        }

        /**
         * A tap runs the current banner's action, chosen by its action text. A link opens a view
         * intent, and a link that cannot be opened is ignored. An email opens a chooser addressed
         * to the banner's text. A call without permission only asks for it, so the driver must tap
         * again once it is granted.
         */
        BannerRotator(ImageView imageView, List<AdBanner> banners) {
            this.banners = banners;
            this.imageView = imageView;
            imageView.setOnClickListener((view) -> {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                switch (currentBanner.getAction()) {
                    case "Link to website":
                        try {
                            Uri uri = Uri.parse(currentBanner.getTxtAction());
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e) {
                            // ignore banners whose link cannot be opened
                        }
                        break;
                    case "Send an email":
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{currentBanner.getTxtAction()});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                        break;
                    case "Make a call":
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, permissionRequestCode);
                        } else {
                            String uri = "tel: " + currentBanner.getTxtAction();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                            startActivity(intent);
                        }
                        break;
                }
            });
        }

        /**
         * Safe to call more than once; an already disposed subscription is left alone.
         */
        void cancelRotation() {
            if (rotationDisposable != null && !rotationDisposable.isDisposed()) {
                rotationDisposable.dispose();
            }
        }

        /**
         * The first tick comes after 100 ms and later ones every 5000 ms. Each tick loads the next
         * banner from the stored image base URL plus the banner's path. The index wraps, so with
         * three banners it goes 0, 1, 2, 0. Ticks after the activity is gone are skipped, and
         * errors are only logged.
         */
        void startRotation() {
            rotationDisposable = Observable.interval(100, 5000, TimeUnit.MILLISECONDS)
                    .compose(MapApiClient.apply())
                    .subscribe((t) -> {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        DeviceDatabase database = DeviceDatabase.getInstance(activity);
                        String url = database.getImageUrl() + banners.get(bannerIndex).getUrl();
                        Glide.with(activity)
                                .load(url)
                                .listener(imageLoadListener)
                                .transform(new XhdpiDensityTransform(activity))
                                .into(imageView);
                        currentBanner = banners.get(bannerIndex);
                        bannerIndex++;
                        if (bannerIndex > banners.size() - 1) {
                            bannerIndex = 0;
                        }
                    }, Throwable::printStackTrace);
        }
    }

    /**
     * Code 1 clears the queue state; any other code shows a server message. A JSON error is
     * logged.
     */
    private void handleLeaveQueue(Object model) {
        try {
            JSONObject object = (JSONObject) model;
            int code = object.getInt("code");
            if (code == 1) {
                resetQueueState();
            } else {
                DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all queue fields, resets the button and hides the queue views. It also stops the
     * chronometer and position poll and saves the not-joined state, so refreshDriverState will not
     * restore the queue.
     */
    private void resetQueueState() {
        inQueue = false;
        queueBaseTime = 0;
        elapsedTime = 0;
        btnStandQueue.setText(getString(R.string.stand_in_queue));
        btnStandQueue.setVisibility(View.VISIBLE);
        tvPosition.setVisibility(View.GONE);
        llDuration.setVisibility(View.GONE);
        tvDuration.stop();
        cancelPositionTimer();
        AppSettings.getInstance(getActivity()).setJoinQueue(false);
    }

    /**
     * Code 1 starts a fresh count from 0 and starts polling, then saves the joined state, queue id
     * and position for later restores. Code 0 and any other code show the join-failed message.
     */
    private void handleJoinQueue(Object model) {
        try {
            JSONObject object = (JSONObject) model;
            int code = object.getInt("code");
            switch (code) {
                case 0:{
                    DialogUtils.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
                }
                case 1:{
                    String position = object.getString("position");
                    inQueue = true;
                    queueBaseTime = 0;
                    elapsedTime = 0;
                    tvPosition.setVisibility(View.VISIBLE);
                    llDuration.setVisibility(View.VISIBLE);
                    tvPosition.setText(getString(R.string.position, position));
                    btnStandQueue.setText(getString(R.string.leave_queue));
                    startDurationTimer();
                    startPositionTimer();

                    FragmentActivity activity = getActivity();
                    AppSettings.getInstance(activity).updateOperation(true,
                            object.getString("queueId"),
                            position);

                    DialogUtils.showMessage(activity, String.format(getString(R.string.join_queue_ok), position));
                    break;
                }
                default:{
                    DialogUtils.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the pause on to the map view.
     */
    @Override
    public void onPause() {
        if (map != null) {
            map.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        tvDuration.stop();
        // store the elapsed queue time so the duration timer can resume from it
        AppSettings.getInstance(getActivity()).updateDuration(elapsedTime, SystemClock.elapsedRealtime());
        // Backdates the base by the time already counted: elapsed 120,000 ms at now 500,000 gives
        // base 380,000. On restart the count therefore includes the time spent stopped.
        queueBaseTime = SystemClock.elapsedRealtime() - elapsedTime;
        wasStopped = true;
        cancelPositionTimer();
        super.onStop();
    }

    /**
     * After shutdownNow no further position polls run.
     */
    @Override
    public void onDestroy() {
        if (geoCodingService != null) {
            geoCodingService.clean();
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Passes the resume on to the map view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
    }

    /**
     * Restarts the chronometer after a stop; the position poll restarts only while queued.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (wasStopped) {
            startDurationTimer();
            if (inQueue) {
                startPositionTimer();
            }
        }
        wasStopped = false;
    }

    /**
     * cancel(true) also interrupts a poll that is running.
     */
    private void cancelPositionTimer() {
        if (positionTimerTask != null) {
            positionTimerTask.cancel(true);
            positionTimerTask = null;
        }
    }

    /**
     * Cancels first so only one schedule exists; the first poll runs after 100 ms, then every
     * 60,000 ms.
     */
    private void startPositionTimer() {
        cancelPositionTimer();
        positionTimerTask = executor.scheduleAtFixedRate(positionRefresher, 100, 60000, TimeUnit.MILLISECONDS);
    }

    /**
     * Parses the array with Gson; a null or empty array becomes a null list. The flag is cleared
     * before the call, so an empty result shows the empty-list message instead of fetching again.
     */
    private void handleQueueList(Object model) {
        JSONArray array = (JSONArray) model;
        List<QueueItem> queueItems = null;
        if (array != null && array.length() > 0) {
            queueItems = new Gson().fromJson(array.toString(), new TypeToken<List<QueueItem>>() {
            }.getType());
        }
        if (queueRequested) {
            queueRequested = false;
            showQueueList(queueItems);
        }
    }

    /**
     * Opens a single-choice dialog with item 0 selected by default. The choice is kept in a
     * one-element array because the lambdas can only capture effectively final locals. A null or
     * empty list fetches the list when one was requested, and otherwise shows the empty message.
     */
    private void showQueueList(List<QueueItem> queueItems) {
        if (queueItems != null && !queueItems.isEmpty()) {
            final int[] selectedIndex = new int[1];
            FragmentActivity activity = getActivity();
            final QueueAdapter queueAdapter = new QueueAdapter(activity, queueItems);
            DialogUtils.getBuilder(activity).setTitle(getString(R.string.queuing))
                    .setSingleChoiceItems(queueAdapter, 0, (di, i) -> {
                        selectedIndex[0] = i;
                        queueAdapter.setSelectedIndex(i);
                    })
                    .setPositiveButton(R.string.queue, (di, i) -> {
                        di.cancel();
                        QueueItem queueItem = queueAdapter.getItem(selectedIndex[0]);
                        if (queueItem != null) {
                            requestJoinQueue(queueItem.getId());
                        }
                    })
                    .setNegativeButton(R.string.cancel, (di, i) -> di.cancel())
                    .create().show();
        } else {
            if (queueRequested) {
                // no queue list loaded yet: fetch it
                requestQueueList();
            } else {
                DialogUtils.showMessage(getActivity(), getString(R.string.list_queue_empty));
            }
        }
    }

    /**
     * Code 1 completes the hailing booking from the reply's bookId, tip and request flags and
     * marks it as a started trip. It then clears queue and trip state, stores the booking, clears
     * isProcessingHailing, runs onPickUp and opens the trip screen. Codes 2, 3 and -1 show their
     * own messages; any other code shows a server message.
     */
    private void handleCabHailing(Object model) {
        try {
            JSONObject object = (JSONObject) model;
            int code = object.getInt("code");
            switch (code) {
                case 1: {
                    FragmentActivity activity = getActivity();
                    AppSettings settings = AppSettings.getInstance(activity);
                    VehicleInfo vehicle = settings.getVehicle();
                    String fleetId = DeviceDatabase.getInstance(activity).getFleetId();

                    hailingBook.setBookId(object.getString("bookId"));
                    hailingBook.setTip(object.getDouble("tip"));
                    hailingBook.setIsStartTrip(true);
                    hailingBook.setStatus(3);
                    hailingBook.setVehicleType(vehicle.getType());
                    hailingBook.setFleetId(fleetId);

                    JSONObject request = object.getJSONObject("request");
                    if (request.has("serviceActive")) {
                        hailingBook.setServiceActive(request.getBoolean("serviceActive"));
                    }
                    if (request.has("services")) {
                        hailingBook.setServices(AddlService.get(request.getString("services")));
                    }

                    AppState.carInfoTrip = null;
                    settings.setJoinQueue(false);
                    settings.cleanTrackingAndMessage(hailingBook.getBookId());
                    settings.addBook(hailingBook);
                    AppState.isProcessingHailing = false;

                    onPickUp(hailingBook.getBookId());

                    requestStartTrip();
                    break;
                }
                case 2:{
                    DialogUtils.showMessage(getActivity(), R.string.driver_is_book_off);
                    break;
                }
                case 3:{
                    DialogUtils.showMessage(getActivity(), R.string.car_hailing_out_zone);
                    break;
                }
                case -1:{
                    DialogUtils.showMessage(getActivity(), R.string.error_car_hailing_off);
                    break;
                }
                default:{
                    DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts ScreenEvent(1); any exception from posting is logged.
     */
    private void requestStartTrip() {
        try {
            postEvent(new ScreenEvent(1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
