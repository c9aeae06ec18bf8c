/*
 * Connects InputCCActivity's card entry form to its layout. It binds the holder, number, expiry,
 * CVV, postal code, address, city, state and country fields, plus the status text, the credit type
 * spinner, the llForUnion layout and a credit code field. It also wires a scan button that calls
 * onScanCardClick. Each lookup throws IllegalStateException on a missing id or a wrong view class,
 * and unbind clears every field and the scan listener.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.payment.CardEditText;
import com.mivitra.taxidriver.client.core.payment.CardHolderEditText;
import com.mivitra.taxidriver.client.core.payment.CvvEditText;
import com.mivitra.taxidriver.client.core.payment.MonthYearEditText;

public class InputCCActivity_ViewBinding implements Unbinder {
  private InputCCActivity target;

  /**
   * Kept only so unbind can remove the scan button's click listener, since no activity field holds
   * that button.
   */
  private View viewScanCard;

  @UiThread
  public InputCCActivity_ViewBinding(InputCCActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputCCActivity_ViewBinding(final InputCCActivity target, View source) {
    this.target = target;

    View view;
    target.mHolderEt = Utils.findRequiredViewAsType(source, R.id.edtCardHolder, "field 'mHolderEt'", CardHolderEditText.class);
    target.mCardEt = Utils.findRequiredViewAsType(source, R.id.edtCardNumber, "field 'mCardEt'", CardEditText.class);
    target.mMonthYearEt = Utils.findRequiredViewAsType(source, R.id.edtExpDate, "field 'mMonthYearEt'", MonthYearEditText.class);
    target.mCvvEt = Utils.findRequiredViewAsType(source, R.id.edtCVV, "field 'mCvvEt'", CvvEditText.class);
    target.mZipEt = Utils.findRequiredViewAsType(source, R.id.edtPostalCode, "field 'mZipEt'", EditText.class);
    // The zip container is stored as a plain View with no cast, so any view class is accepted for
    // that id.
    target.mContainZipCode = Utils.findRequiredView(source, R.id.containZipCode, "field 'mContainZipCode'");
    target.mAddressEt = Utils.findRequiredViewAsType(source, R.id.edtAddress, "field 'mAddressEt'", EditText.class);
    target.mCityEt = Utils.findRequiredViewAsType(source, R.id.editCity, "field 'mCityEt'", EditText.class);
    target.mStateEt = Utils.findRequiredViewAsType(source, R.id.editState, "field 'mStateEt'", EditText.class);
    // The country field is typed as AutoCompleteTextView, so the view with id spnCountry must be
    // of that class or the lookup throws.
    target.mCountrySpin = Utils.findRequiredViewAsType(source, R.id.spnCountry, "field 'mCountrySpin'", AutoCompleteTextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.spnCreditType = Utils.findRequiredViewAsType(source, R.id.spnCreditType, "field 'spnCreditType'", Spinner.class);
    target.llForUnion = Utils.findRequiredViewAsType(source, R.id.llForUnion, "field 'llForUnion'", LinearLayout.class);
    target.edtCreditCode = Utils.findRequiredViewAsType(source, R.id.edtCreditCode, "field 'edtCreditCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnScanCard, "method 'onScanCardClick'");
    viewScanCard = view;
    // DebouncingOnClickListener drops a second tap arriving in the same frame, so a double tap
    // starts the scan once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanCardClick();
      }
    });
  }

  /**
   * The target is nulled first, so a repeated call throws instead of clearing twice; then the
   * fields and finally the scan listener are released.
   */
  @Override
  @CallSuper
  public void unbind() {
    InputCCActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHolderEt = null;
    target.mCardEt = null;
    target.mMonthYearEt = null;
    target.mCvvEt = null;
    target.mZipEt = null;
    target.mContainZipCode = null;
    target.mAddressEt = null;
    target.mCityEt = null;
    target.mStateEt = null;
    target.mCountrySpin = null;
    target.tvStatus = null;
    target.spnCreditType = null;
    target.llForUnion = null;
    target.edtCreditCode = null;

    viewScanCard.setOnClickListener(null);
    viewScanCard = null;
  }
}
