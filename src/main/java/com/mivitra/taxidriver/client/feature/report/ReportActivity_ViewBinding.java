/*
 * Connects ReportActivity's views to its fields and click handlers. The constructor looks up the
 * payment spinner and both date text views in the given root view and attaches listeners that call
 * onStartDateClick, onEndDateClick and onViewClick. The clicked views are kept in fields so unbind
 * can detach their listeners and clear each reference. The one-argument constructor uses the
 * activity's decor view as the root.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class ReportActivity_ViewBinding implements Unbinder {
  private ReportActivity target;

  private View view2131296364;

  private View view2131296994;

  private View view2131296895;

  @UiThread
  public ReportActivity_ViewBinding(ReportActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportActivity_ViewBinding(final ReportActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups throw if an id is missing or has the wrong type, so the layout must contain
    // all four views.
    target.spnPaymentType = Utils.findRequiredViewAsType(source, R.id.spnPaymentType, "field 'spnPaymentType'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.tvStartDate, "field 'tvStartDate' and method 'onStartDateClick'");
    target.tvStartDate = Utils.castView(view, R.id.tvStartDate, "field 'tvStartDate'", TextView.class);
    view2131296994 = view;
    // The debouncing listener drops extra clicks that arrive before it re-enables itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvEndDate, "field 'tvEndDate' and method 'onEndDateClick'");
    target.tvEndDate = Utils.castView(view, R.id.tvEndDate, "field 'tvEndDate'", TextView.class);
    view2131296895 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnViewReport, "method 'onViewClick'");
    view2131296364 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws because the first call clears target; after unbind, the activity's
    // bound fields are null.
    ReportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spnPaymentType = null;
    target.tvStartDate = null;
    target.tvEndDate = null;

    view2131296994.setOnClickListener(null);
    view2131296994 = null;
    view2131296895.setOnClickListener(null);
    view2131296895 = null;
    view2131296364.setOnClickListener(null);
    view2131296364 = null;
  }
}
