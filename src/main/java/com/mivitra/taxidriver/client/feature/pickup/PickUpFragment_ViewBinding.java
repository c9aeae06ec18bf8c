/*
 * Wires a PickUpFragment to its view tree. The constructor looks up each view by id, stores it in
 * the fragment's fields, and attaches debounced click listeners that call the fragment's handler
 * methods; unbind undoes both. The description strings given to Utils appear in the exception
 * thrown when a view is missing or of the wrong type, so a layout that lacks one of these ids
 * fails during binding rather than later. Each clickable view is also kept in a field of this
 * class, because the fragment's fields are nulled before the listeners are removed.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

/**
 * Binds PickUpFragment's fields and click handlers to the views of pickup_activity and clears both
 * in unbind(). An instance serves a single bind/unbind cycle.
 */
public class PickUpFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind, and unbind uses that to detect a second call.
   */
  private PickUpFragment target;

  /** Clickable views, kept so unbind() can detach their listeners. */
  private View arrivedView;
  private View startTripView;
  private View callView;
  private View messageView;
  private View infoView;
  private View pickUpView;
  private View navigateView;

  /**
   * Must run on the UI thread once the fragment's layout has been inflated into source, and every
   * listed id must exist in it.
   */
  @UiThread
  public PickUpFragment_ViewBinding(final PickUpFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: the view is found once, cast into the fragment's field where
    // there is one, saved for unbind, and given a listener.
    View view;
    // Required lookups throw if the id is absent or the view is not of the given class.
    target.draw_affiliate = Utils.findRequiredViewAsType(source, R.id.drawable_affiliate, "field 'draw_affiliate'", ImageView.class);
    target.drawable_ride_sharing = Utils.findRequiredViewAsType(source, R.id.drawable_ride_sharing, "field 'drawable_ride_sharing'", ImageView.class);
    target.llDestination = Utils.findRequiredViewAsType(source, R.id.llDestination, "field 'llDestination'", LinearLayout.class);
    target.ic_ex_des = Utils.findRequiredViewAsType(source, R.id.ic_ex_des, "field 'ic_ex_des'", ImageView.class);
    target.mHourlyView = Utils.findRequiredViewAsType(source, R.id.tvHourly, "field 'mHourlyView'", TextView.class);
    target.mNoteView = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'mNoteView'", TextView.class);
    target.tvTo = Utils.findRequiredViewAsType(source, R.id.tvTo, "field 'tvTo'", TextView.class);
    target.tvAddlPickup = Utils.findRequiredViewAsType(source, R.id.tvAddlPickup, "field 'tvAddlPickup'", TextView.class);
    target.tvAddressExtraDestination = Utils.findRequiredViewAsType(source, R.id.tvAddressExtraDestination, "field 'tvAddressExtraDestination'", TextView.class);
    target.mFlightView = Utils.findRequiredViewAsType(source, R.id.tvFlightInfo, "field 'mFlightView'", TextView.class);
    target.tvAddressDestination = Utils.findRequiredViewAsType(source, R.id.tvAddressDestination, "field 'tvAddressDestination'", TextView.class);
    target.mAddressFromView = Utils.findRequiredViewAsType(source, R.id.tvAddressFrom, "field 'mAddressFromView'", TextView.class);
    target.mTimePickUpView = Utils.findRequiredViewAsType(source, R.id.tvTimePickUp, "field 'mTimePickUpView'", TextView.class);
    target.mMeetGreetView = Utils.findRequiredViewAsType(source, R.id.tvMeetGreet, "field 'mMeetGreetView'", TextView.class);
    target.mCustomerNameView = Utils.findRequiredViewAsType(source, R.id.tvCustomerName, "field 'mCustomerNameView'", TextView.class);
    target.tvEstimatePickUp = Utils.findRequiredViewAsType(source, R.id.tvEstimatePickUp, "field 'tvEstimatePickUp'", TextView.class);
    target.llFlightInfo = Utils.findRequiredViewAsType(source, R.id.llFlightInfo, "field 'llFlightInfo'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnArrived, "field 'mButtonArrived' and method 'onArrivedClick'");
    target.mButtonArrived = Utils.castView(view, R.id.btnArrived, "field 'mButtonArrived'", Button.class);
    arrivedView = view;
    // A DebouncingOnClickListener ignores further clicks until the main thread re-enables them, so
    // a quick double tap on Arrived calls onArrivedClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArrivedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.startTrip, "field 'startTrip' and method 'onStartTripClick'");
    target.startTrip = Utils.castView(view, R.id.startTrip, "field 'startTrip'", Button.class);
    startTripView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartTripClick();
      }
    });
    // The call and message containers go into plain View fields, so they need no cast.
    view = Utils.findRequiredView(source, R.id.containCall, "field 'mButtonCall' and method 'onCallClick'");
    target.mButtonCall = view;
    callView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.containMsg, "field 'mButtonMessage' and method 'onMessagesClick'");
    target.mButtonMessage = view;
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMessagesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.imvInfo, "field 'imvInfo' and method 'onFlightInfoClick'");
    target.imvInfo = view;
    infoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlightInfoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.containPickUp, "field 'mContainPickUpView' and method 'onPickUpClick'");
    target.mContainPickUpView = Utils.castView(view, R.id.containPickUp, "field 'mContainPickUpView'", LinearLayout.class);
    pickUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPickUpClick();
      }
    });
    // The Navigate button has no field in the fragment and is kept only in navigateView, so that
    // unbind can clear its listener.
    view = Utils.findRequiredView(source, R.id.btnNavigate, "method 'onNavigationClick'");
    navigateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavigationClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and cleared first, so a second unbind throws instead of
    // running again.
    PickUpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields means the fragment no longer holds views from a destroyed
    // layout.
    target.draw_affiliate = null;
    target.drawable_ride_sharing = null;
    target.llDestination = null;
    target.ic_ex_des = null;
    target.mHourlyView = null;
    target.mNoteView = null;
    target.tvTo = null;
    target.tvAddlPickup = null;
    target.tvAddressExtraDestination = null;
    target.mFlightView = null;
    target.tvAddressDestination = null;
    target.mAddressFromView = null;
    target.mTimePickUpView = null;
    target.mMeetGreetView = null;
    target.mCustomerNameView = null;
    target.tvEstimatePickUp = null;
    target.llFlightInfo = null;
    target.mButtonArrived = null;
    target.startTrip = null;
    target.mButtonCall = null;
    target.mButtonMessage = null;
    target.imvInfo = null;
    target.mContainPickUpView = null;

    // Listeners are removed through the saved views, because the fragment's fields no longer point
    // to them. Removing them drops the listeners' references to the fragment.
    arrivedView.setOnClickListener(null);
    arrivedView = null;
    startTripView.setOnClickListener(null);
    startTripView = null;
    callView.setOnClickListener(null);
    callView = null;
    messageView.setOnClickListener(null);
    messageView = null;
    infoView.setOnClickListener(null);
    infoView = null;
    pickUpView.setOnClickListener(null);
    pickUpView = null;
    navigateView.setOnClickListener(null);
    navigateView = null;
  }
}
