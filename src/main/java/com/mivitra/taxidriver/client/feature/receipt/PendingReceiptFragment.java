/*
 * Holds the fee state of one unpaid receipt, recomputes the subtotal and total whenever an amount
 * field settles, and sends the payment to the server. onViewCreated loads the booking and receipt
 * from AppSettings, fills the fee rows and fields, then calls updateTotal. The four amount fields
 * share one focus handler and one text handler. ReceiptPendingDialog and
 * AdditionalServicesFeeDialog read the fee state through the package getters and write it back
 * through applyFees and the services callbacks. A payment either goes straight through
 * completeReceipt or passes through InputCCActivity. A returnCode of 200 or an OK activity result
 * both end in onPaymentDone.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddlService;
import unnamed.AppSettings;
import unnamed.BaseFragment;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.DialogUtils;
import unnamed.PaymentCompleteEvent;
import unnamed.Receipt;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * The receipt of a dropped-off booking while it waits for payment: its fee rows and total, with
 * fare, tip, toll and tax edited in place and the other fees in the subtotal dialog, and one
 * button per payment type. The server's completeResult closes it.
 *
 * The main screen names the booking in the argument "bookId". Payment types sent with
 * "complete": 1 cash, 2 card typed or swiped on InputCCActivity, 3 direct billing, 4 fleet card,
 * 5 prepaid, 6 B2B terminal, 7 paid by the customer in the app, 8 Apple Pay, 9 QR code.
 */
public class PendingReceiptFragment extends BaseFragment {

    /**
     * Request code for InputCCActivity, checked in onActivityResult.
     */
    private static final int REQUEST_CARD = 2;

    LinearLayout rlTax;
    LinearLayout rlBookingFee;
    View viewBF;
    View viewTax;
    Button mButtonCustomerPay;
    Button btnFleetCard;
    Button mButtonPayCash;
    Button btnDirectBilling;
    Button btnPrePaid;
    Button mButtonPayInput;
    Button mButtonB2BTerminal;
    Button mButtonQRCode;
    Button btnApplePay;
    TextView tvPromotion;
    EditText editTip;
    LinearLayout rlTip;
    EditText edtTollFee;
    LinearLayout rlTollFee;
    LinearLayout rlMeetDriver;
    LinearLayout rlAirportFee;
    TextView tvMeetDriverFee;
    TextView tvAirportFee;
    View viewBelowAF;
    View viewBelowMDF;
    View viewBelowTollF;
    View viewTip;
    TextView tvBookingFee;
    TextView tvTechFee;
    EditText edtTax;
    TextView tvTotalReceipt;
    TextView tvSubTotal;
    EditText editBasicFare;
    LinearLayout rlTechFee;
    View viewBelowTF;
    View imEdiTip;
    View imvEditTax;
    TextView tvSubTotalMinimum;
    LinearLayout llTwoButtonAbove;
    LinearLayout llTwoButtonBelow;
    LinearLayout llBookDetail;
    LinearLayout llPaymentDetail;
    TextView tvPickupDO;
    TextView tvDestinationDO;
    TextView tvNoteDO;
    TextView tvDurationDO;

    private Receipt receipt;
    private Booking booking;
    private String currencyIso;
    // Fare, tip, toll and tax are read from their fields; the subtotal dialog sets the rest.
    private double other;
    /**
     * Sum of the active services' fees when the booking's service flag is on, else 0. applyFees
     * replaces it with the dialog's value.
     */
    private double serviceFee;
    /**
     * Set in setup to the receipt's flat surcharge if rush hour is active, else 0. updateTotal
     * overwrites it with a share of the fare when the surcharge type is "percent".
     */
    private double rushHour;
    /**
     * Starts false, so the receipt's heavy traffic amount stays out of the subtotal until the
     * subtotal dialog turns it on.
     */
    private boolean heavyTraffic;
    /**
     * Sent as otherFeesDetails. It is null until the subtotal dialog sets it.
     */
    private String note;
    /**
     * The services last confirmed in the services dialog, passed back to it so earlier choices
     * reappear. It is null before the first confirm.
     */
    private List<AddlService> savedServices;
    /**
     * subTotal and total hold the last results of updateTotal. getPayment and onPaymentDone read
     * these fields, so updateTotal has to run before them.
     */
    private double subTotal;
    private double total;

