/*
 * Looks up the receipt dialog's views under a given root, stores them in the target's fields, and
 * attaches listeners that pass fare, other-fee, heavy-traffic and additional-services events to
 * the target's handler methods. The constructor does all lookups and wiring at once. The private
 * view and watcher fields keep the exact objects that received listeners, so that unbind can
 * detach them later. unbind clears the target's fields and those listeners, and it may be called
 * only once per binding.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class ReceiptPendingDialog_ViewBinding implements Unbinder {
  private ReceiptPendingDialog target;

  /**
   * Kept together with edtFareTextWatcher because removeTextChangedListener only removes the same
   * watcher instance that was added.
   */
  private View edtFareView;
  private TextWatcher edtFareTextWatcher;
  private View chbHeavyTrafficView;
  private View edtOtherFeeView;
  private TextWatcher edtOtherFeeTextWatcher;
  private View llAddServicesView;

  /**
   * Each findRequired lookup fails with an exception if the id is absent under source. The quoted
   * description names the field and methods affected, so the error says which binding broke.
   */
  @UiThread
  public ReceiptPendingDialog_ViewBinding(final ReceiptPendingDialog target, View source) {
    this.target = target;

    target.llRushHour = Utils.findRequiredViewAsType(source, R.id.llRushHour, "field 'llRushHour'", LinearLayout.class);
    target.llHeavyTraffic = Utils.findRequiredViewAsType(source, R.id.llHeavyTraffic, "field 'llHeavyTraffic'", LinearLayout.class);
    target.llOthersFee = Utils.findRequiredViewAsType(source, R.id.llOthersFee, "field 'llOthersFee'", LinearLayout.class);
    View view;
    // The description lists the field and all three handler methods because a missing edtFare
    // breaks every one of them.
    view = Utils.findRequiredView(source, R.id.edtFare, "field 'edtFare', method 'FareAction', method 'onFareFocusChange', and method 'onFareTextChanged'");
    // castView checks that the found view really is an EditText before assigning it to the field.
    target.edtFare = Utils.castView(view, R.id.edtFare, "field 'edtFare'", EditText.class);
    edtFareView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the IME action id is passed on. The target's return value tells the TextView
        // whether the action was consumed; true stops further default handling.
        return target.FareAction(p1);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // p1 is the new focus state: true when the fare field gains focus, false when it loses it.
        target.onFareFocusChange(p1);
      }
    });
    // Only onTextChanged forwards anything. The other two callbacks are empty but required by the
    // TextWatcher interface.
    edtFareTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // The whole current text is passed, not the changed range, so the handler must re-read the
        // full value on every keystroke.
        target.onFareTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(edtFareTextWatcher);
    target.tvRushHour = Utils.findRequiredViewAsType(source, R.id.tvRushHour, "field 'tvRushHour'", TextView.class);
    target.tvSubTotal = Utils.findRequiredViewAsType(source, R.id.tvSubTotal, "field 'tvSubTotal'", TextView.class);
    view = Utils.findRequiredView(source, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic' and method 'onHeavyTrafficChecked'");
    target.chbHeavyTraffic = Utils.castView(view, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic'", CheckBox.class);
    chbHeavyTrafficView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked state is not passed, so onHeavyTrafficChecked must read chbHeavyTraffic
        // itself. The callback also fires on programmatic setChecked calls.
        target.onHeavyTrafficChecked();
      }
    });
    target.tvSubTotalMinimum = Utils.findRequiredViewAsType(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'", TextView.class);
    // Same three-listener wiring as edtFare, using the other-fee handlers and its own stored
    // watcher.
    view = Utils.findRequiredView(source, R.id.edtOtherFee, "field 'edtOtherFee', method 'OtherAction', method 'onOtherFocusChange', and method 'onOtherTextChanged'");
    target.edtOtherFee = Utils.castView(view, R.id.edtOtherFee, "field 'edtOtherFee'", EditText.class);
    edtOtherFeeView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.OtherAction(p1);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onOtherFocusChange(p1);
      }
    });
    edtOtherFeeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onOtherTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(edtOtherFeeTextWatcher);
    target.edtOtherFeeDetail = Utils.findRequiredViewAsType(source, R.id.edtOtherFeeDetail, "field 'edtOtherFeeDetail'", EditText.class);
    // These fields are typed as plain View, so no cast check is made.
    target.view3 = Utils.findRequiredView(source, R.id.view3, "field 'view3'");
    target.view4 = Utils.findRequiredView(source, R.id.view4, "field 'view4'");
    target.view5 = Utils.findRequiredView(source, R.id.view5, "field 'view5'");
    target.view6 = Utils.findRequiredView(source, R.id.view6, "field 'view6'");
    // The layout id is spelled llAddlServices, while the field is llAddServices. A rename must
    // keep both sides matched.
    view = Utils.findRequiredView(source, R.id.llAddlServices, "field 'llAddServices' and method 'onAdditionalClick'");
    target.llAddServices = Utils.castView(view, R.id.llAddlServices, "field 'llAddServices'", LinearLayout.class);
    llAddServicesView = view;
    // The debouncing listener ignores further clicks until a reset posted to the main thread runs,
    // so a rapid double tap calls onAdditionalClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdditionalClick();
      }
    });
    target.view8 = Utils.findRequiredView(source, R.id.view8, "field 'view8'");
    target.tvAddServicesFee = Utils.findRequiredViewAsType(source, R.id.tvAddlServicesFee, "field 'tvAddServicesFee'", TextView.class);
  }

  /**
   * target is set to null first, so a second call throws IllegalStateException instead of
   * detaching listeners twice.
   */
  @Override
  @CallSuper
  public void unbind() {
    ReceiptPendingDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llRushHour = null;
    target.llHeavyTraffic = null;
    target.llOthersFee = null;
    target.edtFare = null;
    target.tvRushHour = null;
    target.tvSubTotal = null;
    target.chbHeavyTraffic = null;
    target.tvSubTotalMinimum = null;
    target.edtOtherFee = null;
    target.edtOtherFeeDetail = null;
    target.view3 = null;
    target.view4 = null;
    target.view5 = null;
    target.view6 = null;
    target.llAddServices = null;
    target.view8 = null;
    target.tvAddServicesFee = null;

    ((TextView) edtFareView).setOnEditorActionListener(null);
    edtFareView.setOnFocusChangeListener(null);
    ((TextView) edtFareView).removeTextChangedListener(edtFareTextWatcher);
    edtFareTextWatcher = null;
    edtFareView = null;
    ((CompoundButton) chbHeavyTrafficView).setOnCheckedChangeListener(null);
    chbHeavyTrafficView = null;
    ((TextView) edtOtherFeeView).setOnEditorActionListener(null);
    edtOtherFeeView.setOnFocusChangeListener(null);
    ((TextView) edtOtherFeeView).removeTextChangedListener(edtOtherFeeTextWatcher);
    edtOtherFeeTextWatcher = null;
    edtOtherFeeView = null;
    llAddServicesView.setOnClickListener(null);
    llAddServicesView = null;
  }
}
