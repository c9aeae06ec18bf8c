/*
 * Drives the passenger-on-board screen of one booking. It loads the booking by id, shows pickup,
 * destination, extra destination, active services, an estimate and a running on-board timer, and
 * lets the driver edit destinations, open a navigator or raise an SOS. A drop-off runs as a chain:
 * processDropOff or processDropOffHardwareMeter calls performDropOff, which reverse-geocodes the
 * end point into the destination; requestDirection then measures the pickup-to-destination
 * distance, and submitDrop sends either a "drop" or a "getFleetFareForHW" socket request. Replies
 * arrive in onSocketResponse, which on success stores a receipt, updates the booking status and
 * posts a ScreenEvent. AppState.isProcessingReceipt is set when a drop starts and is cleared by
 * the map failure callbacks, by fleet-info replies and once a receipt is stored, while the hw
 * fields carry values from performDropOff to submitDrop and handleFareResponse.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DialogUtils;
import unnamed.CurrencyUtils;
import unnamed.ReceiptRequests;
import unnamed.BookRefreshEvent;
import unnamed.AddlServicesAdapter;
import unnamed.BookUpdateEvent;
import unnamed.HardwareMeterInfo;
import unnamed.HardwareTripInfo;
import unnamed.StringUtils;
import unnamed.QupLog;
import unnamed.MapApiClient;
import unnamed.MapCallback;
import unnamed.LocationDatabase;
import unnamed.Address;
import unnamed.DirectionResponse;
import unnamed.BaseResponse;
import unnamed.GeocodeResponse;
import unnamed.SearchDetailHolder;
import unnamed.AppState;
import unnamed.BaseFragment;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.Receipt;
import unnamed.AddlService;
import unnamed.Booking;
import unnamed.SocketResponse;
import unnamed.ReceiptResponse;
import unnamed.FareResponse;
import unnamed.FleetInfoResponse;
import unnamed.WayPointsInfo;

public class DropOffFragment extends BaseFragment {
    /**
     * Booking on screen, reloaded from AppSettings by id in onViewCreated and onResume and
     * replaced by BookUpdateEvent action 4; code past the null checks in those methods assumes it
     * is set.
     */
    private Booking booking;
    @BindView(R.id.tvDurationNM)
    Chronometer tvDurationNM;
    /**
     * Milliseconds shown on the chronometer, recomputed on each tick as elapsedRealtime minus the
     * base and saved for the booking in onStop.
     */
    public long duration = 0;
    @BindView(R.id.llSOS)
    LinearLayout rlSOS;
    @BindView(R.id.tvDiscount)
    TextView tvDiscount;
    @BindView(R.id.tvHourlyRate)
    TextView tvHourlyRate;
    @BindView(R.id.tvAddressExtraDestination)
    TextView tvAddressExtraDestination;
    @BindView(R.id.tvAddressToPickUp)
    TextView tvAddressToPickUp;
    @BindView(R.id.tvAddlDropOff)
    TextView tvAddlDropOff;
    @BindView(R.id.tvAddressFromPickUp)
    TextView tvAddressFromPickUp;
    @BindView(R.id.tvEstimateDrop)
    TextView tvEstimateDrop;
    @BindView(R.id.rlExtraDes)
    View rlExtraDes;
    @BindView(R.id.tvEditToDrop)
    View mEditToDrop;
    @BindView(R.id.tvEditExtraDestination)
    View tvEditExtraDestination;
    @BindView(R.id.ic_ex_des)
    ImageView ic_ex_des;
    /**
     * Set by onStop so onStart restarts the timer only after a stop; the first start comes from
     * refreshBooking.
     */
    private boolean paused;
    /**
     * Receipt from a successful hardware fare reply, kept while the fragment is not added so
     * onAttach can store it later; saveReceipt clears it.
     */
    private Receipt receipt;
    /**
     * Meter fare, extra fees and meter distance captured by performDropOff; submitDrop uses
     * hwDistance and hwFare, and handleFareResponse overrides the receipt with any positive hwFare
     * or otherFees.
     */
    private double hwFare, otherFees, hwDistance;
    /**
     * Copy of the isForce argument; when true submitDrop asks for a hardware fare instead of
     * sending "drop".
     */
    private boolean hardwareMode;
    /**
     * Meter payload; sent as hwData only when non-empty.
     */
    private String hwData;
    /**
     * Built lazily by getMapApi and set to null on map auth errors so the next call builds a new
     * client.
     */
    private MapApiClient mapApi;
    /**
     * Chronometer base in elapsedRealtime milliseconds; zero makes startTimer count from now.
     */
    public long lastPause;
    /**
     * End point of the current drop, kept for geocoding and for the geocoding failure log.
     */
    private double latitude, longitude;
    @BindView(R.id.imvAffiliateBook)
    ImageView imvAffiliateBook;
    @BindView(R.id.imvRideSharing)
    ImageView imvRideSharing;

    @Override
    protected int getLayoutResId() {
        return R.layout.drop_off_activity;
    }

    /**
     * Builds a JSON record with the driver's phone, the booking id and the message, and writes it
     * at info and debug level. When the fragment is detached the phone stays null, and org.json's
     * put removes a key whose value is null, so the record then has no phone entry.
     */
    private void logStackTrace(String stackTrace, String bookId) {
        FragmentActivity activity = getActivity();
        String phone = null;
        if (activity != null) {
            AppSettings driverDB = AppSettings.getInstance(activity);
            phone = driverDB.getFullPhone();
        }
        JSONObject jExtra = new JSONObject();
        try {
            //log phone of driver
            jExtra.put("phone", phone);
            //log bookId
            jExtra.put("bookId", bookId);
            //log stackTrace
            jExtra.put("stacktrace", stackTrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        QupLog.i(TAG, "drop", jExtra);
        QupLog.d(TAG, "drop", jExtra);
    }

    /**
     * Returns the shared client, building it on first use from the location, server, fleet and map
     * token settings of the current activity. The same instance is reused until onAuthError sets
     * it to null or onDestroy cleans it.
     */
    private MapApiClient getMapApi() {
        FragmentActivity activity = getActivity();
        if (mapApi == null) {
            mapApi = new MapApiClient(LocationDatabase.getInstance(activity).isInChina(),
                    DeviceDatabase.getInstance(activity).getServerLocation(),
                    DeviceDatabase.getInstance(activity).getFleetId(),
                    DeviceDatabase.getInstance(activity).getTokenMap(),
                    "android_v3_exampledriver", getMapApiKey()
            );
        }
        return mapApi;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state wins over arguments, so after recreation the id written by
        // onSaveInstanceState is used. If no id is found or the store has no such booking,
        // ScreenEvent(1) is posted and the view is not filled.
        String bookId = null;
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getString("bookId");
        } else if (getArguments() != null) {
            bookId = getArguments().getString("bookId");
        }
        if (bookId != null) {
            FragmentActivity activity = getActivity();
            booking = AppSettings.getInstance(activity).getBooking(bookId);
        }
        if (booking == null) {
            postEvent(new ScreenEvent(1));
        } else {
            refreshBooking();
        }
    }

    /**
     * Request code sent with the CALL_PHONE request in callSos and matched in
     * onRequestPermissionsResult.
     */
    private final int callPermissionRequestCode = 103;

    @OnClick(R.id.btnSOS)
    protected void onSOSClick() {
        // First dialog
        LayoutInflater layoutInflater = getLayoutInflater();
        // The call-police button asks the server for the SOS number of the driver's zone and
        // closes the dialog; any exception there is only printed.
        View sosView = layoutInflater.inflate(R.layout.dialog_sos, null, false);
        Button btnCallPolice = sosView.findViewById(R.id.btnCallPolice);
        btnCallPolice.setOnClickListener(view -> {
            try {
                FragmentActivity activity = getActivity();
                AppSettings driverDB = AppSettings.getInstance(activity);
                String zoneId = driverDB.getDriverZoneId();
                requestSosPhone(zoneId);
                DialogUtils.closeMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        DialogUtils.showMessage(getActivity(), sosView, getString(R.string.close));
    }

    /**
     * Sends an "sos" socket event with the booking id and current position; nothing is sent when
     * no location is available. The geo array puts longitude first, so a fix at latitude 10.8,
     * longitude 106.7 gives [106.7, 10.8].
     */
    private void sendSosAlert() {
        forwardLocation((loc) -> {
            if (loc!=null) {
                JSONObject jBookSOS = new JSONObject();
                try {
                    // Convert lng/lat to double
                    List<Double> geo = new ArrayList<>();
                    geo.add(loc.getLongitude());
                    geo.add(loc.getLatitude());
                    jBookSOS.put("geo", new JSONArray(geo));
                    jBookSOS.put("bookId", booking.getBookId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendSocketRequest(new SocketRequest(jBookSOS, "sos", this));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only when at least one permission came back and the first was granted; a denial
        // does nothing. A grant for the call request reopens the SOS dialog so the driver can try
        // again, and other codes go to the superclass.
        if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case callPermissionRequestCode:
                    onSOSClick();
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores only the booking id; onViewCreated reloads the full booking from AppSettings.
        if (booking != null) {
            outState.putString("bookId", booking.getBookId());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Static, so it is shared by every instance and holds the value from the latest
     * setUserVisibleHint call of any of them.
     */
    public static boolean isAmVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isAmVisible = isVisibleToUser;
    }

    @OnClick(R.id.tvEditToDrop)
    protected void onEditTo() {
        // Opens the location search for the main destination with request code 1; the result comes
        // back through onActivityResult.
        Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
        intent.putExtra("searchType", SearchLocationActivity.LocationRole.drop);
        startActivityForResult(intent, 1);
    }

    @OnClick(R.id.tvEditExtraDestination)
    protected void onEditExtraTo() {
        // Same as onEditTo but for the extra destination; both use request code 1, and
        // handleSearchResult tells them apart by the searchType extra of the returned intent.
        Intent intent = new Intent(getActivity(), SearchLocationActivity.class);
        intent.putExtra("searchType", SearchLocationActivity.LocationRole.extra);
        startActivityForResult(intent, 1);
    }

    @OnClick(R.id.btnNavigatorDropOff)
    protected void onNavigatorDropOffClick() {
        // With navigation mode 0 it opens the in-app navigation directly; otherwise it lists the
        // options of R.array.navigation_option, where index 0 is in-app navigation, 1 a maps link
        // and 2 Waze.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        int navMode = AppSettings.getInstance(activity).checkMultiNavigation();
        if (navMode == 0) {
            startActivity(NavigationActivity.getIntent(activity, booking.getBookId(), false, true));

        } else {
            AlertDialog.Builder builderSingle = DialogUtils.getBuilder(activity);
            builderSingle.setTitle(getString(R.string.select_navigation));
            builderSingle.setItems(R.array.navigation_option, (dialog, which) -> {
                switch (which) {
                    case 0:
                        startActivity(NavigationActivity.getIntent(activity, booking.getBookId(), false, true));
                        dialog.cancel();
                        break;
                    case 1:
                        forwardLocation((loc) -> {
                            try {
                                Intent intent;
                                // With a destination, the map shows a route from the current
                                // location, which Maps finds itself when no fix is known.
                                // Without one, it only opens the Maps app.
                                if (booking.getDestination() != null) {
                                    // With a fix at 10.5,106.2 the URL starts with
                                    // saddr=10.5,106.2& and then gives daddr as the destination's
                                    // lat,lng string; with no fix the saddr part is left out.
                                    intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("https://maps.google.com/maps?" + (loc != null ? "saddr=" +
                                                    loc.getLatitude() + "," + loc.getLongitude() + "&" : "") + "daddr=" +
                                                    booking.getDestination().getLatLngString() + "&output=classic&dg=brw"));
                                } else {
                                    // Explicit component for the maps activity; if it cannot be
                                    // started, the exception is only printed.
                                    intent = new Intent();
                                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                }
                                startActivity(intent);
                                dialog.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case 2:
                        // With a destination, Waze starts navigating to it; otherwise it is
                        // centred on the current position. Any exception inside, including one
                        // from a missing location, opens the store web page instead.
                        if (isAppInstalled("com.waze", activity)) {
                            forwardLocation((loc) -> {
                                try {
                                    Uri uri;
                                    if (booking.getDestination() != null) {
                                        uri = Uri.parse("waze://?ll=" + booking.getDestination().getLatLngString() + "&navigate=yes");
                                    } else {
                                        uri = Uri.parse("waze://?ll=" + loc.getLatitude() + "," + loc.getLongitude() + "&z=10");
                                    }
                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(i);
                                } catch (Exception e) {
                                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                                    startActivity(storeIntent);
                                }
                            });
                        } else {
                            // Waze is not installed: the market scheme is tried first, falling
                            // back to the store web page when no activity handles it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                                startActivity(storeIntent);
                            }
                        }
                        break;
                }
            });

            // The positive button only cancels the dialog.
            builderSingle.setPositiveButton(R.string.cancel,
                    (dialog, which) -> dialog.cancel());
            builderSingle.create().show();
        }
    }

    /**
     * True when PackageManager finds the package, false when it throws NameNotFoundException.
     */
    private boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return false;
    }

    /**
     * Redraws the screen from booking and starts the timer from the stored base. It also
     * re-requests fleet settings, whose reply later toggles the edit buttons and the timer, and
     * may open navigation automatically.
     */
    private void refreshBooking() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        bus.post(new BookRefreshEvent());
        AppSettings driverDB = AppSettings.getInstance(activity);
        // Every hyphen is removed from the promo value, so "-5%" becomes "5%" followed by a space
        // and the discount label. This method never hides the view, so it stays visible from an
        // earlier refresh.
        if (driverDB.isShowPromo() && !TextUtils.isEmpty(booking.getPromoValue())) {
            tvDiscount.setVisibility(View.VISIBLE);
            String discount = booking.getPromoValue().replace("-", "") + " " + getString(R.string.discount);
            tvDiscount.setText(discount);
        }
        showServices();
        if (booking == null) {
            postEvent(new ScreenEvent(1));
        } else {
            // The base comes from the stored duration record of this booking; 0 makes startTimer
            // count from now.
            lastPause = driverDB.getLastTimeDuration(booking.getBookId());
            startTimer();
            tvHourlyRate.setText(booking.getPackageRateName());
            // Type mode 4 shows the round-trip label in place of the package rate name set just
            // above.
            if (booking.getTypeMode() == 4) {
                tvHourlyRate.setVisibility(View.VISIBLE);
                tvHourlyRate.setText(R.string.round_trip);
            }
            boolean ea = driverDB.isEa(booking.getVehicleType());
            // The estimate is shown only when the vehicle type passes isEa and the fare is
            // positive; its text is set either way.
            tvEstimateDrop.setVisibility(ea && booking.getFare() > 0 ? View.VISIBLE : View.GONE);
            Locale locale = Locale.getDefault();
            String estimate = String.format(locale, "%s %s", getString(R.string.estimate),
                    CurrencyUtils.roundNumber(booking.getCurrencyISO(), booking.getFare()));

            tvEstimateDrop.setText(estimate);
            tvAddressFromPickUp.setText(booking.getPickup().getAddress());

            updateDestination(booking.getDestination());
            // Only the first extra destination is displayed.
            if (booking.getExtraDestination() != null && !booking.getExtraDestination().isEmpty()) {
                updateExtraDestination(booking.getExtraDestination().get(0));
            }
            String vehicleType = driverDB.getVehicleType();
            requestFleetInfo(booking.getFleetId(), vehicleType, booking.getCorporateId());
            if (booking.getPricingType() == 1) {
                imvAffiliateBook.setVisibility(View.VISIBLE);
            } else {
                imvAffiliateBook.setVisibility(View.GONE);
            }
            if (booking.isDispatchRideSharing()) {
                imvRideSharing.setVisibility(View.VISIBLE);
            } else {
                imvRideSharing.setVisibility(View.GONE);
            }
            // Navigation opens on its own only when the navigation mode is non-zero, the booking
            // has a destination and its showNavigate flag, and at most one booking is stored. The
            // flag is then cleared and saved, so later refreshes of the same booking do not open
            // it again.
            if (AppSettings.getInstance(getActivity()).getNavigationMode() != 0) {
                if (booking.getDestination() != null && booking.isShowNavigate()) {
                    if (AppSettings.getInstance(activity).getBook().size() <= 1) {
                        startActivity(NavigationActivity.getIntent(activity, booking.getBookId(), false, true));
                    }
                }
            }
            booking.setShowNavigate(false);
            AppSettings.getInstance(activity).updateBook(booking);
            if (!AppSettings.getInstance(activity).isSOSTurnOn()) {
                rlSOS.setVisibility(View.GONE);
            } else {
                rlSOS.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for the SOS number; unlike sendSosAlert, it still sends the request when no location is
     * available, just without geo.
     */
    private void requestSosPhone(String zoneId) {
        forwardLocation((loc) -> {
            JSONObject jData = new JSONObject();
            try {
                // Convert lng/lat to double; left out when no location is known
                if (loc != null) {
                    List<Double> geo = new ArrayList<>();
                    geo.add(loc.getLongitude());
                    geo.add(loc.getLatitude());
                    jData.put("geo", new JSONArray(geo));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SocketRequest request = new SocketRequest(jData, "getSOSPhoneNumber", this);
            sendSocketRequest(request);
        });
    }

    /**
     * Lists only active services, joined with ", " on the add-on services line, and a tap opens
     * their fee dialog. With a null or empty list, or no active entry, the line keeps its layout
     * visibility.
     */
    private void showServices() {
        List<AddlService> services = booking.getServices();
        List<String> serviceNames = new ArrayList<>();
        List<AddlService> activeServices = new ArrayList<>();
        if (services != null) {
            if (services.size() > 0) {
                for (AddlService service : services) {
                    if (service.isActive()) {
                        serviceNames.add(service.getName());
                        activeServices.add(service);
                    }
                }
                if (serviceNames.size() > 0) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            activity,
                            android.R.layout.select_dialog_singlechoice);
                    adapter.addAll(serviceNames);
                    tvAddlDropOff.setVisibility(View.VISIBLE);
                    tvAddlDropOff.setText(TextUtils.join(", ", serviceNames));
                    tvAddlDropOff.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_addl_services, 0);
                    tvAddlDropOff.setOnClickListener((v) -> showServiceFees(activeServices));
                }
            }
        }
    }

    private void showServiceFees(List<AddlService> services) {
        AlertDialog.Builder builder = DialogUtils.getBuilder(getActivity());
        LayoutInflater inflater = getLayoutInflater();
        // Fee dialog for the given services, priced in the booking's currency.
        View feeView = inflater.inflate(R.layout.dialog_addl_services_fee, null, false);
        builder.setView(feeView);
        ListView lvAddi = feeView.findViewById(R.id.lvAddiFees);
        AddlServicesAdapter adapter = new AddlServicesAdapter(getActivity());
        adapter.setCurrencyISO(booking.getCurrencyISO());
        adapter.addAll(services);
        lvAddi.setAdapter(adapter);
        builder.setNegativeButton(getString(R.string.close), null);
        AlertDialog alertDialog = builder.create();

        // The negative button can be fetched only once the dialog is shown, so its click handler
        // is replaced in the show listener; it cancels the dialog.
        alertDialog.setOnShowListener(dialog -> {
            Button buttonNo = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNo.setOnClickListener(view -> alertDialog.cancel());
        });
        alertDialog.show();
    }

    /**
     * Asks for fleet settings for this fleet, vehicle type and corporate id; handleFleetInfo
     * handles the reply. Declared synchronized, so concurrent callers on the same fragment send
     * one at a time.
     */
    private synchronized void requestFleetInfo(String fleetId, String vehicleType, String corporateId) {
        JSONObject jData = ReceiptRequests.getJSONGetFleetInfo(fleetId, vehicleType, corporateId);
        SocketRequest request = new SocketRequest(jData, "getFleetInfo", this);
        request.setMode(14);
        sendSocketRequest(request);
    }

    @Subscribe
    public void updateBook(BookUpdateEvent event) {
        // Action 4 replaces the booking when none is held or the ids match, then redraws. Action 2
        // reloads the booking named by the event's address and redraws both destinations. Action 6
        // closes any open message and posts ScreenEvent(1). Other actions are ignored.
        switch (event.getAction()) {
            case 4:
                Booking updatedBook = (Booking) event.getObject();
                if (booking == null || booking.getBookId().equals(updatedBook.getBookId())) {
                    booking = updatedBook;
                    refreshBooking();
                }
                break;

            case 2:
                Address address = (Address) event.getObject();
                FragmentActivity activity = getActivity();
                Booking book = AppSettings.getInstance(activity).getBooking(address.getBookId());
                updateDestination(book.getDestination());
                if (book.getExtraDestination() != null && !book.getExtraDestination().isEmpty()) {
                    updateExtraDestination(book.getExtraDestination().get(0));
                }
                break;

            case 6:
                DialogUtils.closeMessage();
                postEvent(new ScreenEvent(1));
                break;
        }
    }

    private void startTimer() {
        // With lastPause 70000 and elapsedRealtime 160000, the chronometer shows 90 s. Each tick
        // stores that difference in duration, cast to int.
        if (lastPause != 0) {
            tvDurationNM.setBase(lastPause);
        } else {
            tvDurationNM.setBase(SystemClock.elapsedRealtime());
        }
        tvDurationNM.setOnChronometerTickListener(chronometer -> duration = (int) (SystemClock.elapsedRealtime() - chronometer.getBase()));
        tvDurationNM.start();
    }

    public String getTitle() {
        return StringUtils.capitalize(getString(R.string.psg_on_board));
    }

    @Override
    public void onStop() {
        tvDurationNM.stop();
        // keep lastPause
        if (booking != null)
            AppSettings.getInstance(getActivity()).updateDuration(duration, SystemClock.elapsedRealtime(), booking.getBookId());
        // The base moves back by the shown duration: at elapsedRealtime 100000 with duration
        // 30000, lastPause becomes 70000. elapsedRealtime keeps running, so the timer shown after
        // onStart also counts the time spent stopped.
        lastPause = SystemClock.elapsedRealtime() - duration;
        paused = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (paused) {
            startTimer();
        }
        paused = false;
    }

    @Override
    public void onDestroy() {
        // Releases the map client if one was built.
        if (mapApi != null) {
            mapApi.clean();
        }
        super.onDestroy();
    }

    @OnClick(R.id.btnDropOff)
    protected void onDropOffClick() {
        FragmentActivity activity = getActivity();
        AppSettings driverDB = AppSettings.getInstance(activity);
        // With a hardware meter enabled and forced, the button does not drop off; it only shows a
        // message, whose text depends on whether the hardware connection state is 3. Otherwise a
        // confirmation starts processDropOff with zero distance, fare and fees.
        boolean meterForced = driverDB.getHardwareMeter() && driverDB.isForceMeter();
        if (meterForced) {
            int hardwareStatus = getHardwareConnectionState();
            if (hardwareStatus == 3) {
                DialogUtils.showMessage(activity, R.string.printer_connect_end_trip);
            } else {
                DialogUtils.showMessage(activity, R.string.printer_not_connect_end_trip);
            }
        } else {
            DialogUtils.showMessageConfirm(activity, R.string.confirm_drop_off, () -> processDropOff(0, 0, 0));
        }
    }

    public void processDropOffHardwareMeter(HardwareMeterInfo info, boolean isForce) {
        // Both meter overloads mark a receipt as in progress and pass the meter's distance,
        // amount, end position and payload straight to performDropOff, skipping the location
        // lookup. The trip-info variant has no extra fees, and isForce picks the hardware branch
        // in submitDrop.
        AppState.isProcessingReceipt = true;
        performDropOff(info.getDistance(), info.getMoney(), info.getExtra() , info.getLatitude(),info.getLongitude(), info.get_hwData(), isForce);
    }

    public void processDropOffHardwareMeter(HardwareTripInfo info, boolean isForce) {
        AppState.isProcessingReceipt = true;
        performDropOff(info.getDistance(), info.getAmount(), 0, info.getEndLatitude(), info.getEndLongitude(), info.get_hwData(), isForce);
    }

    /**
     * The drop continues only when a location is available; without one it is no longer under way.
     */
    public void processDropOff(double distance, double fare, double otherFees) {
        // Set before the location lookup; the callback clears it again when no fix arrives.
        AppState.isProcessingReceipt = true;
        forwardLocation((loc) -> {
            if (loc != null) {
                performDropOff(distance, fare, otherFees, loc.getLatitude(), loc.getLongitude(), null, false);
            } else {
                AppState.isProcessingReceipt = false;
            }
        });
    }

    /**
     * Stores the meter values for the later steps and shows a progress dialog. When both
     * coordinates are non-zero, the point is reverse-geocoded and the result becomes the booking's
     * destination, in memory and in AppSettings, before requestDirection runs. If either is 0, for
     * example latitude 0 with longitude 106.7, geocoding is skipped and the destination already on
     * the booking is used.
     */
    private void performDropOff(double distance, double amount, double extra, double latitude, double longitude, String _hwData, boolean isForce) {
        FragmentActivity activity = getActivity();
        hwFare = amount;
        otherFees = extra;
        hwDistance = distance;
        hardwareMode = isForce;
        hwData = _hwData;
        DialogUtils.showProgress(activity);
        if (latitude != 0 && longitude != 0) {
            this.latitude = latitude;
            this.longitude = longitude;
            getMapApi().geoCoding(this.latitude + "," + this.longitude, new MapCallback() {
                @Override
                public void onResponse(BaseResponse response) {
                    GeocodeResponse resp = (GeocodeResponse) response;
                    final Address destination = resp.getSearchDetail();
                    booking.setDestination(destination);
                    AppSettings.getInstance(getActivity()).updateDestination(booking.getBookId(), destination);
                    requestDirection();
                }

                @Override
                public void onFailure(String errorCode) {
                    // Each failure clears the processing flag before checking the activity, so the
                    // flag is reset even when the fragment is detached.
                    AppState.isProcessingReceipt = false;
                    logStackTrace("Place Detail Error Code: " + DropOffFragment.this.latitude + ","
                            + DropOffFragment.this.longitude + errorCode, booking.getBookId());
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
                }

                @Override
                public void onAuthError() {
                    AppState.isProcessingReceipt = false;
                    // Discards the client so the next getMapApi builds one with fresh settings,
                    // after which the activity is asked for a new map token.
                    mapApi.clean();
                    mapApi = null;
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, getString(R.string.server_unavailable), false);
                    ((AppState) activity).getMapToken();
                }

                @Override
                public void onNetworkError() {
                    AppState.isProcessingReceipt = false;
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, R.string.error_connection, false);
                }
            });

        } else requestDirection();
    }

    /**
     * Measures the route from the pickup to the destination and hands its distance to submitDrop
     * as distanceGG. Without a destination it clears the flag and shows the drop-off location
     * error.
     */
    private void requestDirection() {
        FragmentActivity activity = getActivity();
        if (booking.getDestination() != null) {

            final String from = booking.getPickup().getLatLngString();
            final String to = booking.getDestination().getLatLngString();
            getMapApi().direction(from, to, true, new MapCallback() {
                @Override
                public void onResponse(BaseResponse response) {
                    DirectionResponse directionResponse = (DirectionResponse) response;
                    submitDrop(directionResponse.getDistance());
                }

                @Override
                public void onFailure(String errorCode) {
                    AppState.isProcessingReceipt = false;
                    logStackTrace("Direction Error Code: " + from + "; " + to + "; " + errorCode, booking.getBookId());
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
                }

                @Override
                public void onAuthError() {
                    AppState.isProcessingReceipt = false;
                    mapApi.clean();
                    mapApi = null;
                    logStackTrace("onAuthError: " + from + "; " + to + "; ", booking.getBookId());
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, getString(R.string.server_unavailable), false);
                    ((AppState) activity).getMapToken();
                }

                @Override
                public void onNetworkError() {
                    AppState.isProcessingReceipt = false;
                    logStackTrace("onNetworkError: " + from + "; " + to + "; ", booking.getBookId());
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    DialogUtils.showToast(activity, R.string.error_connection, false);
                }
            });


        } else {
            AppState.isProcessingReceipt = false;
            DialogUtils.showMessage(activity, R.string.error_location_drop_off);
        }
    }

    /**
     * The hardware branch asks the server for a fare via "getFleetFareForHW". The other branch
     * sends the "drop" request directly. Any exception after the destination check is logged,
     * shown as a connection error, and also reported through onDropOff.
     */
    private void submitDrop(double distanceGG) {
        try {
            if (booking.getDestination() != null) {
                FragmentActivity activity = getActivity();
                AppSettings driverDB = AppSettings.getInstance(activity);
                WayPointsInfo wayPointsInfo = driverDB.getListWayPoints(booking.getBookId());
                if (hardwareMode) {
                    // A positive meter distance wins; otherwise the waypoint distance recorded for
                    // this booking is used. For example, hwDistance 0 and a waypoint distance of
                    // 12.4 give 12.4.
                    booking.getDestination().setDistanceTour(hwDistance > 0 ? hwDistance : wayPointsInfo.getDistance());
                    driverDB.updateDestinationAndDistanceHardware(booking.getDestination());
                    try {
                        JSONObject jRequest = new JSONObject();
                        jRequest.put("fleetId", DeviceDatabase.getInstance(activity).getFleetId());
                        jRequest.put("bookId", booking.getBookId());
                        // hwData and hwDFare go together, and only when the payload is non-empty;
                        // the fleet and booking ids are sent in every case.
                        if (!TextUtils.isEmpty(hwData)) {
                            jRequest.put("hwData", hwData);
                            jRequest.put("hwDFare", hwFare);
                        }
                        SocketRequest request = new SocketRequest(jRequest, "getFleetFareForHW", this);
                        sendSocketRequest(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject jDrop = null;
                    // A positive car-trip distance is used, otherwise the waypoint distance; the
                    // destination carrying that distance is serialized by Gson as the body of the
                    // drop request.
                    if (AppState.carInfoTrip != null && AppState.carInfoTrip.getDistance() > 0) {
                        booking.getDestination().setDistanceTour(AppState.carInfoTrip.getDistance());
                        jDrop = new JSONObject(new Gson().toJson(booking.getDestination()));
                    } else {
                        booking.getDestination().setDistanceTour(wayPointsInfo.getDistance());
                        jDrop = new JSONObject(new Gson().toJson(booking.getDestination()));
                    }
                     /*
                     * DistanceGG ...
                     * Get from Google Direction
                     */
                    jDrop.put("distanceGG", distanceGG);
                    jDrop.put("bookId", booking.getBookId());
                    SocketRequest request = new SocketRequest(jDrop, "drop", this);
                    sendSocketRequest(request);
                    // Reported after the request is queued; a failure here is only printed, so it
                    // never reaches the outer handler.
                    try {
                        onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(),
                                wayPointsInfo.getTripLocation(), "" + wayPointsInfo.getDistance(), booking.getBookId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                DialogUtils.showMessage(getActivity(), R.string.error_location_drop_off);
            }
        } catch (Exception e) {
            try {
                // The error text goes in the slot that carries the distance on the success path,
                // prefixed with " DropOff Error " and the hardware flag, with no trip location.
                onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(), null, " DropOff Error " + hardwareMode + e.getMessage() + " - " + e.getLocalizedMessage(), booking.getBookId());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            DialogUtils.showMessage(getActivity(), R.string.error_connection);
            logStackTrace(e.getMessage(), booking.getBookId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only successful results of request code 1 are handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            handleSearchResult(intent);
        }
    }

    /**
     * Reads the chosen address and its role from the returned intent, saves it locally, shows it
     * and tells the server. The main destination is sent as Gson JSON via "updateBDestination"; an
     * extra destination is sent as a one-element list under extraDestination, with the booking and
     * fleet ids, via "updateBExtraDestination".
     */
    private void handleSearchResult(Intent data) {
        SearchDetailHolder holder = (SearchDetailHolder) data.getSerializableExtra("searchResult");
        final Address searchedDetail = holder.getSearchDetail();

        FragmentActivity activity = getActivity();
        AppSettings driverDB = AppSettings.getInstance(activity);
        SearchLocationActivity.LocationRole searchType
                = (SearchLocationActivity.LocationRole) data.getSerializableExtra("searchType");

        switch (searchType) {
            case drop:
                driverDB.updateDestination(booking.getBookId(), searchedDetail);
                updateDestination(searchedDetail);
                try {
                    JSONObject jDestination = new JSONObject(new Gson().toJson(searchedDetail));
                    SocketRequest request = new SocketRequest(jDestination, "updateBDestination", this);
                    sendSocketRequest(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case extra:
                ArrayList<Address> listExtra = new ArrayList<>();
                listExtra.add(searchedDetail);
                driverDB.updateExDestination(booking.getBookId(), searchedDetail);
                updateExtraDestination(searchedDetail);
                try {
                    JSONArray extraArray = new JSONArray(Address.to(listExtra));
                    JSONObject jDestination = new JSONObject();
                    jDestination.put("bookId", booking.getBookId());
                    jDestination.put("fleetId", booking.getFleetId());
                    jDestination.put("extraDestination", extraArray);
                    SocketRequest request = new SocketRequest(jDestination, "updateBExtraDestination", this);
                    sendSocketRequest(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void updateDestination(Address destination) {
        // A null address or empty address text keeps the previous text.
        if (destination != null && !TextUtils.isEmpty(destination.getAddress())) {
            tvAddressToPickUp.setText(destination.getAddress());
        }
    }

    public void updateExtraDestination(Address address) {
        // Reveals the extra destination row and icon only when there is address text; otherwise
        // they keep their current visibility.
        if (address != null && !TextUtils.isEmpty(address.getAddress())) {
            rlExtraDes.setVisibility(View.VISIBLE);
            ic_ex_des.setVisibility(View.VISIBLE);
            tvAddressExtraDestination.setText(address.getAddress());
        }
    }

    @Override
    public void onSocketResponse(String eventName, SocketResponse response) {
        // Replies not marked successful return here, so for them no dialog is closed and no flag
        // is reset.
        if (!response.isSuccess()) {
            return;
        }
        switch (eventName) {
            case "drop":
                DialogUtils.closeMessage();
                handleDropResponse(response.getModel());
                break;
            case "updateBDestination":
                DialogUtils.closeMessage();
                break;
            case "updateBExtraDestination":
                DialogUtils.closeMessage();
                break;
            case "getFleetInfo":
                handleFleetInfo(response.getModel());
                break;
            case "getFleetFareForHW":
                handleFareResponse(response.getModel());
                DialogUtils.closeMessage();
                break;
            case "getSOSPhoneNumber":
                handleSosPhone(response.getModel());
                break;
            case "sos":

                break;
        }
    }

    /**
     * Stores the server's SOS number, or an empty string when the field is absent or empty, then
     * starts the call.
     */
    private void handleSosPhone(Object model) {
        JSONObject jData = (JSONObject) model;
        try {
            String sosPhone = "";
            if (jData.has("SOSPhoneNumber") && !TextUtils.isEmpty(jData.getString("SOSPhoneNumber"))) {
                sosPhone = jData.getString("SOSPhoneNumber");
            }
            DeviceDatabase driverDB = DeviceDatabase.getInstance(getActivity());
            driverDB.addSOSNumber(sosPhone + "");
            // Callphone, check permission
            callSos();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the SOS alert first, so it goes out even if the call cannot be placed. The stored SOS
     * number is used when non-empty, otherwise the default from AppSettings. Without CALL_PHONE
     * permission it requests it and stops; a grant reopens the SOS dialog through
     * onRequestPermissionsResult.
     */
    private void callSos() {
        FragmentActivity activity = getActivity();
        sendSosAlert();
        DeviceDatabase driverDB = DeviceDatabase.getInstance(activity);
        String phone = driverDB.getSOSNumber();
        if (TextUtils.isEmpty(phone)) {
            AppSettings mainDB = AppSettings.getInstance(activity);
            phone = mainDB.getSOSDefault();
        }
        // Callphone, check permission
        String permission = Manifest.permission.CALL_PHONE;
        int permissionCheck = ActivityCompat.checkSelfPermission(activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, callPermissionRequestCode);
            return;
        }
        // With no number the call intent gets an empty URI; otherwise the URI is "tel: " followed
        // by the number, space included.
        String uriAction = "";
        if (!TextUtils.isEmpty(phone)) {
            uriAction = "tel: " + phone;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uriAction));
        startActivity(callIntent);
    }

    /**
     * Return code 1 means the fare data is used. Positive meter fare and fees replace the server
     * values: hwFare 25 overrides the fare, while otherFees 0 leaves the server's fees. The
     * receipt is saved only while the fragment is added, otherwise it waits for onAttach. Any
     * other code clears the flag and logs the code.
     */
    private void handleFareResponse(Object model) {
        FareResponse fareResponse = FareResponse.get(model);
        int code = fareResponse.getReturnCode();
        if (code == 1) {
            receipt = fareResponse.getData();
            if (hwFare > 0) {
                receipt.setFare(hwFare);
            }
            if (otherFees > 0) {
                receipt.setOtherFees(otherFees);
            }
            if (isAdded()) {
                saveReceipt();
            }

        } else {
            AppState.isProcessingReceipt = false;
            logStackTrace("Get Fare Error Code: " + code, booking.getBookId());
        }
    }

    /**
     * Adds the stored tip, sets the booking status to 6, stores and clears the receipt, clears the
     * flag, then posts ScreenEvent with the booking id.
     */
    private void saveReceipt() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppSettings driverDB = AppSettings.getInstance(activity);
        receipt.setTip(driverDB.getTip(receipt.getBookId()));
        driverDB.updateStatus(6, receipt.getBookId());
        driverDB.addReceipt(receipt);
        receipt = null;
        AppState.isProcessingReceipt = false; // Receipt compiled
        postEvent(new ScreenEvent(1, booking.getBookId()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Finishes a receipt that arrived while the fragment was detached.
        if (receipt != null) {
            saveReceipt();
        }
    }

    /**
     * Fleet settings decide whether both edit buttons and the on-board timer are shown; the
     * processing flag is cleared here too.
     */
    private void handleFleetInfo(Object response) {
        FleetInfoResponse fleetInfo = FleetInfoResponse.get(response);
        mEditToDrop.setVisibility(fleetInfo.isEditDestination() ? View.VISIBLE : View.GONE);
        tvEditExtraDestination.setVisibility(fleetInfo.isEditDestination() ? View.VISIBLE : View.GONE);
        tvDurationNM.setVisibility(fleetInfo.isPobTimer() ? View.VISIBLE : View.GONE);
        AppState.isProcessingReceipt = false;
    }

    /**
     * Any code other than 200 shows a server error and logs it. On 200 the timer stops, and if a
     * car trip record exists its positive money and distance replace the receipt's fare and
     * distance; the record is then cleared so it is used once. The booking status becomes 4, the
     * receipt is stored and ScreenEvent with the booking id follows. The flag is cleared in both
     * cases.
     */
    private void handleDropResponse(Object model) {
        ReceiptResponse receiptResponse = ReceiptResponse.get(model);
        int code = receiptResponse.getReturnCode();
        if (code != 200) {
            DialogUtils.showMessage(getActivity(), R.string.server_unavailable);
            logStackTrace("Internal server error " + code, booking.getBookId());
        } else {
            stopTimer();
            Receipt receipt = receiptResponse.getResponse();
            if (AppState.carInfoTrip != null) {
                if (AppState.carInfoTrip.getMoney() > 0) {
                    receipt.setFare(AppState.carInfoTrip.getMoney());
                }
                if (AppState.carInfoTrip.getDistance() > 0) {
                    receipt.setDistanceTour(AppState.carInfoTrip.getDistance());
                }
                AppState.carInfoTrip = null;
            }
            FragmentActivity activity = getActivity();
            AppSettings driverDB = AppSettings.getInstance(activity);
            driverDB.updateStatus(4, receipt.getBookId());
            driverDB.addReceipt(receipt);

            postEvent(new ScreenEvent(1, booking.getBookId()));
        }
        AppState.isProcessingReceipt = false;
    }

    private void stopTimer() {
        tvDurationNM.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        assert activity != null;
        // Reloads the booking so changes stored elsewhere are shown; a booking gone from the store
        // posts ScreenEvent(1) and stops here.
        if (booking != null) {
            AppSettings driverDB = AppSettings.getInstance(getContext());
            booking = driverDB.getBooking(booking.getBookId());
        }
        if (booking == null) {
            postEvent(new ScreenEvent(1));
            return;
        }

        // Cancels every notification this app has shown once the screen is active.
        NotificationManager mgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancelAll();
        }

        // Refreshes the map token when it has expired; any error, such as a failed cast of the
        // activity, is swallowed.
        try {
            // Check token expired
            if (DeviceDatabase.getInstance(activity).isTokenExpired()) {
                ((QUpMainActivity) activity).getMapToken();
            }
        } catch (Throwable ignore) {
        }
    }
}