    /** Set just before a text listener formats its own field, as in ReceiptPendingDialog. */
    private boolean updatingText;
    /**
     * One flag per amount field, stored by its focus handler. While a flag is true, that field's
     * text changes are neither formatted nor totalled.
     */
    private boolean tipFocused;
    private boolean tollFocused;
    private boolean taxFocused;
    private boolean fareFocused;

    /**
     * Built on the first subtotal click and then reused, so its state survives while it is hidden
     * for the services dialog.
     */
    private ReceiptPendingDialog pendingDialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.pending_receipt_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.receipt);
        // Without arguments the id is null, and it is passed to both lookups unchanged.
        String bookId = getArguments() == null ? null : getArguments().getString("bookId");
        AppSettings settings = AppSettings.getInstance(getActivity());
        booking = settings.getBooking(bookId);
        receipt = settings.getReceipt(bookId);
        // Without both booking and receipt nothing can be shown or paid. The screen posts the same
        // event as after a payment and stops here. updateTotal and onPaymentComplete then do
        // nothing because the receipt is null.
        if (booking == null || receipt == null) {
            postEvent(new ScreenEvent(4));
            return;
        }
        currencyIso = receipt.getCurrencyISO();
        other = receipt.getOtherFees();
        rushHour = receipt.isRushHourActive() ? receipt.getRushHour() : 0;
        // Only active services count. Example: active fees of 5 and 3 plus an inactive 4 give 8.
        // With the flag off or no list the fee stays 0.
        if (booking.isServiceActive() && booking.getServices() != null) {
            for (AddlService service : booking.getServices()) {
                serviceFee += service.isActive() ? service.getFee() : 0;
            }
        }

        tvPickupDO.setText(booking.getPickup() == null ? "" : booking.getPickup().getAddress());
        tvDestinationDO.setText(booking.getDestination() == null ? "" : booking.getDestination().getAddress());
        tvNoteDO.setText(booking.getNote());
        // The stored base is an elapsedRealtime mark, and the difference in seconds is shown as
        // MM:SS or H:MM:SS. Example: a base taken 125000 ms ago shows 02:05. A base of 0 or less
        // means nothing was stored, and the text stays empty.
        long base = settings.getLastTimeDuration(bookId);
        tvDurationDO.setText(base > 0 ? DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - base) / 1000) : "");
        if (!TextUtils.isEmpty(booking.getPromoValue())) {
            tvPromotion.setVisibility(View.VISIBLE);
            tvPromotion.setText(getString(R.string.pro_code) + ": " + booking.getPromoValue());
        }
        // updateTotal always adds these fixed fees to the total. A row and its divider are hidden
        // only when the fee is 0 or less.
        showFee(rlBookingFee, viewBF, tvBookingFee, receipt.getBookingFee());
        showFee(rlTechFee, viewBelowTF, tvTechFee, receipt.getTechFee());
        showFee(rlMeetDriver, viewBelowMDF, tvMeetDriverFee, receipt.getMeetDriverFee());
        showFee(rlAirportFee, viewBelowAF, tvAirportFee, receipt.getAirportFee());

        // When the receipt forbids fare edits, the field cannot take focus. Its text then changes
        // only from code, here and in applyFees.
        if (!receipt.isEditBasicFare()) {
            editBasicFare.setFocusable(false);
            editBasicFare.setFocusableInTouchMode(false);
        }
        // Fare, tip, toll and tax start from the receipt, rounded for its currency. From here on
        // updateTotal reads these texts back rather than the receipt's numbers.
        editBasicFare.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getFare()));
        editTip.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getTip()));
        edtTollFee.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getTollFee()));
        edtTax.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getTax()));

        // The card entry button follows a driver setting. The QR button shows only when the
        // receipt carries a QR name.
        mButtonPayInput.setVisibility(settings.isShowEnterCard() ? View.VISIBLE : View.GONE);
        mButtonQRCode.setVisibility(TextUtils.isEmpty(receipt.getQrName()) ? View.GONE : View.VISIBLE);
        // One pass puts the subtotal and total labels in step with the fields just filled.
        updateTotal();
    }

    /**
     * Row and divider always share one visibility. The amount text is set even while the row is
     * hidden.
     */
    private void showFee(View row, View divider, TextView text, double fee) {
        row.setVisibility(fee > 0 ? View.VISIBLE : View.GONE);
        divider.setVisibility(fee > 0 ? View.VISIBLE : View.GONE);
        text.setText(CurrencyUtils.roundNumber(currencyIso, fee));
    }

    /**
     * Keeps only what CurrencyUtils.getNumberOnly returns and divides it by the currency's digits
     * factor. An empty result counts as 0. Example: if the factor is 100 and "12.50" keeps "1250",
     * the amount is 12.5.
     */
    private double amount(TextView text) {
        String digits = CurrencyUtils.getNumberOnly(text.getText());
        return TextUtils.isEmpty(digits) ? 0 : Double.parseDouble(digits) / CurrencyUtils.digits(currencyIso);
    }

    /**
     * Subtotal as the subtotal dialog works it out (fare, surcharge, other fee, heavy traffic and
     * services, raised to the minimum), then the total with the fixed fees, toll, tax and tip.
     */
    private void updateTotal() {
        // Text listeners reach this method too, and they can fire before views and receipt are
        // ready or after setup stopped early.
        if (receipt == null || tvTotalReceipt == null) {
            return;
        }
        double fare = amount(editBasicFare);
        // The typed fare is written back into the receipt, so the "fare" that getPayment sends
        // always equals the field.
        receipt.setFare(fare);
        // A percentage surcharge follows the fare. Example: 10 percent of a fare of 25 gives 2.5.
        // A flat surcharge keeps the value from setup or applyFees.
        if (receipt.isRushHourActive() && "percent".equalsIgnoreCase(receipt.getSurchargeType())) {
            rushHour = CurrencyUtils.round(receipt.getSurchargeFee() * fare / 100, 2);
        }
        // Example: fare 25, rush hour 2.5, other fees 3, heavy traffic off and services 8 give
        // 38.5.
        subTotal = CurrencyUtils.round(fare + rushHour + other + (heavyTraffic ? receipt.getHeavyTraffic() : 0) + serviceFee, 2);
        // The minimum note shows when the raw subtotal is at or below the minimum, including
        // exactly equal. The subtotal is then raised to the minimum. Example: a raw 8 with a
        // minimum of 10 gives 10.
        tvSubTotalMinimum.setVisibility(subTotal <= receipt.getMinimum() ? View.VISIBLE : View.GONE);
        subTotal = Math.max(subTotal, receipt.getMinimum());
        // Toll, tax and tip come from the fields, and the other fees from the receipt. Example:
        // subtotal 38.5, booking fee 1, toll 2, tax 3.85 and tip 5 give 50.35.
        total = CurrencyUtils.round(subTotal + receipt.getBookingFee() + receipt.getTechFee() + receipt.getMeetDriverFee()
                + receipt.getAirportFee() + amount(edtTollFee) + amount(edtTax) + amount(editTip), 2);
        tvSubTotal.setText(CurrencyUtils.roundNumber(currencyIso, subTotal));
        tvTotalReceipt.setText(CurrencyUtils.roundNumber(currencyIso, total));
    }

    /** While the field has focus, typed text is left as it is; otherwise it is shown as an amount. */
    private void onAmountTextChanged(EditText edit, boolean focused) {
        // This check swallows the change that this method's own setText causes, and it resets the
        // flag. A focused field resets it too, so typing is neither formatted nor totalled until
        // focus leaves.
        if (updatingText || focused || receipt == null) {
            updatingText = false;
            return;
        }
        // The flag has to be set before setText, because setText calls the text listener again at
        // once.
        updatingText = true;
        String digits = CurrencyUtils.getNumberOnly(edit.getText());
        String text = CurrencyUtils.formatText(TextUtils.isEmpty(digits) ? "0" : digits, currencyIso);
        edit.setText(text);
        edit.setSelection(CurrencyUtils.indexOfDigit(text));
        // Totals are redone only once the text is in its formatted form.
        updateTotal();
    }

    /**
     * Focus is parked on the payment detail layout before it is cleared. Otherwise the field could
     * hand focus straight to another input. Its focus handler then formats the text.
     */
    private void clearFocus(View view) {
        llPaymentDetail.setFocusableInTouchMode(true);
        llPaymentDetail.requestFocus();
        view.clearFocus();
    }

    /**
     * Used by the edit icons of tip, tax and toll. It makes the field take focus by touch, focuses
     * it and asks for the soft keyboard. The focus handler then marks the field as focused.
     */
    private void editAmount(EditText edit) {
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A field losing focus, here or in the subtotal dialog, hides the keyboard and shows the typed
     * digits as an amount, an emptied field as zero; its text listener then updates the totals.
     */
    void onInputFocusChange(EditText edit, boolean hasFocus) {
        // Gaining focus changes nothing, so the raw text stays as typed.
        if (!hasFocus) {
            InputMethodManager keyboard = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            String digits = CurrencyUtils.getNumberOnly(edit.getText());
            // For this fragment's fields the focus flag was cleared just before this call. This
            // setText therefore takes the format path of onAmountTextChanged, which also updates
            // the totals.
            edit.setText(CurrencyUtils.formatText(TextUtils.isEmpty(digits) ? "0" : digits, currencyIso));
        }
    }

    /**
     * Done on the keyboard ends the edit by moving focus away. Returning false leaves the action
     * unconsumed. Toll, tax and fare work the same way.
     */
    boolean TipAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus(editTip);
        }
        return false;
    }

    void onTipFocusChange(boolean hasFocus) {
        // The flag is stored before the shared handler runs, so the setText that the handler
        // causes on focus loss is formatted and totalled.
        tipFocused = hasFocus;
        onInputFocusChange(editTip, hasFocus);
    }

    void onTipTextChanged(CharSequence text) {
        onAmountTextChanged(editTip, tipFocused);
    }

    boolean TollAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus(edtTollFee);
        }
        return false;
    }

    void onTollFocusChange(boolean hasFocus) {
        tollFocused = hasFocus;
        onInputFocusChange(edtTollFee, hasFocus);
    }

    void onTollTextChanged(CharSequence text) {
        onAmountTextChanged(edtTollFee, tollFocused);
    }

    boolean TaxAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus(edtTax);
        }
        return false;
    }

    void onTaxFocusChange(boolean hasFocus) {
        taxFocused = hasFocus;
        onInputFocusChange(edtTax, hasFocus);
    }

    void onTaxTextChanged(CharSequence text) {
        onAmountTextChanged(edtTax, taxFocused);
    }

    boolean BasicFareAction(int actionId) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocus(editBasicFare);
        }
        return false;
    }

    void onBasicFareFocusChange(boolean hasFocus) {
        // The fare field only gains focus when the receipt allows fare edits.
        fareFocused = hasFocus;
        onInputFocusChange(editBasicFare, hasFocus);
    }

    void onBasicFareTextChanged(CharSequence text) {
        onAmountTextChanged(editBasicFare, fareFocused);
    }

    void onEditTipClick() {
        editAmount(editTip);
    }

    void onEditTaxClick() {
        editAmount(edtTax);
    }

    void onEditTollClick() {
        editAmount(edtTollFee);
    }

    // Subtotal dialog and its services dialog

    void onSubTotalClick() {
        if (pendingDialog == null) {
            pendingDialog = new ReceiptPendingDialog(this);
        }
        pendingDialog.show();
    }

    Receipt getReceipt() {
        return receipt;
    }

    /**
     * These getters give the subtotal dialog its starting values: the setup sums until applyFees
     * replaces them.
     */
    double getServiceFee() {
        return serviceFee;
    }

    boolean isHeavyTrafficChecked() {
        return heavyTraffic;
    }

    double getOther() {
        return other;
    }

    String getNote() {
        return note;
    }

    void setNote(String note) {
        this.note = note;
    }

    /**
     * Stores the dialog's values, closes the dialog and writes the fare into its field.
     * updateTotal then reads the fare back from that field. For a percentage surcharge it also
     * recomputes rush hour, which replaces the value passed in.
     */
    void applyFees(boolean heavyTraffic, double basicFare, double other, double serviceFee, double rushHour) {
        this.heavyTraffic = heavyTraffic;
        this.other = other;
        this.serviceFee = serviceFee;
        this.rushHour = rushHour;
        pendingDialog.dismissDialog();
        editBasicFare.setText(CurrencyUtils.roundNumber(currencyIso, basicFare));
        updateTotal();
    }

    void showServices(List<AddlService> services) {
        // The last confirmed services go along, so the dialog opens with them checked. The
        // callbacks below bring the subtotal dialog back.
        new AdditionalServicesFeeDialog(this, services, savedServices, currencyIso).show();
    }

    /**
     * The confirmed list is kept for the next opening, and the subtotal dialog comes back holding
     * the new fee. The fragment's serviceFee only changes once applyFees runs.
     */
    void onServicesConfirmed(List<AddlService> services, double fee) {
        savedServices = services;
        pendingDialog.show();
        pendingDialog.onServicesOK(fee);
    }

    /**
     * Cancelling keeps the saved services as they were.
     */
    void onServicesCancelled() {
        pendingDialog.show();
    }

    // Payment

    void onCashClick() {
        completeReceipt(1);
    }

    void onInputClick() {
        // The card screen gets the whole payment, with type 2, as a JSON string. It answers
        // through onActivityResult, and RESULT_OK counts as paid.
        Intent intent = new Intent(getActivity(), InputCCActivity.class);
        intent.putExtra("payment", getPayment(2).toString());
        startActivityForResult(intent, REQUEST_CARD);
    }

    void onDirectBillingPay() {
        completeReceipt(3);
    }

    void onFleetCardPay() {
        completeReceipt(4);
    }

    void onPrePaidClick() {
        completeReceipt(5);
    }

    void onB2BClick() {
        completeReceipt(6);
    }

    void onCustomerPay() {
        completeReceipt(7);
    }

    void onApplePayClick() {
        completeReceipt(8);
    }

    void onQRCodeClick() {
        // QR payment runs through QRCodeDialog, which gets this fragment to work with.
        new QRCodeDialog(this).show();
    }

    void cancelDialog() {
        DialogUtils.closeMessage();
    }

    /** The amounts as shown, under the receipt's own names. */
    private JSONObject getPayment(int paymentType) {
        // Runs first so that fare, rushHour, subTotal and total match the fields at the moment of
        // paying.
        updateTotal();
        JSONObject payment = new JSONObject();
        try {
            // heavyTraffic is sent as the receipt's amount or 0, not as a flag. A null note leaves
            // otherFeesDetails out, because JSONObject.put removes a key whose value is null.
            payment.put("bookId", receipt.getBookId())
                    .put("paymentType", paymentType)
                    .put("currencyISO", currencyIso)
                    .put("fare", receipt.getFare())
                    .put("rushHour", rushHour)
                    .put("heavyTraffic", heavyTraffic ? receipt.getHeavyTraffic() : 0)
                    .put("otherFees", other)
                    .put("otherFeesDetails", note)
                    .put("serviceFee", serviceFee)
                    .put("subTotal", subTotal)
                    .put("tollFee", amount(edtTollFee))
                    .put("tax", amount(edtTax))
                    .put("tip", amount(editTip))
                    .put("total", total);
        } catch (JSONException e) {
            // put throws only for a non-finite number. The object is then returned holding
            // whatever was added before.
            e.printStackTrace();
        }
        return payment;
    }

    /** A receipt with a hardware meter fare (status 6) is paid through the meter's event. */
    void completeReceipt(int paymentType) {
        // The progress dialog stays up until a PaymentCompleteEvent or a failed socket response
        // closes it.
        DialogUtils.showProgress(getActivity());
        SocketRequest request = new SocketRequest(getPayment(paymentType),
                booking.getStatus() == 6 ? "payForHardWare" : "complete", this);
        request.setMode(15);
        sendSocketRequest(request);
    }

    @Subscribe
    public void onPaymentComplete(PaymentCompleteEvent event) {
        // Other event types are ignored, and so is a screen whose setup stopped without a receipt.
        if (event.getType() != 2 || receipt == null) {
            return;
        }
        DialogUtils.closeMessage();
        JSONObject result = (JSONObject) event.getObject();
        // Any returnCode other than 200, a missing one included, shows the server's msg or the
        // declined text. The receipt stays open for another try.
        if (result.optInt("returnCode") == 200) {
            onPaymentDone();
        } else {
            String message = result.optString("msg");
            DialogUtils.showMessage(getActivity(), TextUtils.isEmpty(message) ? getString(R.string.payment_declined) : message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the card screen, leaves the receipt open.
        if (requestCode == REQUEST_CARD && resultCode == Activity.RESULT_OK) {
            onPaymentDone();
        }
    }

    /** The booking is done: the screen after payment opens and the main screen goes back home. */
    private void onPaymentDone() {
        // The stored booking is deleted before the next screen opens. That screen gets the last
        // computed total, already formatted.
        AppSettings.getInstance(getActivity()).deleteBook(receipt.getBookId());
        Intent intent = new Intent(getActivity(), PaymentCompletedActivity.class);
        intent.putExtra("bookID", receipt.getBookId());
        intent.putExtra("total", CurrencyUtils.roundNumber(currencyIso, total));
        startActivity(intent);
        // The same event that setup posts for a missing booking, sent after the new screen has
        // started.
        postEvent(new ScreenEvent(4));
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // A payment that timed out; the receipt stays open to be paid again.
        if (!response.isSuccess()) {
            DialogUtils.closeMessage();
        }
    }
}
