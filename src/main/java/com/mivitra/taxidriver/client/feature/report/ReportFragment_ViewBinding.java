/*
 * Connects a report fragment's fields to views found under a given root view, routes three clicks
 * to fragment callbacks, and undoes all of it in unbind. The constructor looks up each required
 * view by id and casts it to the field's type. It keeps the three clickable views in private
 * fields so unbind can later detach their listeners. unbind must run at most once per binding; a
 * second call throws.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class ReportFragment_ViewBinding implements Unbinder {
  /**
   * The fragment receiving the bound views; unbind sets this to null, which is how a repeated
   * unbind is detected.
   */
  private ReportFragment target;

  /**
   * Kept only so unbind can remove the click listener. The booking and receipt views have no
   * fragment field, so these references are the only handles on them.
   */
  private View tvSettlementView;
  private View tvBookingDetailsView;
  private View tvReceiptView;

  @UiThread
  public ReportFragment_ViewBinding(final ReportFragment fragment, View source) {
    target = fragment;

    View view;
    // Each lookup throws an exception naming the quoted field if the id is missing from the layout
    // or the view has the wrong type, so the layout and the fragment must stay in step.
    fragment.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
    fragment.tvWhatDate = Utils.findRequiredViewAsType(source, R.id.tvWhatDate, "field 'tvWhatDate'", TextView.class);
    fragment.tvTotalNetEarnings = Utils.findRequiredViewAsType(source, R.id.tvTotalNetEarnings, "field 'tvTotalNetEarnings'", TextView.class);
    fragment.tvTotalRides = Utils.findRequiredViewAsType(source, R.id.tvTotalRides, "field 'tvTotalRides'", TextView.class);
    fragment.tvTotalRidesPayment = Utils.findRequiredViewAsType(source, R.id.tvTotalRidesPayment, "field 'tvTotalRidesPayment'", TextView.class);
    fragment.tvTotalTips = Utils.findRequiredViewAsType(source, R.id.tvTotalTips, "field 'tvTotalTips'", TextView.class);
    fragment.tvGrossEarnings = Utils.findRequiredViewAsType(source, R.id.tvGrossEarnings, "field 'tvGrossEarnings'", TextView.class);
    fragment.tvCashReceived = Utils.findRequiredViewAsType(source, R.id.tvCashReceived, "field 'tvCashReceived'", TextView.class);
    fragment.tvTransactionFee = Utils.findRequiredViewAsType(source, R.id.tvTransactionFee, "field 'tvTransactionFee'", TextView.class);
    fragment.tvDriverDeduc = Utils.findRequiredViewAsType(source, R.id.tvDriverDeduc, "field 'tvDriverDeduc'", TextView.class);
    fragment.tvNetEarningsBottom = Utils.findRequiredViewAsType(source, R.id.tvNetEarningsBottom, "field 'tvNetEarningsBottom'", TextView.class);
    fragment.viewAboveSettlement = Utils.findRequiredView(source, R.id.viewAboveSettlement, "field 'viewAboveSettlement'");
    // Found once, then cast and given a listener, because this view backs both a field and a click
    // handler.
    view = Utils.findRequiredView(source, R.id.tvSettlement, "field 'tvSettlement' and method 'onSettlementClick'");
    fragment.tvSettlement = Utils.castView(view, R.id.tvSettlement, "field 'tvSettlement'", TextView.class);
    tvSettlementView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so a double tap calls onSettlementClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onSettlementClick();
      }
    });
    fragment.llTransactionFee = Utils.findRequiredViewAsType(source, R.id.llTransactionFee, "field 'llTransactionFee'", LinearLayout.class);
    fragment.llDriverDeduc = Utils.findRequiredViewAsType(source, R.id.llDriverDeduc, "field 'llDriverDeduc'", LinearLayout.class);
    fragment.llCashReceive = Utils.findRequiredViewAsType(source, R.id.llCashReceive, "field 'llCashReceive'", LinearLayout.class);
    fragment.llHidePrice = Utils.findRequiredViewAsType(source, R.id.llHidePrice, "field 'llHidePrice'", LinearLayout.class);
    fragment.spnCurrencies = Utils.findRequiredViewAsType(source, R.id.spnCurrencies, "field 'spnCurrencies'", Spinner.class);
    // Only a click handler is wanted here; the view is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.tvBookingDetails, "method 'onBookingDetailsClick'");
    tvBookingDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onBookingDetailsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvReceipt, "method 'onReceiptClick'");
    tvReceiptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.onReceiptClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportFragment target = this.target;
    // Because target is cleared before any field is reset, a second unbind throws instead of
    // nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipe_refresh_list = null;
    target.tvWhatDate = null;
    target.tvTotalNetEarnings = null;
    target.tvTotalRides = null;
    target.tvTotalRidesPayment = null;
    target.tvTotalTips = null;
    target.tvGrossEarnings = null;
    target.tvCashReceived = null;
    target.tvTransactionFee = null;
    target.tvDriverDeduc = null;
    target.tvNetEarningsBottom = null;
    target.viewAboveSettlement = null;
    target.tvSettlement = null;
    target.llTransactionFee = null;
    target.llDriverDeduc = null;
    target.llCashReceive = null;
    target.llHidePrice = null;
    target.spnCurrencies = null;

    // The listeners hold the fragment through their closures, so detaching them stops the views
    // from pinning it after unbind.
    tvSettlementView.setOnClickListener(null);
    tvSettlementView = null;
    tvBookingDetailsView.setOnClickListener(null);
    tvBookingDetailsView = null;
    tvReceiptView.setOnClickListener(null);
    tvReceiptView = null;
  }
}
