/*
 * Drives the driver's screen for one booking, from before the trip starts until the passenger is
 * picked up or the job ends. The booking is loaded by id from AppSettings, and refreshView draws
 * it. The driver can then start the trip, mark arrival, pick up, report a no-show, cancel, call or
 * message the passenger, check flight info or open navigation. Each server action goes out as a
 * SocketRequest with this fragment as receiver, and onSocketResponse dispatches on the action name
 * to update AppSettings and post ScreenEvents. Shared state is the current book, the no-show
 * countdown progress (saved on view destruction and restored on creation), and a static map
 * recording the last Arrived press.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ca.centrodyne.meter.BtMeterApplication;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionBarEvent;
import unnamed.AddlService;
import unnamed.AddlServicesAdapter;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.BookRefreshEvent;
import unnamed.BookUpdateEvent;
import unnamed.Booking;
import unnamed.CancelEvent;
import unnamed.CurrencyUtils;
import unnamed.DateFormatUtils;
import unnamed.DialogUtils;
import unnamed.DriverStatusEvent;
import unnamed.NoShowModel;
import unnamed.NoShowResponse;
import unnamed.NotificationHelper;
import unnamed.PickUpResponse;
import unnamed.QuickActionPopup;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.StringUtils;

/**
 * Almost every method dereferences book, so onViewCreated leaves the screen through returnToList
 * before any of them run when no booking can be loaded.
 */
public class PickUpFragment extends BaseFragment {

    /**
     * Passed to requestPermissions in callPassenger and matched in onRequestPermissionsResult to
     * resume the pending call.
     */
    private final int callPermissionRequestCode = 105;
    /** The number confirmed for a call that waits for the CALL_PHONE grant. */
    private String phoneToCall;

    /**
     * Static, so it outlives any one view and is shared by all instances. It holds the key "time"
     * (epoch milliseconds as a string) and the key "bookId". It is created lazily in refreshView,
     * which onViewCreated runs before any button of the view can be pressed.
     */
    public static HashMap<String, String> pressArriveTime;

    /**
     * The dialog that shows the no-show countdown. The timer's onFinish closes it if it is still
     * showing.
     */
    private Dialog noShowDialog;

    @BindView(R.id.drawable_affiliate) ImageView draw_affiliate;
    @BindView(R.id.drawable_ride_sharing) ImageView drawable_ride_sharing;
    @BindView(R.id.llDestination)
    LinearLayout llDestination;
    @BindView(R.id.ic_ex_des) ImageView ic_ex_des;

    @BindView(R.id.tvHourly) TextView mHourlyView;
    @BindView(R.id.tvNote) TextView mNoteView;
    @BindView(R.id.tvTo) TextView tvTo;
    @BindView(R.id.tvAddlPickup) TextView tvAddlPickup;
    @BindView(R.id.tvAddressExtraDestination) TextView tvAddressExtraDestination;
    /**
     * Looked up by hand in onViewCreated rather than bound, and checked for null before use in
     * refreshView.
     */
    private View containMeetView;
    @BindView(R.id.tvFlightInfo) TextView mFlightView;
    @BindView(R.id.tvAddressDestination) TextView tvAddressDestination;
    @BindView(R.id.tvAddressFrom) TextView mAddressFromView;
    @BindView(R.id.tvTimePickUp) TextView mTimePickUpView;
    @BindView(R.id.tvMeetGreet) TextView mMeetGreetView;
    @BindView(R.id.tvCustomerName) TextView mCustomerNameView;
    @BindView(R.id.tvEstimatePickUp) TextView tvEstimatePickUp;
    @BindView(R.id.llFlightInfo) LinearLayout llFlightInfo;
    @BindView(R.id.btnArrived) Button mButtonArrived;
    @BindView(R.id.startTrip) Button startTrip;
    @BindView(R.id.containCall) View mButtonCall;
    @BindView(R.id.containMsg) View mButtonMessage;

    @BindView(R.id.imvInfo) View imvInfo;

    @BindView(R.id.containPickUp) LinearLayout mContainPickUpView;

    /**
     * Kept so that the popup's own listener and onDestroyView can dismiss it.
     */
    private QuickActionPopup popupMenu;

