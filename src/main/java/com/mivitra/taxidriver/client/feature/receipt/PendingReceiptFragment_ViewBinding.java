/*
 * Binds the views of a receipt layout to the fields of a PendingReceiptFragment and sends their
 * events to its methods. The constructor looks up each required view in the source hierarchy and
 * stores it on the target. For the interactive views it also keeps its own reference, so that the
 * listeners can be detached later. Nine buttons and four edit icons forward debounced clicks. Four
 * EditTexts (tip, toll, tax and basic fare) forward editor actions, focus changes and text
 * changes. unbind may run once after construction: it nulls the target's fields and removes every
 * listener attached here.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class PendingReceiptFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind. A null value means the bindings are already
   * gone, which is how unbind detects a repeated call.
   */
  private PendingReceiptFragment target;

  /**
   * These view references exist only so unbind can detach the listeners set on them. The target's
   * own fields are nulled separately, and imvEditToll and imEdiSubTotal are held here although the
   * target has no field for them.
   */
  private View viewBtnApplePay;
  private View viewBtnB2B;
  private View viewBtnCash;
  private View viewBtnCustomerPay;
  private View viewBtnDirectBilling;
  private View viewBtnFleetCard;
  private View viewBtnInput;
  private View viewBtnPrePaid;
  private View viewBtnQRcode;
  private View viewEditBasicFare;
  /**
   * The watcher instance is kept because removeTextChangedListener needs the same object that was
   * added. The tip, toll and tax watchers follow the same pattern.
   */
  private TextWatcher viewEditBasicFareTextWatcher;
  private View viewEditTip;
  private TextWatcher viewEditTipTextWatcher;
  private View viewImEdiSubTotal;
  private View viewImEdiTip;
  private View viewImvEditTax;
  private View viewImvEditToll;
  private View viewTvTax;
  private TextWatcher viewTvTaxTextWatcher;
  private View viewTvTollFee;
  private TextWatcher viewTvTollFeeTextWatcher;

  /**
   * Must run on the UI thread. If an id is missing from the layout, or its view has the wrong
   * class, the ButterKnife lookup throws. Its message uses the quoted description to name the
   * field and methods involved.
   */
  @UiThread
  public PendingReceiptFragment_ViewBinding(final PendingReceiptFragment target, View source) {
    this.target = target;

    // A reusable local for each view that gets both a target field and listeners.
    View view;
    target.rlTax = Utils.findRequiredViewAsType(source, R.id.rlTax, "field 'rlTax'", LinearLayout.class);
    target.rlBookingFee = Utils.findRequiredViewAsType(source, R.id.rlBookingFee, "field 'rlBookingFee'", LinearLayout.class);
    target.viewBF = Utils.findRequiredView(source, R.id.viewBF, "field 'viewBF'");
    target.viewTax = Utils.findRequiredView(source, R.id.viewTax, "field 'viewTax'");
    // The view is looked up once and cast for the target's typed Button field. The untyped
    // reference is kept in viewBtnCustomerPay for unbind, and the eight buttons that follow repeat
    // this pattern.
    view = Utils.findRequiredView(source, R.id.btnCustomerPay, "field 'mButtonCustomerPay' and method 'onCustomerPay'");
    target.mButtonCustomerPay = Utils.castView(view, R.id.btnCustomerPay, "field 'mButtonCustomerPay'", Button.class);
    viewBtnCustomerPay = view;
    // Clicks are debounced: after one click, later clicks on any debounced view are ignored until
    // a runnable posted to the view re-enables them. A quick double tap therefore reaches
    // onCustomerPay once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCustomerPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFleetCard, "field 'btnFleetCard' and method 'onFleetCardPay'");
    target.btnFleetCard = Utils.castView(view, R.id.btnFleetCard, "field 'btnFleetCard'", Button.class);
    viewBtnFleetCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFleetCardPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCash, "field 'mButtonPayCash' and method 'onCashClick'");
    target.mButtonPayCash = Utils.castView(view, R.id.btnCash, "field 'mButtonPayCash'", Button.class);
    viewBtnCash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCashClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDirectBilling, "field 'btnDirectBilling' and method 'onDirectBillingPay'");
    target.btnDirectBilling = Utils.castView(view, R.id.btnDirectBilling, "field 'btnDirectBilling'", Button.class);
    viewBtnDirectBilling = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDirectBillingPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrePaid, "field 'btnPrePaid' and method 'onPrePaidClick'");
    target.btnPrePaid = Utils.castView(view, R.id.btnPrePaid, "field 'btnPrePaid'", Button.class);
    viewBtnPrePaid = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrePaidClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnInput, "field 'mButtonPayInput' and method 'onInputClick'");
    target.mButtonPayInput = Utils.castView(view, R.id.btnInput, "field 'mButtonPayInput'", Button.class);
    viewBtnInput = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInputClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnB2B, "field 'mButtonB2BTerminal' and method 'onB2BClick'");
    target.mButtonB2BTerminal = Utils.castView(view, R.id.btnB2B, "field 'mButtonB2BTerminal'", Button.class);
    viewBtnB2B = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onB2BClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnQRcode, "field 'mButtonQRCode' and method 'onQRCodeClick'");
    target.mButtonQRCode = Utils.castView(view, R.id.btnQRcode, "field 'mButtonQRCode'", Button.class);
    viewBtnQRcode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onQRCodeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnApplePay, "field 'btnApplePay' and method 'onApplePayClick'");
    target.btnApplePay = Utils.castView(view, R.id.btnApplePay, "field 'btnApplePay'", Button.class);
    viewBtnApplePay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onApplePayClick();
      }
    });
    target.tvPromotion = Utils.findRequiredViewAsType(source, R.id.tvPromotion, "field 'tvPromotion'", TextView.class);
    // editTip gets three hooks. The editor action result comes straight from TipAction, so true
    // consumes the keyboard action and false lets the default handling run.
    view = Utils.findRequiredView(source, R.id.editTip, "field 'editTip', method 'TipAction', method 'onTipFocusChange', and method 'onTipTextChanged'");
    target.editTip = Utils.castView(view, R.id.editTip, "field 'editTip'", EditText.class);
    viewEditTip = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return target.TipAction(actionId);
      }
    });
    // Both gaining and losing focus reach onTipFocusChange, and the flag tells which one happened.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onTipFocusChange(hasFocus);
      }
    });
    // Only onTextChanged forwards, passing the field's current text. TextView also fires watchers
    // on setText, so a handler that sets this field's text is called again from inside itself.
    viewEditTipTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTipTextChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditTipTextWatcher);
    target.rlTip = Utils.findRequiredViewAsType(source, R.id.rlTip, "field 'rlTip'", LinearLayout.class);
    // The toll field is found by R.id.tvTollFee but must be an EditText. Its editor-action, focus
    // and text hooks mirror the tip field's.
    view = Utils.findRequiredView(source, R.id.tvTollFee, "field 'edtTollFee', method 'TollAction', method 'onTollFocusChange', and method 'onTollTextChanged'");
    target.edtTollFee = Utils.castView(view, R.id.tvTollFee, "field 'edtTollFee'", EditText.class);
    viewTvTollFee = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return target.TollAction(actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onTollFocusChange(hasFocus);
      }
    });
    viewTvTollFeeTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTollTextChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewTvTollFeeTextWatcher);
    target.rlTollFee = Utils.findRequiredViewAsType(source, R.id.rlTollFee, "field 'rlTollFee'", LinearLayout.class);
    target.rlMeetDriver = Utils.findRequiredViewAsType(source, R.id.rlMeetDriver, "field 'rlMeetDriver'", LinearLayout.class);
    target.rlAirportFee = Utils.findRequiredViewAsType(source, R.id.rlAirportFee, "field 'rlAirportFee'", LinearLayout.class);
    target.tvMeetDriverFee = Utils.findRequiredViewAsType(source, R.id.tvMeetDriverFee, "field 'tvMeetDriverFee'", TextView.class);
    target.tvAirportFee = Utils.findRequiredViewAsType(source, R.id.tvAirportFee, "field 'tvAirportFee'", TextView.class);
    target.viewBelowAF = Utils.findRequiredView(source, R.id.viewBelowAF, "field 'viewBelowAF'");
    target.viewBelowMDF = Utils.findRequiredView(source, R.id.viewBelowMDF, "field 'viewBelowMDF'");
    target.viewBelowTollF = Utils.findRequiredView(source, R.id.viewBelowTollF, "field 'viewBelowTollF'");
    target.viewTip = Utils.findRequiredView(source, R.id.viewTip, "field 'viewTip'");
    target.tvBookingFee = Utils.findRequiredViewAsType(source, R.id.tvBookingFee, "field 'tvBookingFee'", TextView.class);
    target.tvTechFee = Utils.findRequiredViewAsType(source, R.id.tvTechFee, "field 'tvTechFee'", TextView.class);
    // The tax field uses R.id.tvTax and must be an EditText. Its return value from TaxAction
    // decides whether the keyboard action is consumed, as for the tip.
    view = Utils.findRequiredView(source, R.id.tvTax, "field 'edtTax', method 'TaxAction', method 'onTaxFocusChange', and method 'onTaxTextChanged'");
    target.edtTax = Utils.castView(view, R.id.tvTax, "field 'edtTax'", EditText.class);
    viewTvTax = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return target.TaxAction(actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onTaxFocusChange(hasFocus);
      }
    });
    viewTvTaxTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTaxTextChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewTvTaxTextWatcher);
    target.tvTotalReceipt = Utils.findRequiredViewAsType(source, R.id.tvTotalReceipt, "field 'tvTotalReceipt'", TextView.class);
    target.tvSubTotal = Utils.findRequiredViewAsType(source, R.id.tvSubTotal, "field 'tvSubTotal'", TextView.class);
    // The basic fare field is bound last of the four EditTexts, with the same three hooks going to
    // the BasicFare methods.
    view = Utils.findRequiredView(source, R.id.editBasicFare, "field 'editBasicFare', method 'BasicFareAction', method 'onBasicFareFocusChange', and method 'onBasicFareTextChanged'");
    target.editBasicFare = Utils.castView(view, R.id.editBasicFare, "field 'editBasicFare'", EditText.class);
    viewEditBasicFare = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return target.BasicFareAction(actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onBasicFareFocusChange(hasFocus);
      }
    });
    viewEditBasicFareTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onBasicFareTextChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEditBasicFareTextWatcher);
    target.rlTechFee = Utils.findRequiredViewAsType(source, R.id.rlTechFee, "field 'rlTechFee'", LinearLayout.class);
    target.viewBelowTF = Utils.findRequiredView(source, R.id.viewBelowTF, "field 'viewBelowTF'");
    // imEdiTip and imvEditTax are stored on the target as plain Views, so no cast is made and any
    // widget class is accepted.
    view = Utils.findRequiredView(source, R.id.imEdiTip, "field 'imEdiTip' and method 'onEditTipClick'");
    target.imEdiTip = view;
    viewImEdiTip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditTipClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.imvEditTax, "field 'imvEditTax' and method 'onEditTaxClick'");
    target.imvEditTax = view;
    viewImvEditTax = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditTaxClick();
      }
    });
    target.tvSubTotalMinimum = Utils.findRequiredViewAsType(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'", TextView.class);
    target.llTwoButtonAbove = Utils.findRequiredViewAsType(source, R.id.llTwoButtonAbove, "field 'llTwoButtonAbove'", LinearLayout.class);
    target.llTwoButtonBelow = Utils.findRequiredViewAsType(source, R.id.llTwoButtonBelow, "field 'llTwoButtonBelow'", LinearLayout.class);
    target.llBookDetail = Utils.findRequiredViewAsType(source, R.id.llBookDetail, "field 'llBookDetail'", LinearLayout.class);
    target.llPaymentDetail = Utils.findRequiredViewAsType(source, R.id.llPaymentDetail, "field 'llPaymentDetail'", LinearLayout.class);
    target.tvPickupDO = Utils.findRequiredViewAsType(source, R.id.tvPickupDO, "field 'tvPickupDO'", TextView.class);
    target.tvDestinationDO = Utils.findRequiredViewAsType(source, R.id.tvDestinationDO, "field 'tvDestinationDO'", TextView.class);
    target.tvNoteDO = Utils.findRequiredViewAsType(source, R.id.tvNoteDO, "field 'tvNoteDO'", TextView.class);
    target.tvDurationDO = Utils.findRequiredViewAsType(source, R.id.tvDurationDO, "field 'tvDurationDO'", TextView.class);
    // For imvEditToll and imEdiSubTotal only a click handler is bound. The reference is kept
    // solely so unbind can remove that handler.
    view = Utils.findRequiredView(source, R.id.imvEditToll, "method 'onEditTollClick'");
    viewImvEditToll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditTollClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.imEdiSubTotal, "method 'onSubTotalClick'");
    viewImEdiSubTotal = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubTotalClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PendingReceiptFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its view hierarchy while the fragment object lives
    // on. Code that reads these fields after unbind sees null.
    target.rlTax = null;
    target.rlBookingFee = null;
    target.viewBF = null;
    target.viewTax = null;
    target.mButtonCustomerPay = null;
    target.btnFleetCard = null;
    target.mButtonPayCash = null;
    target.btnDirectBilling = null;
    target.btnPrePaid = null;
    target.mButtonPayInput = null;
    target.mButtonB2BTerminal = null;
    target.mButtonQRCode = null;
    target.btnApplePay = null;
    target.tvPromotion = null;
    target.editTip = null;
    target.rlTip = null;
    target.edtTollFee = null;
    target.rlTollFee = null;
    target.rlMeetDriver = null;
    target.rlAirportFee = null;
    target.tvMeetDriverFee = null;
    target.tvAirportFee = null;
    target.viewBelowAF = null;
    target.viewBelowMDF = null;
    target.viewBelowTollF = null;
    target.viewTip = null;
    target.tvBookingFee = null;
    target.tvTechFee = null;
    target.edtTax = null;
    target.tvTotalReceipt = null;
    target.tvSubTotal = null;
    target.editBasicFare = null;
    target.rlTechFee = null;
    target.viewBelowTF = null;
    target.imEdiTip = null;
    target.imvEditTax = null;
    target.tvSubTotalMinimum = null;
    target.llTwoButtonAbove = null;
    target.llTwoButtonBelow = null;
    target.llBookDetail = null;
    target.llPaymentDetail = null;
    target.tvPickupDO = null;
    target.tvDestinationDO = null;
    target.tvNoteDO = null;
    target.tvDurationDO = null;

    // Each anonymous listener captures the target, so it is removed from the views kept here.
    // Otherwise the views would keep the fragment reachable.
    viewBtnCustomerPay.setOnClickListener(null);
    viewBtnCustomerPay = null;
    viewBtnFleetCard.setOnClickListener(null);
    viewBtnFleetCard = null;
    viewBtnCash.setOnClickListener(null);
    viewBtnCash = null;
    viewBtnDirectBilling.setOnClickListener(null);
    viewBtnDirectBilling = null;
    viewBtnPrePaid.setOnClickListener(null);
    viewBtnPrePaid = null;
    viewBtnInput.setOnClickListener(null);
    viewBtnInput = null;
    viewBtnB2B.setOnClickListener(null);
    viewBtnB2B = null;
    viewBtnQRcode.setOnClickListener(null);
    viewBtnQRcode = null;
    viewBtnApplePay.setOnClickListener(null);
    viewBtnApplePay = null;
    ((TextView) viewEditTip).setOnEditorActionListener(null);
    viewEditTip.setOnFocusChangeListener(null);
    ((TextView) viewEditTip).removeTextChangedListener(viewEditTipTextWatcher);
    viewEditTipTextWatcher = null;
    viewEditTip = null;
    ((TextView) viewTvTollFee).setOnEditorActionListener(null);
    viewTvTollFee.setOnFocusChangeListener(null);
    ((TextView) viewTvTollFee).removeTextChangedListener(viewTvTollFeeTextWatcher);
    viewTvTollFeeTextWatcher = null;
    viewTvTollFee = null;
    ((TextView) viewTvTax).setOnEditorActionListener(null);
    viewTvTax.setOnFocusChangeListener(null);
    ((TextView) viewTvTax).removeTextChangedListener(viewTvTaxTextWatcher);
    viewTvTaxTextWatcher = null;
    viewTvTax = null;
    ((TextView) viewEditBasicFare).setOnEditorActionListener(null);
    viewEditBasicFare.setOnFocusChangeListener(null);
    ((TextView) viewEditBasicFare).removeTextChangedListener(viewEditBasicFareTextWatcher);
    viewEditBasicFareTextWatcher = null;
    viewEditBasicFare = null;
    // The four icon views lose their click handlers last, which finishes the cleanup of every
    // listener the constructor added.
    viewImEdiTip.setOnClickListener(null);
    viewImEdiTip = null;
    viewImvEditTax.setOnClickListener(null);
    viewImvEditTax = null;
    viewImvEditToll.setOnClickListener(null);
    viewImvEditToll = null;
    viewImEdiSubTotal.setOnClickListener(null);
    viewImEdiSubTotal = null;
  }
}
