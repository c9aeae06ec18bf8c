/*
 * Shows one job offer and collects the driver's answer before its time runs out. onCreate loads
 * the booking stored under the intent's "rq" id, fills the views and starts a countdown of the
 * booking's offer interval. The timer, the accept and no buttons and the accept reply all end
 * either on the main screen or in close(), which deletes the stored booking, hands it back with a
 * mode 2 request and finishes. These paths share the answered flag, so only the first answer sends
 * anything.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddlService;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.DateFormatUtils;
import unnamed.DialogUtils;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * A job offer to the driver. QUPService stores the offered booking and opens this screen with its
 * id under "rq". The offer counts down its interval (ms); accepting opens the booking's pickup
 * screen, declining or letting it run out drops the stored booking. Either way the booking is
 * handed back to the service (mode 2), which then shows the next queued offer.
 */
public class RequestActivity extends AppState {

    TextView tvCountDown;
    ImageView draw_affiliate;
    ImageView draw_ride_sharing;
    TextView tvTitleNote;
    TextView tvAddlServices;
    TextView tvTitleAddl;
    NestedScrollView nestedScrollView;
    TextView tvEstimate;
    TextView tvTimeRequest;
    TextView tvCarType;
    TextView tvPassRequest;
    View ctlPeek;
    ImageView imvPins;

    private Booking book;
    private CountDownTimer countDownTimer;
    /** Set once the driver has answered (or the offer has ended), so it is answered only once. */
    private boolean answered;

    @Override
    protected int getLayoutId() {
        return R.layout.request_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id or a booking already removed from storage gives null, and the screen closes
        // without showing anything or starting the timer, so book is non-null in every later
        // method.
        book = AppSettings.getInstance(this).getBooking(getIntent().getStringExtra("rq"));
        if (book == null) {
            finish();
            return;
        }
        showBooking();
        // The offer interval is kept as a string of milliseconds and parsed here; a value that is
        // not a whole number throws NumberFormatException. Example: "15000" gives about fifteen
        // one-second ticks.
        startCountdown(Long.parseLong(book.getOfferInterval()));
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early on a missing booking; cancelling stops ticks and the
        // finish callback from running after the screen is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void showBooking() {
        String time = TextUtils.isEmpty(book.getPickUpTime()) ? getString(R.string.now)
                : DateFormatUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), this);
        tvTimeRequest.setText(time);
        tvCarType.setText(book.getVehicleType());
        tvPassRequest.setText(book.getPsgName());
        // Rank 1 adds a star at the end of the passenger name; any other rank clears the end
        // drawable.
        tvPassRequest.setCompoundDrawablesWithIntrinsicBounds(0, 0, book.getRank() == 1 ? R.drawable.ic_star : 0, 0);
        draw_affiliate.setVisibility(book.getPricingType() == 1 ? View.VISIBLE : View.GONE);
        draw_ride_sharing.setVisibility(book.isDispatchRideSharing() ? View.VISIBLE : View.GONE);

        // As on the pickup screen: the estimate shows only for flagged vehicle types with a fare.
        boolean vehicleEa = AppSettings.getInstance(this).isEa(book.getVehicleType());
        tvEstimate.setVisibility(vehicleEa && book.getFare() > 0 ? View.VISIBLE : View.GONE);
        tvEstimate.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.estimate),
                CurrencyUtils.roundNumber(book.getCurrencyISO(), book.getFare())));

        // The notes label and colon are always shown, with the note appended only when there is
        // one.
        String note = getString(R.string.notes) + ": ";
        if (!TextUtils.isEmpty(book.getNote())) {
            note += book.getNote();
        }
        tvTitleNote.setText(note);

        // Only active services are named; a null or all-inactive list hides both the title and the
        // list.
        List<String> names = new ArrayList<>();
        if (book.getServices() != null) {
            for (AddlService service : book.getServices()) {
                if (service.isActive()) {
                    names.add(service.getName());
                }
            }
        }
        int servicesVisibility = names.isEmpty() ? View.GONE : View.VISIBLE;
        tvTitleAddl.setVisibility(servicesVisibility);
        tvAddlServices.setVisibility(servicesVisibility);
        tvAddlServices.setText(TextUtils.join(", ", names));
    }

    /**
     * Ticks once a second with the seconds left. A booking that is no longer stored (dispatch
     * withdrew the offer) ends the offer early.
     */
    private void startCountdown(long interval) {
        countDownTimer = new CountDownTimer(interval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Checked on every tick, so a withdrawn offer is noticed within about a second.
                if (!AppSettings.getInstance(RequestActivity.this).hasBook(book.getBookId())) {
                    cancel();
                    close();
                    return;
                }
                // Rounds up, so 0 is not shown while time is left: 4001 ms shows 5, 4000 shows 4,
                // 1 shows 1.
                tvCountDown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                tvCountDown.setText("0");
                // A timeout is answered as a decline, through the same request and close as the no
                // button.
                decline();
            }
        };
        countDownTimer.start();
    }

    void onAcceptClick() {
        if (answered) {
            return;
        }
        // Set before sending, so a second tap while the reply is pending sends nothing; the timer
        // is stopped so it cannot decline the offer in the meantime.
        answered = true;
        countDownTimer.cancel();
        DialogUtils.showProgress(this);
        callSocket(new SocketRequest(bookRequest(), "accept", this));
    }

    void onNoClick() {
        if (answered) {
            return;
        }
        // answered is set inside decline, which this shares with the timeout.
        countDownTimer.cancel();
        decline();
    }

    private void decline() {
        answered = true;
        // Sent with no listener, so no reply reaches onSocketResponse, and the screen closes
        // without waiting for one.
        SocketRequest request = new SocketRequest(bookRequest(), "decline", null);
        request.setMode(15);
        callSocket(request);
        close();
    }

    /** Drops the stored offer, hands the booking back and leaves. */
    private void close() {
        answered = true;
        AppSettings.getInstance(this).deleteBook(book.getBookId());
        handBack();
        finish();
    }

    /** Mode 2: the service takes the booking off its offer queues and shows the next one. */
    private void handBack() {
        // Unlike the answers, which send only the bookId, the whole booking is passed here.
        SocketRequest request = new SocketRequest(book, "busy", null);
        request.setMode(2);
        callSocket(request);
    }

    private JSONObject bookRequest() {
        JSONObject object = new JSONObject();
        try {
            // On a JSONException the trace is printed and the object is returned without the
            // bookId.
            object.put("bookId", book.getBookId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // Only the accept reply matters; any other event reaching this screen is ignored.
        if (!"accept".equals(event)) {
            return;
        }
        DialogUtils.closeMessage();
        // Stays 0 for a failed request or a model that is not a JSONObject, which falls into the
        // not-available branch.
        int code = 0;
        if (response.isSuccess() && response.getModel() instanceof JSONObject) {
            code = ((JSONObject) response.getModel()).optInt("returnCode");
        }
        // Only return code 1 counts as a won job; unlike close(), this path keeps the stored
        // booking.
        if (code == 1) {
            // The main screen first, so that a next offer opened by handBack comes above it.
            openActivity(QUpMainActivity.class, new ScreenEvent(1, book.getBookId()));
            handBack();
            finish();
        } else {
            // Taken by another driver or withdrawn meanwhile.
            DialogUtils.showMessage(this, getString(R.string.job_not_available), this::close);
        }
    }
}