    /**
     * Posted on the Arrived button after a delay to undo the dimmed, unclickable state set by
     * onArrivedClick or refreshView. The null check covers a run after the bound view reference is
     * gone.
     */
    private Runnable enableArrivedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mButtonArrived != null) {
                mButtonArrived.setAlpha(1.0f);
                mButtonArrived.setClickable(true);
            }
        }
    };
    private Booking book;
    /**
     * Settings value in seconds, converted in onViewCreated (for example 30 becomes 30000). It
     * stays 0 until then.
     */
    private int arriveLimitMs = 0;
    /**
     * Milliseconds of the no-show countdown already used up. Each timer tick updates it,
     * onDestroyView saves it per booking, and onViewCreated reloads it. While it is 0, the
     * "arrive" response knows no countdown is running yet.
     */
    private long countdownElapsed = 0;
    private CountDownTimer countDownTimer;
    /**
     * Set only by showNoShowDialog. While it is null, the timer keeps counting without showing
     * anything.
     */
    private TextView durationView;
    private boolean ignoreNextResume = false;
    /**
     * Masked number delivered by updateMaskedPhone. onCallClick prefers it over the booking's own
     * phone.
     */
    private String passengerPhone;

    @Override
    protected int getLayoutResId() {
        return R.layout.pickup_activity;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        containMeetView = ButterKnife.findById(view, R.id.containMeet);
        View btnMeetGreat = ButterKnife.findById(view, R.id.btnMeetGreat);
        if (btnMeetGreat != null) {
            btnMeetGreat.setOnClickListener(v -> openMeetGreet());
        }

        Activity activity = getActivity();

        String bookId = null;

        // Saved state takes priority over arguments so the same booking comes back after
        // re-creation. onSaveInstanceState writes the id under the same key.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookId");
        } else if (getArguments() != null) {
            bookId = getArguments().getString("bookId");
        }

        if (bookId != null) {
            book = AppSettings.getInstance(activity).getBooking(bookId);
        }

        // Covers both a missing id and an id with no stored booking.
        if (book == null) {
            returnToList();
            return;
        }

        arriveLimitMs = 1000 * AppSettings.getInstance(activity).getArriveValue();

        NoShowModel model = AppSettings.getInstance(activity).getNoShowModel();
        // The countdown resumes only for a started trip (status 2) where the driver has arrived.
        // For example, a 5-minute countdown with 120000 ms already used restarts with 180000 ms
        // left.
        if (model != null && model.isApplyCountDown() && isStartedAndArrived()) {
            //  restore the no-show countdown if needed
            countdownElapsed = AppSettings.getInstance(activity).getArrived(bookId);
            startCountdown(model.getCountdownDuration());
        }

        assert activity != null;

        //  cancel the pending notification for this book
        NotificationManager nManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null) {
            // The notification for this booking is posted under tag "direct_tag" with the numeric
            // booking id. parseInt throws NumberFormatException for a non-numeric id.
            nManager.cancel("direct_tag", Integer.parseInt(book.getBookId()));
        }

        // Runs last because refreshView reads arriveLimitMs, which is set above.
        refreshView();
    }

    /**
     * Re-reads the booking so later actions use the stored copy, for example one deleted by
     * handleNoShowResponse. The view is not redrawn here; that happens through BookUpdateEvent.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (book != null)
            book = AppSettings.getInstance(getContext()).getBooking(book.getBookId());

        if (book == null) {
            returnToList();
        }

        ignoreNextResume = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No Show and Cancel share one menu; QuickActionView enables No Show once it applies.
        if (book != null) {
            inflater.inflate(R.menu.noshow_cancel, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the No Show item is handled here. Other items, including anything the base class
        // adds, go to super.
        if (item.getItemId() == R.id.actionNoShow) {
            onNoShowMenuClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Status 2 is the status that a successful startTrip response sets in handleStartTripResponse.
     */
    private boolean isStartedAndArrived() {
        return book.getStatus() == 2 && book.isArrived();
    }

    /**
     * Decides whether No Show is enabled. An inactive model disables it. A model without a
     * countdown, or no model at all, enables it once the trip has started. A model with a
     * countdown enables it only after the trip has started and the driver has arrived. The popup
     * is anchored to the menu item's view in the activity.
     */
    public void onNoShowMenuClick() {
        View dropDown = findActivityView(R.id.actionNoShow);
        popupMenu = new QuickActionPopup(dropDown);

        QuickActionView actionView;
        NoShowModel model = AppSettings.getInstance(getActivity()).getNoShowModel();

        if (model != null) {
            if (!model.isActive()) {
                actionView = new QuickActionView(getActivity(), false);
            } else if (!model.isApplyCountDown()) {
                actionView = new QuickActionView(getActivity(), book.isStartTrip());
            } else {
                actionView = new QuickActionView(getActivity(), isStartedAndArrived());
            }
        } else {
            actionView = new QuickActionView(getActivity(), book.isStartTrip());
        }

        actionView.setListener(new QuickActionView.Listener() {
            @Override
            public void onNoShow() {
                handleNoShow();
                popupMenu.dismiss();
            }

            @Override
            public void onCancel() {
                confirmCancel();
                popupMenu.dismiss();
            }
        });
        popupMenu.setContentView(actionView);
        popupMenu.showLikePopDownMenu();
    }

    /**
     * For action 4, the event's booking replaces the current one and the view is redrawn, but only
     * when the ids match or no booking is loaded. Action 6 closes any open progress or message and
     * posts ScreenEvent(1).
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void updateBook(BookUpdateEvent event) {
        switch (event.getAction()) {
            case 4:
                Booking eventBook = (Booking) event.getObject();
                if (book == null || book.getBookId().equals(eventBook.getBookId())) {
                    book = eventBook;
                    refreshView();
                }
                break;
            case 6:
                DialogUtils.closeMessage();
                postEvent(new ScreenEvent(1));
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void updateActionBar(ActionBarEvent event) {
        // Action 1 posts the same ScreenEvent(4) that returnToList uses.
        switch (event.getAction()) {
            case 1:
                postEvent(new ScreenEvent(4));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (book != null) {
            // Stored as a Serializable String, so getString in onViewCreated reads it back.
            outState.putSerializable("bookId", book.getBookId());
        }
        super.onSaveInstanceState(outState);
    }

    @OnClick(R.id.btnNavigate)
    void onNavigationClick() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            throw new AssertionError();
        }

        // A result of 0 skips the chooser and opens the in-app NavigationActivity directly. Any
        // other value shows showNavigationChooser.
        int option = AppSettings.getInstance(activity).checkMultiNavigation();
        if (option == 0) {
            startActivity(NavigationActivity.getIntent(activity, book.getBookId(), false, false));
        } else {
            showNavigationChooser();
        }
    }

    private void showNavigationChooser() {
        Activity activity = getActivity();

        if (activity == null) {
            throw new AssertionError();
        }

        final AlertDialog.Builder alertDialog = DialogUtils.getBuilder(activity);
        alertDialog.setTitle(getString(R.string.select_navigation));
        // The index of the chosen item follows R.array.navigation_option: 0 opens in-app
        // navigation, 1 opens a maps URL, and 2 opens Waze.
        alertDialog.setItems(R.array.navigation_option, (dialog, which) -> {
            switch (which) {
                case 0:
                    FragmentActivity act = getActivity();
                    if (act == null) return;
                    startActivity(NavigationActivity.getIntent(act, book.getBookId(), false, false));
                    dialog.cancel();
                    break;
                case 1:
                    if (getActivity() == null) return;
                    try {
                        if (book != null) {
                            // For status 5, the URL only queries the pickup coordinates. For other
                            // statuses, the route starts at the current location when one is
                            // available.
                            if (book.getStatus() == 5) {
                                String map = "http://maps.google.com/maps?q=" + book.getPickup().getLatLngString();
                                Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                                navigation.setPackage("com.google.android.apps.maps");
                                // setPackage restricts the intent to the Google Maps app. If that
                                // app cannot resolve it, the same URL goes to any app that handles
                                // it.
                                if (navigation.resolveActivity(activity.getPackageManager()) != null) {
                                    startActivity(navigation);
                                } else {
                                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map)));
                                }
                            } else {
                                forwardLocation(location -> {
                                    // With a fix at 1.5,2.5 this builds
                                    // "saddr=1.5,2.5&daddr=<pickup>&output=classic&dg=brw".
                                    // Without a fix, the saddr part is left out.
                                    String map = "https://maps.google.com/maps?" + (location != null ? "saddr="
                                            + location.getLatitude() + "," + location.getLongitude() + "&" : "") + "daddr=" + book.getPickup().getLatLngString() + "&output=classic&dg=brw";
                                    Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                                    navigation.setPackage("com.google.android.apps.maps");
                                    if (navigation.resolveActivity(activity.getPackageManager()) != null) {
                                        startActivity(navigation);
                                    } else {
                                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map)));
                                    }
                                });
                            }
                        }
                        // Reached only when nothing above threw. For statuses other than 5, it can
                        // run before the location callback has fired.
                        dialog.cancel();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2:
                    FragmentActivity act2 = getActivity();
                    if (act2 == null) return;

                    if (AppUtils.isWazeInstalled(act2)) {
                        forwardLocation(location -> {
                            if (book != null) {
                                String map = "waze://";
                                // With status 5 and a fix, Waze is centered on the current location
                                // at zoom 10. Otherwise it navigates to the pickup.
                                if (book.getStatus() == 5 && location != null) {
                                    map = "waze://?ll=" + location.getLatitude() + ","
                                            + location.getLongitude() + "&z=10";
                                } else {
                                    map += "?ll=" + book.getPickup().getLatLngString()
                                            + "&navigate=yes";
                                }
                                Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
                                startActivity(navigation);
                            }
                        });
                    } else {
                        try {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.waze")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
                        }
                    }
                    break;
            }
        }).setPositiveButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    void openMeetGreet() {
        // Passes the passenger name and the localized status label of the booking.
        startActivity(MeetGreatActivity.getIntent(getActivity(), book.getPsgName(), getString(book.getStatusString())));
    }

    @OnClick(R.id.containCall)
    void onCallClick() {
        try {
            // Prefers the masked number from getMaskedPhoneNumber and falls back to the booking's
            // phone. If both are empty, a toast is shown. Otherwise a confirm dialog titled with
            // the number dials it on confirmation.
            String phone = passengerPhone;
            if (TextUtils.isEmpty(passengerPhone)) {
                phone = book.getPsgPhone();
            }
            if (TextUtils.isEmpty(phone)) {
                DialogUtils.showToast(getActivity(), R.string.none_phone, false);
            } else {
                String finalPhone = phone;
                DialogUtils.showMessageTitleConfirm(getActivity(), phone, R.string.cancel, R.string.call, () -> callPassenger(finalPhone));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dials right away when CALL_PHONE is already granted. Otherwise it keeps the number in
     * phoneToCall and asks for the permission, and onRequestPermissionsResult calls back here once
     * the permission is granted.
     */
    private void callPassenger(String phone) {
        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            String uri = "tel: " + phone;
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            startActivity(callIntent);
        } else {
            phoneToCall = phone;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After the grant, the call goes to the number that led to the request.
        if(requestCode == callPermissionRequestCode && permissions.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            callPassenger(phoneToCall);
        } else {
            // Denials and unrelated request codes go to super, so no call is made.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing without an activity or a no-show model. Without a countdown it asks for
     * confirmation straight away. With a countdown, the remaining time is duration × 60000 −
     * countdownElapsed. For example, 5 minutes with 100000 ms used leaves 200000 ms, which is
     * above 150, so the countdown dialog is shown instead. Only when 150 ms or less remains does
     * the no-show go to confirmation.
     */
    void handleNoShow() {
        FragmentActivity activity = getActivity();

        if (activity == null) return;

        NoShowModel model = AppSettings.getInstance(activity).getNoShowModel();
        if (model == null) return;

        if (model.isApplyCountDown()) {
            if (model.getCountdownDuration() * 60L * 1000 - countdownElapsed > 150) {
                showNoShowDialog(model.getCountdownDuration());
            } else {
                confirmNoShow();
            }
        } else {
            confirmNoShow();
        }
    }

    private void showNoShowDialog(long duration) {
        Activity activity = getActivity();
        if (activity == null) return;
        View noShowView = activity.getLayoutInflater().inflate(R.layout.noshow_dialog, null, false);
        // durationView is set before startCountdown so that the first tick already writes into
        // this dialog.
        durationView = ButterKnife.findById(noShowView, R.id.tvDuration);
        // Restarts the timer from countdownElapsed, not from zero, so reopening the dialog shows
        // the true time left.
        startCountdown(duration);
        final AlertDialog.Builder dialogBuilder = DialogUtils.getBuilder(activity);
        noShowDialog = dialogBuilder
                .setView(noShowView)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Any running timer is cancelled first, so only one timer writes countdownElapsed. duration is
     * in minutes. With duration 5 and 60000 ms used, the timer runs for 240000 ms, and a tick
     * reporting 239990 ms left sets countdownElapsed to 60010.
     */
    private void startCountdown(long duration) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        final long durationMs = duration * 60 * 1000;
        // Ticks every 10 ms. onFinish does not touch countdownElapsed, so after expiry it keeps
        // the last tick's value, which can be a few ms short of durationMs. The 150 ms margin in
        // handleNoShow still counts that as expired.
        countDownTimer = new CountDownTimer(durationMs - countdownElapsed, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownElapsed = durationMs - millisUntilFinished;
                if (durationView != null) {
                    String min = DateFormatUtils.getMin(millisUntilFinished);
                    durationView.setText(min);
                }
            }

            @Override
            public void onFinish() {
                if (noShowDialog != null && noShowDialog.isShowing()) {
                    noShowDialog.cancel();
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * After confirmation and a location lookup, this sends "noShow" with geo as [longitude,
     * latitude]. The geo is left out when there is no fix. The reply goes to handleNoShowResponse.
     */
    private void confirmNoShow() {
        DialogUtils.showMessageConfirm(getActivity(), R.string.confirm_no_show, () -> {
            if (book == null) {
                returnToList();
                return;
            }
            forwardLocation(location -> {
                try {
                    JSONObject object = new JSONObject().put("bookId", book.getBookId());
                    JSONArray geos = new JSONArray();
                    if (location != null) {
                        geos.put(location.getLongitude());
                        geos.put(location.getLatitude());
                        object.put("geo", geos);
                    }
                    sendSocketRequest(object, "noShow");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        });
    }

    @OnClick(R.id.startTrip)
    void onStartTripClick() {
        Activity activity = getActivity();
        DialogUtils.showMessageConfirm(activity, R.string.confirm_start_trip, () -> {
            forwardLocation(location -> {
                try {
                    // The progress is shown here rather than through the two-argument
                    // sendSocketRequest helper, which is why the request below is built directly.
                    DialogUtils.showProgress(activity);
                    if (book == null) {
                        returnToList();
                        return;
                    }

                    // geo is [longitude, latitude] and is left out when there is no fix. The reply
                    // is handled by handleStartTripResponse.
                    JSONObject object = new JSONObject().put("bookId", book.getBookId());
                    if (location != null) {
                        JSONArray geos = new JSONArray();
                        geos.put(location.getLongitude());
                        geos.put(location.getLatitude());
                        object.put("geo", geos);
                    }
                    sendSocketRequest(new SocketRequest(object, "startTrip", this));
                } catch (JSONException e) {
                    // No request went out, so no response will close the progress shown above.
                    DialogUtils.closeMessage();
                    e.printStackTrace();
                }
            });

        });
    }

    void confirmCancel() {
        DialogUtils.showMessageConfirm(getActivity(), R.string.comfirm_cancel, () -> {
            // sendCancelRequest shows its own pending progress and sends the request.
            sendCancelRequest();
        });
    }

    @OnClick(R.id.btnArrived)
    protected void onArrivedClick() {
        // The arrive is refused while isNotCompleteBook holds. The same guard protects
        // onPickUpClick.
        if (AppSettings.getInstance(getContext()).isNotCompleteBook()) {
            DialogUtils.showMessage(getActivity(), R.string.error_arrived);
            return;
        }
        // The button is dimmed and made unclickable before the request goes out, which blocks
        // repeated taps. It comes back only through enableArrivedRunnable.
        mButtonArrived.setClickable(false);
        mButtonArrived.setAlpha(0.3f);

        forwardLocation(location -> {
            try {
                JSONObject object = new JSONObject().put("bookId", book.getBookId());
                // The two arrays use opposite orders: arriveGeo is [longitude, latitude], while
                // f1Geo is [latitude, longitude, bookId]. Without a fix, "arrive" carries no geo
                // and "f1" carries an empty array.
                JSONArray f1Geo = new JSONArray();
                JSONArray arriveGeo = new JSONArray();
                if (location != null) {
                    arriveGeo.put(location.getLongitude());
                    arriveGeo.put(location.getLatitude());
                    f1Geo.put(location.getLatitude());
                    f1Geo.put(location.getLongitude());
                    object.put("geo", arriveGeo);
                    f1Geo.put(book.getBookId());
                }
                sendSocketRequest(object, "arrive");
                // A null receiver means no response to "f1" comes back to onSocketResponse. Mode
                // 15 is also used by sendCancelRequest.
                SocketRequest socketRequest = new SocketRequest(f1Geo, "f1", null);
                socketRequest.setMode(15);
                sendSocketRequest(socketRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The press time is recorded synchronously, not when the server answers. refreshView reads
        // it to keep the button disabled across view re-creation.
        String timestamp = String.valueOf(System.currentTimeMillis());
        pressArriveTime.put("time", timestamp);
        pressArriveTime.put("bookId", book.getBookId());
        // With no arrive limit, no re-enable is scheduled, and the button stays disabled.
        if (AppSettings.getInstance(getActivity()).isArriveLimit()) {
            mButtonArrived.postDelayed(enableArrivedRunnable, arriveLimitMs);
        }
    }

    @OnClick(R.id.containMsg)
    protected void onMessagesClick() {
        // Opens the messages screen for the current booking with request code 1001.
        Intent intent = new Intent(getActivity(), MessagesActivity.class);
        intent.putExtra("bookId", book.getBookId());
        startActivityForResult(intent, 1001);
    }

    @OnClick(R.id.containPickUp)
    protected void onPickUpClick() {
        Activity activity = getActivity();
        AppSettings appSettings = AppSettings.getInstance(activity);
        if (appSettings.isNotCompleteBook()) {
            DialogUtils.showMessage(activity, R.string.error_arrived);
            return;
        }
        // When a hardware meter is required, this handler sends nothing and only shows a message.
        // The message depends on whether the meter is connected (state 3 or the meter application
        // reports a connection). callSocketPickUpWithMeter is the method that sends a pickup
        // without confirmation.
        if (appSettings.getHardwareMeter() && appSettings.isForceMeter()) {
            int connected = getHardwareConnectionState();
            if (connected != 3 && !BtMeterApplication.getAppInstance().isMeterConnected()) {
                DialogUtils.showMessage(activity, R.string.printer_not_connect_start_trip);
            } else {
                DialogUtils.showMessage(activity, R.string.printer_connect_start_trip);
            }
        } else {
            DialogUtils.showMessageConfirm(activity, R.string.confirm_pick_up, () -> {
                forwardLocation(location -> {
                    try {
                        // Raised before sending. It is lowered on a JSON failure here or at the
                        // end of handlePickUpResponse.
                        AppState.isProcessingDropOff = true;
                        JSONObject object = new JSONObject().put("bookId", book.getBookId());
                        if (location != null) {
                            JSONArray geos = new JSONArray();
                            geos.put(location.getLongitude());
                            geos.put(location.getLatitude());
                            object.put("geo", geos);
                            // OTWdistance is the distance of the recorded on-the-way waypoints for
                            // this booking. It is sent only when there is a location fix.
                            object.put("OTWdistance", AppSettings.getInstance(activity).getListWayPointsOTW(book.getBookId()).getDistance());
                        }
                        sendSocketRequest(object, "pickup");
                    } catch (JSONException e) {
                        AppState.isProcessingDropOff = false;
                        e.printStackTrace();
                    }
                });
            });
        }
    }

    @OnClick(R.id.imvInfo)
    void onFlightInfoClick() {
        requestFlightInfo();
    }

    /**
     * Sends nothing when the booking has no ident, the same condition under which refreshView
     * hides the info icon. The reply is shown by showFlightInfoDialog.
     */
    private void requestFlightInfo() {
        try {
            if (!TextUtils.isEmpty(book.getIdent())) {
                JSONObject object = new JSONObject();
                object.put("ident", book.getIdent());
                object.put("departuretime", book.getDepartureTime());
                sendSocketRequest(new SocketRequest(object, "getFlightInfo", this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "pickup" with only the booking id, with no confirmation and no location. When no
     * booking is loaded, it uses the first stored booking, so the store must hold at least one.
     * The reply goes to handlePickUpResponse like the confirmed path.
     */
    public void callSocketPickUpWithMeter() {
        try {
            AppState.isProcessingDropOff = true;
            Activity activity = getActivity();
            DialogUtils.showProgress(activity);
            if (book == null) {
                book = AppSettings.getInstance(activity).getBook().get(0);
            }
            JSONObject object = new JSONObject().put("bookId", book.getBookId());
            sendSocketRequest(new SocketRequest(object, "pickup", this));
        } catch (JSONException e) {
            AppState.isProcessingDropOff = false;
            e.printStackTrace();
        }
    }

    /**
     * Shows progress and then sends with this fragment as receiver. onSocketResponse closes the
     * progress for every action that uses this helper.
     */
    private void sendSocketRequest(Object data, String action) {
        DialogUtils.showProgress(getActivity());
        sendSocketRequest(new SocketRequest(data, action, this));
    }

    @Override
    public void onSocketResponse(String action, SocketResponse response) {
        // An unsuccessful response closes the progress its request showed and goes no further.
        // The masked number is asked for in the background, with no progress of its own.
        if (!response.isSuccess()) {
            if (!"getMaskedPhoneNumber".equals(action)) {
                DialogUtils.closeMessage();
            }
            return;
        }
        switch (action) {
            case "arrive":
                DialogUtils.closeMessage();
                // The countdown starts only if none is running or was restored. A restored
                // countdownElapsed above 0 leaves the existing timer alone.
                if (countdownElapsed == 0) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    NoShowModel model = AppSettings.getInstance(activity).getNoShowModel();
                    if (model != null && model.isApplyCountDown()) {
                        //  start countdown if needed
                        startCountdown(model.getCountdownDuration());
                    }
                }

                // Marks arrival both on the in-memory booking and in AppSettings, then asks other
                // screens to refresh.
                book.setIsArrived(true);
                AppSettings.getInstance(getActivity()).updateStatus(book.getBookId(), true);
                bus.post(new BookRefreshEvent());
                break;
            case "pickup":
                DialogUtils.closeMessage();
                handlePickUpResponse(response.getModel());
                break;
            case "noShow":
                DialogUtils.closeMessage();
                handleNoShowResponse(response.getModel());
                break;
            case "startTrip":
                DialogUtils.closeMessage();
                handleStartTripResponse(response.getModel());
                break;
            case "getMaskedPhoneNumber":
                updateMaskedPhone(response.getModel());
                break;
            case "getFlightInfo":
                showFlightInfoDialog(response.getModel());
                break;
            default: break;
        }
    }

    /**
     * The model is the flight JSON object, and its times are seconds since the epoch, multiplied
     * by 1000 for Date. A missing or empty terminal or gate shows as "--", so terminal "B" with no
     * gate gives "B - --". Scheduled departure and estimated arrival fall back to the booking's
     * own times. A JSONException stops filling the remaining fields, but the dialog still opens.
     */
    private void showFlightInfoDialog(Object model) {
        JSONObject jsonObject = (JSONObject) model;
        Activity activity = getActivity();
        if (activity != null) {
            View flightInfoView = activity.getLayoutInflater().inflate(R.layout.dialog_flight_info, null, false);
            TextView tv_air_name = ButterKnife.findById(flightInfoView, R.id.tv_air_name);
            TextView tv_to_from = ButterKnife.findById(flightInfoView, R.id.tv_to_from);
            TextView tv_status = ButterKnife.findById(flightInfoView, R.id.tv_status);
            TextView tv_schedule_departure = ButterKnife.findById(flightInfoView, R.id.tv_schedule_departure);
            TextView tv_schedule_arrival = ButterKnife.findById(flightInfoView, R.id.tv_schedule_arrival);
            TextView tv_estimated_departure = ButterKnife.findById(flightInfoView, R.id.tv_estimated_departure);
            TextView tv_estimated_arrival = ButterKnife.findById(flightInfoView, R.id.tv_estimated_arrival);
            TextView tv_gate_departure = ButterKnife.findById(flightInfoView, R.id.tv_gate_departure);
            TextView tv_gate_arrival = ButterKnife.findById(flightInfoView, R.id.tv_gate_arrival);
            try {
                tv_air_name.setText(book.getAirlineAndFlight());
                String terminal = !jsonObject.has("terminal_orig") || TextUtils.isEmpty(jsonObject.getString("terminal_orig")) ? "--" : jsonObject.getString("terminal_orig");
                String gate = !jsonObject.has("gate_orig") || TextUtils.isEmpty(jsonObject.getString("gate_orig")) ? "--" : jsonObject.getString("gate_orig");
                tv_gate_departure.setText(String.format("%s - %s", terminal, gate));
                terminal = !jsonObject.has("terminal_dest") || TextUtils.isEmpty(jsonObject.getString("terminal_dest")) ? "--" : jsonObject.getString("terminal_dest");
                gate = !jsonObject.has("gate_dest") || TextUtils.isEmpty(jsonObject.getString("gate_dest")) ? "--" : jsonObject.getString("gate_dest");
                tv_gate_arrival.setText(String.format("%s - %s", terminal, gate));
                SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("h:mm aa, MMM dd yyyy", Locale.getDefault());
                if(jsonObject.has("filed_departuretime") && jsonObject.getLong("filed_departuretime") > 0){
                    tv_schedule_departure.setText(mSimpleDateFormat.format(new Date(jsonObject.getLong("filed_departuretime") * 1000)));
                } else {
                    tv_schedule_departure.setText(mSimpleDateFormat.format(new Date(book.getDepartureTime() * 1000L)));
                }
                if(jsonObject.has("actualdeparturetime") && jsonObject.getLong("actualdeparturetime") > 0){
                    tv_estimated_departure.setText(mSimpleDateFormat.format(new Date(jsonObject.getLong("actualdeparturetime") * 1000)));
                }

                if(jsonObject.has("estimatedarrivaltime") && jsonObject.getLong("estimatedarrivaltime") > 0){
                    tv_estimated_arrival.setText(mSimpleDateFormat.format(new Date(jsonObject.getLong("estimatedarrivaltime") * 1000)));
                } else {
                    tv_estimated_arrival.setText(mSimpleDateFormat.format(new Date(book.getArrivalTime() * 1000L)));
                }
                if(jsonObject.has("histories")){
                    JSONArray histories = jsonObject.getJSONArray("histories");
                    if (histories != null && histories.length() > 0) {
                        //Get newest
                        JSONObject history = histories.getJSONObject(histories.length() - 1);
                        tv_to_from.setText(history.has("long_desc") ? history.getString("long_desc") : null);
                        String eventCode = history.getString("eventcode");
                        // The event code is shown in upper case, or "N/A" when it is empty.
                        tv_status.setText(!TextUtils.isEmpty(eventCode) ? eventCode.toUpperCase() : "N/A");
                        JSONObject flight = history.getJSONObject("flight");
                        if(flight.has("filed_arrivaltime") && flight.getLong("filed_arrivaltime") > 0){
                            tv_schedule_arrival.setText(mSimpleDateFormat.format(new Date(flight.getLong("filed_arrivaltime") * 1000)));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            final AlertDialog.Builder dialogBuilder = DialogUtils.getBuilder(activity);
            dialogBuilder
                    .setView(flightInfoView)
                    .setPositiveButton(R.string.close, (dialog, which) -> dialog.cancel())
                    .show();

        }
    }

    /**
     * Cleanup runs before super. Pending re-enables are removed, the popup is dismissed, and the
     * timer is stopped. countdownElapsed is saved under the booking id so that onViewCreated can
     * resume the countdown.
     */
    @Override
    public void onDestroyView() {
        if (mButtonArrived != null) {
            mButtonArrived.removeCallbacks(enableArrivedRunnable);
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (book != null)
            AppSettings.getInstance(getActivity()).setArrived(book.getBookId(), countdownElapsed);
        super.onDestroyView();
    }

    /**
     * The model is a JSON array whose first element is the masked number. If it is non-empty,
     * status 5 uses the number from AppSettings.getPhone, and any other status uses the masked
     * number. Either way the number is set on both book and passengerPhone, and the booking is not
     * saved back to AppSettings here. If the first element is empty or the array is empty,
     * bookings with status 2 or 5 show "name/ phone" in the customer view instead.
     */
    private void updateMaskedPhone(Object model) {
        try {
            JSONArray array = ((JSONArray) model);
            if (array.length() > 0 && !TextUtils.isEmpty(array.getString(0))) {
                if (book.getStatus() == 5) {
                    book.setPsgPhone(AppSettings.getInstance(getActivity()).getPhone());
                    passengerPhone = AppSettings.getInstance(getActivity()).getPhone();
                } else {
                    book.setPsgPhone(array.getString(0));
                    passengerPhone = array.getString(0);
                }
            } else {
                if (book.getStatus() == 2 || book.getStatus() == 5) {
                    mCustomerNameView.setText(String.format("%s/ %s", book.getPsgName(), book.getPsgPhone()));
                }
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A missing or unreadable code stays 0 and falls to the generic error message. Code 1 marks
     * the booking started with status 2, saves it, clears queue joining, removes the reminder
     * notification and posts ScreenEvent(1, id). It also sets showNavigate and saves it, so
     * launchNavigationIfNeeded can open navigation once. Codes 2 and 3 show their own messages.
     */
    private void handleStartTripResponse(Object model) {
        JSONObject msg = (JSONObject) model;
        int returnCode = 0;
        try {
            returnCode = msg.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (returnCode) {
            case 1:
                book.setStatus(2);
                book.setIsStartTrip(true);
                FragmentActivity activity = getActivity();
                AppSettings appSettings = AppSettings.getInstance(activity);
                appSettings.updateStatusAndStartTrip(book.getBookId(), 2);
                appSettings.setJoinQueue(false);
                assert activity != null;
                //  remove remind message
                NotificationHelper.deleteRemind(activity, book.getBookId());
                postEvent(new ScreenEvent(1, book.getBookId()));
                book.setShowNavigate(true);
                AppSettings.getInstance(activity).updateBook(book);

                launchNavigationIfNeeded();

                break;
            case 2:
                DialogUtils.showMessage(getActivity(), R.string.has_other_job);
                break;
            case 3:
                DialogUtils.showMessage(getActivity(), R.string.driver_is_book_off);
                break;
            default:
                DialogUtils.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onCancelResponse(CancelEvent event) {
        // The event object must be an Integer. Action 1 returns to the list only while the trip
        // has not started. Action 2 tells the driver that the customer cancelled and returns once
        // the message is dismissed. Action 3 reports the timeout and offers a call to the number
        // from AppSettings.getPhone or continuing the ride. Choosing to continue does nothing.
        int action = (int) event.getObject();
        switch (action) {
            case 1:
                if (!book.isStartTrip()) {
                    DialogUtils.closeMessage();
                    returnToList();
                }
                break;
            case 2:
                //  cancel by customer
                DialogUtils.showMessage(getActivity(), R.string.inform_job_cancel_as_customer, () -> {
                    returnToList();
                });
                break;
            case 3:
                //  timeout
                FragmentActivity activity = getActivity();
                DialogUtils.showMessageConfirm(activity, R.string.inform_job_overtime_cancel, R.string.call, R.string.continue_ride, () -> {
                    try {
                        callPassenger(AppSettings.getInstance(activity).getPhone());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }, () -> {
                    //  no handling needed
                });
                break;
            default:
                DialogUtils.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }

    }

    private void returnToList() {
        // ScreenEvent(4) is the same event that ActionBarEvent action 1 forwards.
        postEvent(new ScreenEvent(4));
    }

    private void refreshView() {
        if (pressArriveTime == null) {
            pressArriveTime = new HashMap<>();
        }
        // Defaulting to arriveLimitMs means no delay when the button was never pressed for this
        // booking. With a 30000 ms limit pressed 10000 ms ago, the button is disabled and
        // re-enabled after 20000 ms. Under 1000 ms remaining, it is left enabled. A limit of 0
        // never disables it.
        long betweenTime = arriveLimitMs;
        if (!TextUtils.isEmpty(pressArriveTime.get("time")) && book.getBookId().equals(pressArriveTime.get("bookId"))) {
            betweenTime = System.currentTimeMillis() - Long.valueOf(pressArriveTime.get("time"));
        }
        Activity activity = getActivity();
        assert activity != null;
        // With the arrive limit off, an arrived booking keeps Arrived disabled for good. With the
        // limit on, only the time since the last press matters.
        if (!AppSettings.getInstance(activity).isArriveLimit() && book.isArrived()) {
            mButtonArrived.setClickable(false);
            mButtonArrived.setAlpha(0.3f);
        } else {
            if (betweenTime < arriveLimitMs - 1000) {
                mButtonArrived.setClickable(false);
                mButtonArrived.setAlpha(0.3f);
                mButtonArrived.postDelayed(enableArrivedRunnable, arriveLimitMs - betweenTime);
            }
        }

        // Posted on every redraw, including those caused by BookUpdateEvent.
        bus.post(new BookRefreshEvent());
        mCustomerNameView.setText(book.getPsgName());

        if (book.getRank() == 1) {
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
        } else {
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (book.getPricingType() == 1) {
            draw_affiliate.setVisibility(View.VISIBLE);
        } else {
            draw_affiliate.setVisibility(View.GONE);
        }

        if (book.isDispatchRideSharing()) {
            drawable_ride_sharing.setVisibility(View.VISIBLE);
        } else {
            drawable_ride_sharing.setVisibility(View.GONE);
        }

        //  vehicle and time
        boolean hiddenDestination = false;
        // Builds text such as "<vehicle> - <formatted pickup time>" for scheduled bookings, or
        // "<vehicle> - <now text>" when there is no pickup time. Destination hiding uses
        // isHideDesRV for scheduled bookings and isHideDesOD for immediate ones, both keyed by
        // vehicle type.
        String timeInfo = book.getVehicleType();
        if (!TextUtils.isEmpty(book.getPickUpTime())) {
            hiddenDestination = AppSettings.getInstance(activity).isHideDesRV(book.getVehicleType());
            timeInfo += " - " + DateFormatUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), activity);
        } else {
            timeInfo += " - " + getString(R.string.now);
            hiddenDestination = AppSettings.getInstance(activity).isHideDesOD(book.getVehicleType());
        }
        // Hidden first and shown again only when the destination is allowed and has an address.
        // Only the first extra destination is displayed.
        llDestination.setVisibility(View.GONE);
        mAddressFromView.setText(book.getPickup().getAddress());
        if(!hiddenDestination && book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress())){
            tvTo.setVisibility(View.VISIBLE);
            llDestination.setVisibility(View.VISIBLE);
            tvAddressDestination.setText(book.getDestination().getAddress());
            if(book.getExtraDestination() != null && !book.getExtraDestination().isEmpty()) {
                tvAddressExtraDestination.setVisibility(View.VISIBLE);
                ic_ex_des.setVisibility(View.VISIBLE);
                tvAddressExtraDestination.setText(book.getExtraDestination().get(0).getAddress());
            }
        }
        boolean vehicleEa = AppSettings.getInstance(activity).isEa(book.getVehicleType());

        // Visible only for vehicle types where isEa holds and the fare is above 0. The text is set
        // either way.
        tvEstimatePickUp.setVisibility(vehicleEa && book.getFare() > 0 ? View.VISIBLE : View.GONE);
        String estimate = String.format(Locale.getDefault(), "%s %s", getString(R.string.estimate), CurrencyUtils.roundNumber(book.getCurrencyISO(), book.getFare()));
        tvEstimatePickUp.setText(estimate);

        mTimePickUpView.setText(timeInfo);

        String note = getString(R.string.notes) + ": ";
        if (!TextUtils.isEmpty(book.getNote())) {
            note += book.getNote();
        }
        mNoteView.setText(note);

        showAddlServices();

        // Type 0 shows the on-curb label, type 1 shows meet and greet, and any other type hides
        // the label.
        switch (book.getType()) {
            case 0:
                mMeetGreetView.setVisibility(View.VISIBLE);
                mMeetGreetView.setText(R.string.on_curb);
                break;
            case 1:
                mMeetGreetView.setText(R.string.meet_greet);
                mMeetGreetView.setVisibility(View.VISIBLE);
                break;
            default:
                mMeetGreetView.setVisibility(View.GONE);
                break;
        }
        //hide 1 divider
        if (book.hasFlightInfo()) {
            mFlightView.setText(book.getAirlineAndFlight());
        } else {
            // The divider viGone is looked up in the activity, not in this fragment's view.
            llFlightInfo.setVisibility(View.GONE);
            activity.findViewById(R.id.viGone).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(book.getPackageRateName())) {
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(book.getPackageRateName());
        } else {
            mHourlyView.setVisibility(View.GONE);
        }

        // Round trip (typeMode 4) overrides any package rate name set just above.
        if (book.getTypeMode() == 4){
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(R.string.round_trip);
        }

        // Before the trip starts, Start Trip is shown. After it, the pickup container is shown.
        setHasOptionsMenu(true);
        if (!book.isStartTrip()) {
            if (containMeetView != null) {
                containMeetView.setVisibility(View.GONE);
            }
            mContainPickUpView.setVisibility(View.GONE);
            mButtonMessage.setVisibility(View.GONE);

            if ("exampleone".equals("exampletwo")) {
                mButtonMessage.setVisibility(View.GONE);
                mButtonCall.setVisibility(View.GONE);
            }
            startTrip.setVisibility(View.VISIBLE);

            bus.post(new ActionBarEvent(0));
            setTitle(getTitle());
        } else {
            // A booking marked as canceled on a started trip shows a pending progress.
            if (book.getCanceled() == 1) {
                DialogUtils.showProgress(activity, R.string.pending);
            }
            // Bookings from "mDispatcher" hide the message button.
            if ("mDispatcher".equals(book.getBookFrom())) {
                mButtonMessage.setVisibility(View.GONE);
            }
            if ("exampleone".equals("exampletwo")) {
                mButtonMessage.setVisibility(View.GONE);
                mButtonCall.setVisibility(View.GONE);
            }
            mContainPickUpView.setVisibility(View.VISIBLE);
            startTrip.setVisibility(View.GONE);
        }

        imvInfo.setVisibility((TextUtils.isEmpty(book.getIdent()) ? View.GONE : View.VISIBLE));
        // Requested on every redraw without progress. updateMaskedPhone handles the reply.
        requestMaskedPhone();

        // Runs on every redraw, but the showNavigate flag it clears limits it to one launch each
        // time the flag is set.
        launchNavigationIfNeeded();
    }

    /**
     * Opens in-app navigation only when the navigation mode is not 0, the booking's showNavigate
     * flag is set, and at most one booking is stored. The flag is cleared and saved either way, so
     * it is used up even when no launch happens.
     */
    private void launchNavigationIfNeeded() {
        FragmentActivity activity = getActivity();
        assert activity != null;

        if (AppSettings.getInstance(activity).getNavigationMode() != 0 && book.isShowNavigate() && AppSettings.getInstance(activity).getBook().size() <= 1) {
            startActivity(NavigationActivity.getIntent(activity, book.getBookId(), false, false));
        }
        book.setShowNavigate(false);
        AppSettings.getInstance(activity).updateBook(book);
    }

    /**
     * Keeps only active services. For example, two active services named "A" and "B" show "A, B",
     * and a tap opens the fee dialog listing just those. When none is active, the view is left
     * unchanged.
     */
    private void showAddlServices() {
        List<AddlService> services = book.getServices();
        List<String> names = new ArrayList<>();
        List<AddlService> newServices = new ArrayList<>();
        if (services != null && services.size() > 0) {
            for (AddlService service : services) {
                if (service.isActive()) {
                    newServices.add(service);
                    names.add(service.getName());
                }
            }

            if (newServices.size() > 0 ) {
                tvAddlPickup.setVisibility(View.VISIBLE);
                tvAddlPickup.setText(TextUtils.join(", ", names));
                tvAddlPickup.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_addl_services, 0);
                tvAddlPickup.setOnClickListener(view -> showAddlServicesDialog(newServices));
            }
        }
    }

    private void showAddlServicesDialog(List<AddlService> services) {
        AlertDialog.Builder addlServicesDialog = DialogUtils.getBuilder(getActivity());
        View addlServicesView = getLayoutInflater().inflate(R.layout.dialog_addl_services_fee, null, false);
        addlServicesDialog.setView(addlServicesView);
        ListView lvAddiFees = addlServicesView.findViewById(R.id.lvAddiFees);
        AddlServicesAdapter mAddlServicesAdapter = new AddlServicesAdapter(getActivity());
        mAddlServicesAdapter.setCurrencyISO(book.getCurrencyISO());
        mAddlServicesAdapter.addAll(services);
        lvAddiFees.setAdapter(mAddlServicesAdapter);
        addlServicesDialog.setNegativeButton(getString(R.string.close), null);
        final AlertDialog mAlertDialog = addlServicesDialog.create();
        // The negative button only exists once the dialog is shown, so its click handler is
        // attached in the show listener.
        mAlertDialog.setOnShowListener(dialog -> {
            Button btn = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn.setOnClickListener(view -> mAlertDialog.cancel());
        });
        mAlertDialog.show();
    }

    public String getTitle() {
        // The title is the booking's status label with its first letter capitalized.
        return StringUtils.capitalize(getString(book.getStatusString()));
    }

    private void requestMaskedPhone() {
        // Sends the booking's fleet id. No progress is shown, which matches how onSocketResponse
        // skips closing one for this action.
        sendSocketRequest(new SocketRequest(book.getFleetId(), "getMaskedPhoneNumber", this));
    }

    private void handleNoShowResponse(Object result) {
        // Return code 1 deletes the booking locally. If the driver is no longer on shift, driver
        // status 2 is stored and broadcast. It then posts ScreenEvent(1). Any other code shows the
        // generic error.
        NoShowResponse response = NoShowResponse.get(result);

        if (response.getReturnCode() == 1) {
            FragmentActivity activity = getActivity();
            AppSettings.getInstance(activity).deleteBook(book.getBookId());

            if (!response.isOnShift()) {
                AppSettings.getInstance(activity).updateStatusDriver(2);
                bus.post(new DriverStatusEvent(2));
            }
            postEvent(new ScreenEvent(1));
        } else {
            DialogUtils.showMessage(getActivity(), R.string.error_cancel_job);
        }
    }

    /**
     * A success for a different booking id is ignored apart from lowering the pickup flag. On a
     * matching success it clears the trip car info, the tracking and messages, and sets status 3
     * and showNavigate. It then posts ScreenEvent(1, id) and calls onPickUp. The flag is lowered
     * at the end on every path.
     */
    private void handlePickUpResponse(Object result) {
        PickUpResponse response = PickUpResponse.get(result);

        if (response.getReturnCode() == 1) {
            if(!book.getBookId().equals(response.getBookId())) {
                AppState.isProcessingDropOff = false;
                return;
            }
            AppState.carInfoTrip = null;

            AppSettings appSettings = AppSettings.getInstance(getActivity());
            appSettings.cleanTrackingAndMessage(book.getBookId());
            appSettings.updateStatus(3, book.getBookId());
            appSettings.updateShowNavigate(true,book.getBookId());

            postEvent(new ScreenEvent(1, book.getBookId()));

            onPickUp(book.getBookId());
        } else {
            DialogUtils.showMessage(getActivity(), R.string.error_cancel_job);
        }
        AppState.isProcessingDropOff = false;
    }

    private void sendCancelRequest() {
        // Shows pending progress and sends "cancel" in mode 15 for the current booking.
        DialogUtils.showProgress(getActivity(), R.string.pending);
        JSONObject object = new JSONObject();
        try {
            object.put("bookId", book.getBookId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketRequest socketRequest = new SocketRequest(object, "cancel", this);
        socketRequest.setMode(15);

        sendSocketRequest(socketRequest);
    }
}
