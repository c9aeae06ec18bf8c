/*
 * Looks up each required view of ReportDetailActivity under one root view, casts it to the field's
 * type and stores it in the activity's field. It also routes clicks on the retry button to
 * onRetryLoad through a debouncing listener. The one-argument constructor takes the window's decor
 * view as that root. unbind() may run only once: it nulls every field and removes the click
 * listener, and a second call throws.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

/**
 * Binds the totals, the list and the paging views of ReportDetailActivity, and the retry click.
 * unbind() undoes each assignment.
 */
public class ReportDetailActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind(), which sets it to null to mark the binding as cleared.
   */
  private ReportDetailActivity target;

  /**
   * Kept only so that unbind() can remove the click listener again.
   */
  private View btnRetryLoadmoreView;

  @UiThread
  public ReportDetailActivity_ViewBinding(ReportDetailActivity target) {
    // The decor view contains the layout only after the activity has set its content view, so
    // binding has to come after that.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportDetailActivity_ViewBinding(final ReportDetailActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws IllegalStateException with the quoted field name when the id is missing.
    // A layout that drops one of these views therefore fails here, at bind time.
    target.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
    // Ids and field names differ in places. Example: tvTotalNumberOfReceiptAll fills
    // tvNumOfReceipt, and the quoted string is the field's name as used in error messages.
    target.tvNumOfReceipt = Utils.findRequiredViewAsType(source, R.id.tvTotalNumberOfReceiptAll, "field 'tvNumOfReceipt'", TextView.class);
    target.tvTotalFare = Utils.findRequiredViewAsType(source, R.id.tvTotalMoneyFareAll, "field 'tvTotalFare'", TextView.class);
    target.tvTotal = Utils.findRequiredViewAsType(source, R.id.tvTotalAll, "field 'tvTotal'", TextView.class);
    target.tvTotalSubtotalAll = Utils.findRequiredViewAsType(source, R.id.tvTotalSubtotalAll, "field 'tvTotalSubtotalAll'", TextView.class);
    target.tvTotalBookingFee = Utils.findRequiredViewAsType(source, R.id.tvTotalMoneyBookFeeAll, "field 'tvTotalBookingFee'", TextView.class);
    target.tvTotalPromo = Utils.findRequiredViewAsType(source, R.id.tvTotalPromoAll, "field 'tvTotalPromo'", TextView.class);
    target.tvTotalRushHour = Utils.findRequiredViewAsType(source, R.id.tvTotalRushHourAll, "field 'tvTotalRushHour'", TextView.class);
    target.tvTotalHeavyTraffic = Utils.findRequiredViewAsType(source, R.id.tvTotalHeavyTraficAll, "field 'tvTotalHeavyTraffic'", TextView.class);
    target.tvTotalAirport = Utils.findRequiredViewAsType(source, R.id.tvTotalMoneyASurchargeAll, "field 'tvTotalAirport'", TextView.class);
    target.tvTotalTechFeeAll = Utils.findRequiredViewAsType(source, R.id.tvTotalTechFeeAll, "field 'tvTotalTechFeeAll'", TextView.class);
    target.tvTotalOtherFeesAll = Utils.findRequiredViewAsType(source, R.id.tvTotalOtherAll, "field 'tvTotalOtherFeesAll'", TextView.class);
    target.tvTotalAddlAll = Utils.findRequiredViewAsType(source, R.id.tvTotalAddlAll, "field 'tvTotalAddlAll'", TextView.class);
    target.tvTotalTaxAll = Utils.findRequiredViewAsType(source, R.id.tvTotalTaxAll, "field 'tvTotalTaxAll'", TextView.class);
    target.tvTotalGrossEarning = Utils.findRequiredViewAsType(source, R.id.tvTotalGrossEarning, "field 'tvTotalGrossEarning'", TextView.class);
    target.tvTotalNetEarning = Utils.findRequiredViewAsType(source, R.id.tvTotalNetEarning, "field 'tvTotalNetEarning'", TextView.class);
    target.tvTotalRidePay = Utils.findRequiredViewAsType(source, R.id.tvTotalRidePay, "field 'tvTotalRidePay'", TextView.class);
    target.tvTotalMoneyMeetDriverAll = Utils.findRequiredViewAsType(source, R.id.tvTotalMoneyMeetDriverAll, "field 'tvTotalMoneyMeetDriverAll'", TextView.class);
    target.tvTotalTip = Utils.findRequiredViewAsType(source, R.id.tvTotalTipsAll, "field 'tvTotalTip'", TextView.class);
    target.tvNoResultLM = Utils.findRequiredViewAsType(source, R.id.tvNoResultLM, "field 'tvNoResultLM'", TextView.class);
    target.tvTotalTollFeeAll = Utils.findRequiredViewAsType(source, R.id.tvTotalTollFeeAll, "field 'tvTotalTollFeeAll'", TextView.class);
    target.tvTotalTransactionFee = Utils.findRequiredViewAsType(source, R.id.tvTotalTransactionFee, "field 'tvTotalTransactionFee'", TextView.class);
    target.tvTotalDeduc = Utils.findRequiredViewAsType(source, R.id.tvTotalDeduc, "field 'tvTotalDeduc'", TextView.class);
    target.lvReport = Utils.findRequiredViewAsType(source, R.id.lvAllReport, "field 'lvReport'", ListView.class);
    // The progress bar is stored as a plain View, with no cast.
    target.mProgressBar = Utils.findRequiredView(source, R.id.pbReport, "field 'mProgressBar'");
    view = Utils.findRequiredView(source, R.id.btnRetryLoadmore, "method 'onRetryLoad'");
    btnRetryLoadmoreView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap starts only one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetryLoad();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the field cleared first, so any later unbind() finds
    // null and throws.
    ReportDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipe_refresh_list = null;
    target.tvNumOfReceipt = null;
    target.tvTotalFare = null;
    target.tvTotal = null;
    target.tvTotalSubtotalAll = null;
    target.tvTotalBookingFee = null;
    target.tvTotalPromo = null;
    target.tvTotalRushHour = null;
    target.tvTotalHeavyTraffic = null;
    target.tvTotalAirport = null;
    target.tvTotalTechFeeAll = null;
    target.tvTotalOtherFeesAll = null;
    target.tvTotalAddlAll = null;
    target.tvTotalTaxAll = null;
    target.tvTotalGrossEarning = null;
    target.tvTotalNetEarning = null;
    target.tvTotalRidePay = null;
    target.tvTotalMoneyMeetDriverAll = null;
    target.tvTotalTip = null;
    target.tvNoResultLM = null;
    target.tvTotalTollFeeAll = null;
    target.tvTotalTransactionFee = null;
    target.tvTotalDeduc = null;
    target.lvReport = null;
    target.mProgressBar = null;

    // Removing the listener stops the button from holding the activity through the inner class.
    btnRetryLoadmoreView.setOnClickListener(null);
    btnRetryLoadmoreView = null;
  }
}
