/*
 * Dialog where the driver edits and confirms the fare parts of a pending receipt for
 * PendingReceiptFragment. The constructor reads the receipt and its booking from the fragment and
 * AppSettings, shows or hides each fee row by the receipt's flags, and fills in the current
 * values. Text and checkbox listeners reformat the fare and other-fee fields and recompute the
 * subtotal, applying the receipt's minimum. On confirm, the entered amounts are converted back to
 * numbers and handed to the fragment through applyFees and setNote. The additional-services row
 * hands off to the fragment, which later reports the new fee through onServicesOK.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppSettings;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.Receipt;

public class ReceiptPendingDialog extends AlertDialog.Builder {
    /**
     * Set before a listener rewrites its own field, so the nested text-change call it causes
     * returns at once and clears the flag instead of formatting again.
     */
    private boolean updatingText;
    /**
     * Kept in step by the focus listeners; while a field is focused, its text-change listener
     * leaves the typed text alone.
     */
    private boolean fareFocused;
    private boolean otherFeeFocused;
    /**
     * Last formatted texts; each is put back when CurrencyUtils.formatText rejects the new input.
     */
    private String lastOtherFee;
    private String lastFare;

    @BindView(R.id.edtFare)
    EditText edtFare;
    @BindView(R.id.edtOtherFee)
    EditText edtOtherFee;
    @BindView(R.id.edtOtherFeeDetail)
    EditText edtOtherFeeDetail;
    @BindView(R.id.tvSubTotal)
    TextView tvSubTotal;
    @BindView(R.id.tvSubTotalMinimum)
    TextView tvSubTotalMinimum;
    @BindView(R.id.tvAddlServicesFee)
    TextView tvAddServicesFee;
    @BindView(R.id.tvRushHour)
    TextView tvRushHour;
    @BindView(R.id.chbHeavyTraffic)
    CheckBox chbHeavyTraffic;
    @BindView(R.id.llAddlServices)
    LinearLayout llAddServices;
    @BindView(R.id.llHeavyTraffic)
    LinearLayout llHeavyTraffic;
    @BindView(R.id.llRushHour)
    LinearLayout llRushHour;
    @BindView(R.id.llOthersFee)
    LinearLayout llOthersFee;

    @BindView(R.id.view3)
    View view3;
    @BindView(R.id.view4)
    View view4;
    @BindView(R.id.view5)
    View view5;
    @BindView(R.id.view6)
    View view6;
    @BindView(R.id.view8)
    View view8;

    private PendingReceiptFragment parentFragment;
    private AlertDialog dialog;
    private Receipt receipt;
    private Booking booking;
    private String currencyIso;

    ReceiptPendingDialog(PendingReceiptFragment fragment)  {
        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);
        View view = fragment.getActivity().getLayoutInflater()
                .inflate(R.layout.receipt_pending_dialog, null, false);
        // ButterKnife
        ButterKnife.bind(this, view);
        setView(view);
        parentFragment = fragment;
        receipt = fragment.getReceipt();
        // The booking is looked up by the receipt's book id and decides whether the
        // additional-services row is shown.
        booking = AppSettings.getInstance(parentFragment.getActivity()).getBooking(receipt.getBookId());
        currencyIso = receipt.getCurrencyISO();
        // Each optional row is hidden together with the separator view beside it (view3, view4,
        // view5); the services row and its separator view8 are made visible only when the service
        // is active.
        if (booking.isServiceActive()) {
            llAddServices.setVisibility(View.VISIBLE);
            view8.setVisibility(View.VISIBLE);
            tvAddServicesFee.setText(CurrencyUtils.roundNumber(currencyIso, fragment.getServiceFee()));
        }
        if (receipt.isHeavyTrafficActive()) {
            chbHeavyTraffic.setChecked(fragment.isHeavyTrafficChecked());
        } else {
            llHeavyTraffic.setVisibility(View.GONE);
            view4.setVisibility(View.GONE);
        }
        if (receipt.isRushHourActive()) {
            tvRushHour.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getRushHour()));
        } else {
            llRushHour.setVisibility(View.GONE);
            view3.setVisibility(View.GONE);
        }
        if (receipt.isOtherFeeActive()) {
            edtOtherFee.setText(CurrencyUtils.roundNumber(currencyIso, fragment.getOther()));
        } else {
            llOthersFee.setVisibility(View.GONE);
            view5.setVisibility(View.GONE);
        }
        //edittext
        edtFare.setText(CurrencyUtils.roundNumber(currencyIso, receipt.getFare()));
        // Making the field unfocusable makes it read-only when the receipt does not allow editing.
        if (!receipt.isEditBasicFare()) {
            edtFare.setFocusable(false);
            edtFare.setFocusableInTouchMode(false);
        }
        if (!receipt.isEditOtherFees()) {
            edtOtherFee.setFocusable(false);
            edtOtherFee.setFocusableInTouchMode(false);
        }
        if (receipt.isAddNote()) {
            edtOtherFeeDetail.setVisibility(View.VISIBLE);
            view6.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(fragment.getNote())) {
                edtOtherFeeDetail.setText(fragment.getNote());
            }
        }
        // The null handlers only create the buttons; the positive button gets its real handler in
        // show.
        setPositiveButton(R.string.yes, null);
        setNegativeButton(R.string.cancel, null);
        view.requestFocus();
    }

    @Override
    public AlertDialog show() {
        // The AlertDialog is built once and reused, so later show calls keep the same views and
        // entered text.
        if (dialog == null) {
            dialog = super.create();
        }
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the listener after the dialog is shown replaces the default button handler,
            // so a tap does not dismiss the dialog by itself.
            positiveButton.setOnClickListener(view -> {
                //submit
                double multipe = CurrencyUtils.digits(receipt.getCurrencyISO());
                // Moving focus off an edited field first resets its focused flag through the focus
                // listener before the values are read.
                if (fareFocused) {
                    clearFocus(edtFare);
                }
                if (otherFeeFocused) {
                    clearFocus(edtOtherFee);
                }
                //get data for submit
                String fare = CurrencyUtils.getNumberOnly(edtFare.getText());
                // An inactive other fee always counts as 0, whatever the hidden field holds.
                String otherFee = receipt.isOtherFeeActive() ? CurrencyUtils.getNumberOnly(edtOtherFee.getText()) : "0";
                String serviceFee = CurrencyUtils.getNumberOnly(tvAddServicesFee.getText());
                String rushHour = CurrencyUtils.getNumberOnly(tvRushHour.getText());
                if (TextUtils.isEmpty(fare)) {
                    fare = "0";
                }
                if (TextUtils.isEmpty(otherFee)) {
                    otherFee = "0";
                }
                if (TextUtils.isEmpty(serviceFee)) {
                    serviceFee = "0";
                }
                double basicFare = Double.parseDouble(fare) / multipe;
                double others =  Double.parseDouble(otherFee) / multipe;
                double service = Double.parseDouble(serviceFee) / multipe;
                double rush = receipt.isRushHourActive() ? Double.parseDouble(rushHour) / multipe : 0;
                // The parent receives amounts already divided back, together with the
                // heavy-traffic choice and the note text.
                parentFragment.applyFees(chbHeavyTraffic.isChecked(), basicFare, others, service, rush);
                parentFragment.setNote(edtOtherFeeDetail.getText().toString());
            });
        });
        dialog.show();
        return dialog;
    }

    void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // cancel rather than dismiss, so any cancel listener on the dialog also runs.
            dialog.cancel();
        }
    }

    /**
     * Called with a new service fee; the label is rewritten in the receipt's currency and the
     * subtotal is recomputed from it.
     */
    public void onServicesOK(double serviceFee) {
        tvAddServicesFee.setText(CurrencyUtils.roundNumber(currencyIso, serviceFee));
        updateSubTotal();
    }

    /**
     * Recomputes the subtotal from the current field texts: fare, rush-hour surcharge, other fee,
     * heavy-traffic charge and service fee. The total is raised to the receipt's minimum when it
     * falls at or below it. Any exception is printed, and the labels keep their last values.
     */
    private void updateSubTotal() {
        try {
            String bufferSurcharge = "0";
            int multiCurrency = CurrencyUtils.digits(receipt.getCurrencyISO());
            //Basic Fare
            //   -- edit Basic Fare.
            //   -- haul
            //Surcharge
            //   -- applying the surcharge value to the sub-total price
            String basicFare = CurrencyUtils.getNumberOnly(edtFare.getText());
            if (TextUtils.isEmpty(basicFare)) {
                basicFare = "0";
            }
            String otherFare = receipt.isOtherFeeActive() ? CurrencyUtils.getNumberOnly(edtOtherFee.getText()) : "0";
            if (TextUtils.isEmpty(otherFare)) {
                otherFare = "0";
            }
            String additionServicesFee = CurrencyUtils.getNumberOnly(tvAddServicesFee.getText());
            if (TextUtils.isEmpty(additionServicesFee)) {
                additionServicesFee = "0";
            }
            double priceFare = Double.parseDouble(basicFare) / multiCurrency;
            if (!TextUtils.isEmpty(receipt.getSurchargeType()) && "percent".equalsIgnoreCase(receipt.getSurchargeType())) {
                // A percent surcharge is taken from the fare in currency units; for example, a
                // fare of 50.0 with a fee of 10 gives 5.0, rounded to two places. It counts only
                // while rush hour is active.
                double surchargePercent = receipt.getSurchargeFee() * priceFare / 100;
                surchargePercent = CurrencyUtils.round(surchargePercent, 2);
                bufferSurcharge = receipt.isRushHourActive() ? String.valueOf(surchargePercent) : "0";
            }
            else {
                // A fixed surcharge is read from the rush-hour label as number-only text and is
                // divided by the multiplier further down.
                bufferSurcharge = receipt.isRushHourActive() ? CurrencyUtils.getNumberOnly(tvRushHour.getText()) : "0";
            }
            double priceOtherFee = Double.parseDouble(otherFare) / multiCurrency;
            double priceSurcharge;
            // The percent value is already in currency units, so it is only rounded, not divided
            // again.
            if (!TextUtils.isEmpty(receipt.getSurchargeType()) && receipt.getSurchargeType().equalsIgnoreCase("percent")) {
                priceSurcharge = Double.parseDouble(bufferSurcharge);
                priceSurcharge = CurrencyUtils.round(priceSurcharge, 2);
            }
            else {
                priceSurcharge = Double.parseDouble(bufferSurcharge) / multiCurrency;
            }
            double priceService = Double.parseDouble(additionServicesFee) / multiCurrency;
            // The heavy-traffic charge is taken from the receipt as is, with no division.
            double priceHaul = chbHeavyTraffic.isChecked() ? receipt.getHeavyTraffic() : 0;
            double totalMinimum = priceFare + priceSurcharge + priceOtherFee + priceHaul + priceService;
            totalMinimum = CurrencyUtils.round(totalMinimum, 2);
            //check minimum
            if (totalMinimum <= receipt.getMinimum()) {
                totalMinimum = receipt.getMinimum();
                tvSubTotalMinimum.setVisibility(View.VISIBLE);
            }
            else {
                tvSubTotalMinimum.setVisibility(View.GONE);
            }
            tvSubTotal.setText(CurrencyUtils.roundNumber(receipt.getCurrencyISO(), totalMinimum));
            // In percent mode, the rush-hour label is rewritten with the computed surcharge,
            // because it changes with the fare.
            if (!TextUtils.isEmpty(receipt.getSurchargeType()) && receipt.getSurchargeType().equalsIgnoreCase("percent")) {
                tvRushHour.setText(CurrencyUtils.roundNumber(receipt.getCurrencyISO(), priceSurcharge));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @OnCheckedChanged(R.id.chbHeavyTraffic)
    void onHeavyTrafficChecked() {
        updateSubTotal();
    }

    @OnClick(R.id.llAddlServices)
    void onAdditionalClick() {
        parentFragment.showServices(booking.getServices());
        // The dialog is closed while the parent shows the service list; the new fee arrives later
        // through onServicesOK.
        dialog.cancel();
    }

    @OnFocusChange(R.id.edtFare)
    void onFareFocusChange(boolean hasFocus) {
        fareFocused = hasFocus;
        parentFragment.onInputFocusChange(edtFare, hasFocus);
    }

    @OnEditorAction(R.id.edtFare)
    boolean FareAction(int id) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            clearFocus(edtFare);
        }
        // Returning false leaves the editor action unconsumed, so its default handling still runs.
        return false;
    }

    private void clearFocus(View view) {
        // The other-fee row is made focusable and takes focus, so that clearing focus does not
        // just hand it back to an edit field.
        llOthersFee.setFocusable(true);
        llOthersFee.setFocusableInTouchMode(true);
        llOthersFee.requestFocus();
        view.clearFocus();
    }

    @OnTextChanged(R.id.edtFare)
    void onFareTextChanged(CharSequence charSequence) {
        // This returns early both for the nested call caused by this method's own setText and
        // while the user is typing in the focused field. Either way, updatingText is cleared and
        // the subtotal is not recomputed.
        if (updatingText || fareFocused) {
            updatingText = false;
            return;
        }
        updatingText = true;
        String originalString = charSequence.toString();
        String valueNumber = CurrencyUtils.getNumberOnly(originalString);
        String iso = receipt.getCurrencyISO();
        // Every non-digit is stripped, so a formatted "12.50" becomes "1250" before it is
        // formatted again.
        valueNumber = valueNumber.replaceAll("[^0-9]", "");//number only
        String lastTextValue = "0";
        try {
            lastTextValue = CurrencyUtils.formatText(valueNumber, iso);
        }
        catch (IllegalArgumentException ex) {
            // On rejected input, the previous formatted text is shown again.
            lastTextValue = lastFare;
        }
        edtFare.setText(lastTextValue);
        lastFare = lastTextValue;
        //update cursor
        int position = edtFare.getText().length();
        // The cursor goes to the end, or to the index from CurrencyUtils.indexOfDigit when the
        // text starts with a digit.
        if (lastTextValue.length() > 0 && Character.isDigit(lastTextValue.charAt(0))) {
            position = CurrencyUtils.indexOfDigit(lastTextValue);
        }
        edtFare.setSelection(position);
        //update subtotal
        updateSubTotal();
    }

    @OnFocusChange(R.id.edtOtherFee)
    void onOtherFocusChange(boolean hasFocus) {
        otherFeeFocused = hasFocus;
        parentFragment.onInputFocusChange(edtOtherFee, hasFocus);
    }

    @OnEditorAction(R.id.edtOtherFee)
    boolean OtherAction(int id) {
        if (id == EditorInfo.IME_ACTION_DONE) {
            clearFocus(edtOtherFee);
        }
        return false;
    }

    @OnTextChanged(R.id.edtOtherFee)
    void onOtherTextChanged(CharSequence charSequence) {
        // Same steps as onFareTextChanged, for the other-fee field, with lastOtherFee as the
        // fallback text.
        if (updatingText || otherFeeFocused) {
            updatingText = false;
            return;
        }
        updatingText = true;
        String originalString = charSequence.toString();
        String valueNumber = CurrencyUtils.getNumberOnly(originalString);
        String iso = receipt.getCurrencyISO();
        valueNumber = valueNumber.replaceAll("[^0-9]", "");//number only
        String lastTextValue;
        try {
            lastTextValue = CurrencyUtils.formatText(valueNumber, iso);
        }
        catch (IllegalArgumentException ex) {
            lastTextValue = lastOtherFee;
        }
        edtOtherFee.setText(lastTextValue);
        lastOtherFee = lastTextValue;
        //update cursor
        int position = edtOtherFee.getText().length();
        if (lastTextValue.length() > 0 && Character.isDigit(lastTextValue.charAt(0))) {
            position = CurrencyUtils.indexOfDigit(lastTextValue);
        }
        edtOtherFee.setSelection(position);
        //update
        updateSubTotal();
    }
}
