/*
 * Binds HomeFragment's views to the home layout with ButterKnife and routes three buttons to
 * fragment callbacks: stand queue, hailing and location. The constructor looks up each required
 * view and assigns it to a fragment field. The location button gets only a listener and no field.
 * unbind clears the target, nulls every field, detaches all three listeners, and throws if called
 * again.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  /**
   * The three ClickView fields keep the clicked views so that unbind can remove their listeners
   * after the fragment fields are nulled. locationClickView is the binding's only reference to its
   * button.
   */
  private View standQueueClickView;

  private View hailingClickView;

  private View locationClickView;

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment fragment, View source) {
    this.target = fragment;

    fragment.tvCarTypeHome = Utils.findRequiredViewAsType(source, R.id.tvCarTypeHome, "field 'tvCarTypeHome'", TextView.class);
    fragment.tvPlateNumberHome = Utils.findRequiredViewAsType(source, R.id.tvPlateNumberHome, "field 'tvPlateNumberHome'", TextView.class);
    fragment.btnSelectCar = Utils.findRequiredViewAsType(source, R.id.btnSelectCar, "field 'btnSelectCar'", Button.class);
    fragment.llGoneInHome = Utils.findRequiredViewAsType(source, R.id.llGoneInHome, "field 'llGoneInHome'", LinearLayout.class);
    fragment.tvPosition = Utils.findRequiredViewAsType(source, R.id.tvPosition, "field 'tvPosition'", TextView.class);
    View view;
    // One lookup serves both the field and the click handler. castView then checks that the found
    // view is a Button and throws, naming the field, if it is not.
    view = Utils.findRequiredView(source, R.id.btnStandQueue, "field 'btnStandQueue' and method 'onStandQueueClick'");
    fragment.btnStandQueue = Utils.castView(view, R.id.btnStandQueue, "field 'btnStandQueue'", Button.class);
    standQueueClickView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap calls onStandQueueClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.onStandQueueClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHailing, "field 'btnHailing' and method 'onHailingClick'");
    fragment.btnHailing = Utils.castView(view, R.id.btnHailing, "field 'btnHailing'", ImageButton.class);
    hailingClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.onHailingClick();
      }
    });
    fragment.llDuration = Utils.findRequiredViewAsType(source, R.id.llDuration, "field 'llDuration'", LinearLayout.class);
    // The view is bound as a Chronometer, not a plain TextView, so the fragment gets the timer
    // methods on it.
    fragment.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", Chronometer.class);
    fragment.llQueue = Utils.findRequiredViewAsType(source, R.id.llQueue, "field 'llQueue'", LinearLayout.class);
    fragment.viewHeadingHome = Utils.findRequiredView(source, R.id.viewHeadingHome, "field 'viewHeadingHome'");
    // Only a listener is attached here, because the fragment has no field for this button.
    view = Utils.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    locationClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.onLocationClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment fragment = this.target;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    fragment.tvCarTypeHome = null;
    fragment.tvPlateNumberHome = null;
    fragment.btnSelectCar = null;
    fragment.llGoneInHome = null;
    fragment.tvPosition = null;
    fragment.btnStandQueue = null;
    fragment.btnHailing = null;
    fragment.llDuration = null;
    fragment.tvDuration = null;
    fragment.llQueue = null;
    fragment.viewHeadingHome = null;

    // Listeners are removed after the fields are nulled, using the views kept in the constructor.
    standQueueClickView.setOnClickListener(null);
    standQueueClickView = null;
    hailingClickView.setOnClickListener(null);
    hailingClickView = null;
    locationClickView.setOnClickListener(null);
    locationClickView = null;
  }
}
