/*
 * Binds the fields and click handlers of DropOffFragment to views found under a given root view,
 * and later releases them. The constructor looks up each required view by id and stores it on the
 * fragment. For the five clickable views it also installs a listener that calls the matching
 * fragment method, and keeps the view in a private field. unbind() may run only once after
 * construction: it nulls the fragment's view fields and uses the kept views to detach their
 * listeners. A second call throws.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class DropOffFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind() sets it to null, and that null is how a repeated
   * unbind() is detected.
   */
  private DropOffFragment target;

  /**
   * These five views are kept only so unbind() can remove their listeners. Three of them (SOS,
   * navigator, drop-off buttons) have no field on the fragment at all.
   */
  private View editToDropView;
  private View editExtraDestinationView;
  private View sosView;
  private View navigatorDropOffView;
  private View dropOffView;

  @UiThread
  public DropOffFragment_ViewBinding(final DropOffFragment target, View source) {
    this.target = target;

    View view;
    target.tvAddressFromPickUp = Utils.findRequiredViewAsType(source, R.id.tvAddressFromPickUp, "field 'tvAddressFromPickUp'", TextView.class);
    target.tvAddressToPickUp = Utils.findRequiredViewAsType(source, R.id.tvAddressToPickUp, "field 'tvAddressToPickUp'", TextView.class);
    target.tvHourlyRate = Utils.findRequiredViewAsType(source, R.id.tvHourlyRate, "field 'tvHourlyRate'", TextView.class);
    target.tvEstimateDrop = Utils.findRequiredViewAsType(source, R.id.tvEstimateDrop, "field 'tvEstimateDrop'", TextView.class);
    target.tvDurationNM = Utils.findRequiredViewAsType(source, R.id.tvDurationNM, "field 'tvDurationNM'", Chronometer.class);
    // Utils.findRequiredView fails with an exception built from the quoted description when the id
    // is absent from the layout. Every lookup here therefore requires its view to exist.
    view = Utils.findRequiredView(source, R.id.tvEditToDrop, "field 'mEditToDrop' and method 'onEditTo'");
    // The same view serves both as the fragment's untyped mEditToDrop field and as the source of
    // the onEditTo clicks.
    target.mEditToDrop = view;
    editToDropView = view;
    // DebouncingOnClickListener filters out rapid repeat taps, so a double tap runs onEditTo only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditTo();
      }
    });
    target.tvDiscount = Utils.findRequiredViewAsType(source, R.id.tvDiscount, "field 'tvDiscount'", TextView.class);
    target.imvAffiliateBook = Utils.findRequiredViewAsType(source, R.id.imvAffiliateBook, "field 'imvAffiliateBook'", ImageView.class);
    target.imvRideSharing = Utils.findRequiredViewAsType(source, R.id.imvRideSharing, "field 'imvRideSharing'", ImageView.class);
    target.ic_ex_des = Utils.findRequiredViewAsType(source, R.id.ic_ex_des, "field 'ic_ex_des'", ImageView.class);
    target.tvAddlDropOff = Utils.findRequiredViewAsType(source, R.id.tvAddlDropOff, "field 'tvAddlDropOff'", TextView.class);
    // rlExtraDes is bound as a plain View, so no cast check applies to it.
    target.rlExtraDes = Utils.findRequiredView(source, R.id.rlExtraDes, "field 'rlExtraDes'");
    target.tvAddressExtraDestination = Utils.findRequiredViewAsType(source, R.id.tvAddressExtraDestination, "field 'tvAddressExtraDestination'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvEditExtraDestination, "field 'tvEditExtraDestination' and method 'onEditExtraTo'");
    target.tvEditExtraDestination = view;
    editExtraDestinationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditExtraTo();
      }
    });
    // The id llSOS feeds the field named rlSOS. The view must really be a LinearLayout, or the
    // typed lookup fails.
    target.rlSOS = Utils.findRequiredViewAsType(source, R.id.llSOS, "field 'rlSOS'", LinearLayout.class);
    // btnSOS is looked up only to attach its click handler; nothing is stored on the fragment.
    view = Utils.findRequiredView(source, R.id.btnSOS, "method 'onSOSClick'");
    sosView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSOSClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNavigatorDropOff, "method 'onNavigatorDropOffClick'");
    navigatorDropOffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigatorDropOffClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDropOff, "method 'onDropOffClick'");
    dropOffView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDropOffClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DropOffFragment target = this.target;
    // A second unbind() ends up here, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the fragment's fields, so unbind() is rejected from here on even
    // if a later step throws.
    this.target = null;

    target.tvAddressFromPickUp = null;
    target.tvAddressToPickUp = null;
    target.tvHourlyRate = null;
    target.tvEstimateDrop = null;
    target.tvDurationNM = null;
    target.mEditToDrop = null;
    target.tvDiscount = null;
    target.imvAffiliateBook = null;
    target.imvRideSharing = null;
    target.ic_ex_des = null;
    target.tvAddlDropOff = null;
    target.rlExtraDes = null;
    target.tvAddressExtraDestination = null;
    target.tvEditExtraDestination = null;
    target.rlSOS = null;

    // The anonymous listeners capture the fragment. Detaching them stops views that outlive the
    // binding from keeping the fragment reachable or calling it after unbind.
    editToDropView.setOnClickListener(null);
    editToDropView = null;
    editExtraDestinationView.setOnClickListener(null);
    editExtraDestinationView = null;
    sosView.setOnClickListener(null);
    sosView = null;
    navigatorDropOffView.setOnClickListener(null);
    navigatorDropOffView = null;
    dropOffView.setOnClickListener(null);
    dropOffView = null;
  }
}
