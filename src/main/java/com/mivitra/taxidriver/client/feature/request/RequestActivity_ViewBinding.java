/*
 * Wires a RequestActivity's views and click handlers from a view tree, and later clears them. The
 * constructor looks up each required view by id and stores it in the activity's fields. It also
 * attaches debounced click listeners to the accept and decline buttons, which call onAcceptClick
 * and onNoClick. unbind then nulls those fields and detaches the listeners. Construction must
 * happen after the activity's layout is set, and unbind may run only once, since a second call
 * throws.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class RequestActivity_ViewBinding implements Unbinder {
  /**
   * Cleared to null by unbind, which is how a repeated unbind is detected.
   */
  private RequestActivity target;

  /**
   * Kept only so unbind can detach the listener, because the accept button has no field on the
   * activity.
   */
  private View viewAcceptJob;

  private View viewNoThanksRequest;

  @UiThread
  public RequestActivity_ViewBinding(RequestActivity target) {
    // Uses the window's decor view as the root, so every id lookup searches the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RequestActivity_ViewBinding(final RequestActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing, and the typed form also throws if the view is not
    // of the given class; the quoted text names the field in that error.
    target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.tvCountDown, "field 'tvCountDown'", TextView.class);
    target.draw_affiliate = Utils.findRequiredViewAsType(source, R.id.draw_affiliate, "field 'draw_affiliate'", ImageView.class);
    target.draw_ride_sharing = Utils.findRequiredViewAsType(source, R.id.draw_ride_sharing, "field 'draw_ride_sharing'", ImageView.class);
    target.tvTitleNote = Utils.findRequiredViewAsType(source, R.id.tvTitleNote, "field 'tvTitleNote'", TextView.class);
    target.tvAddlServices = Utils.findRequiredViewAsType(source, R.id.tvAddlServices, "field 'tvAddlServices'", TextView.class);
    target.tvTitleAddl = Utils.findRequiredViewAsType(source, R.id.tvTitleAddl, "field 'tvTitleAddl'", TextView.class);
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nestedScrollView, "field 'nestedScrollView'", NestedScrollView.class);
    target.tvEstimate = Utils.findRequiredViewAsType(source, R.id.tvEstimate, "field 'tvEstimate'", TextView.class);
    target.tvTimeRequest = Utils.findRequiredViewAsType(source, R.id.tvTimeRequest, "field 'tvTimeRequest'", TextView.class);
    target.tvCarType = Utils.findRequiredViewAsType(source, R.id.tvCarType, "field 'tvCarType'", TextView.class);
    target.tvPassRequest = Utils.findRequiredViewAsType(source, R.id.tvPassRequest, "field 'tvPassRequest'", TextView.class);
    // ctlPeek is looked up without a type check, so any View satisfies it.
    target.ctlPeek = Utils.findRequiredView(source, R.id.ctlPeek, "field 'ctlPeek'");
    target.imvPins = Utils.findRequiredViewAsType(source, R.id.imvPins, "field 'imvPins'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnAcceptJob, "method 'onAcceptClick'");
    viewAcceptJob = view;
    // The debouncing listener drops taps that arrive while an earlier tap is still being handled,
    // so a quick double tap calls onAcceptClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAcceptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNoThanksRequest, "method 'onNoClick'");
    viewNoThanksRequest = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNoClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RequestActivity target = this.target;
    // Guard against a double unbind, because after the first call target is null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCountDown = null;
    target.draw_affiliate = null;
    target.draw_ride_sharing = null;
    target.tvTitleNote = null;
    target.tvAddlServices = null;
    target.tvTitleAddl = null;
    target.nestedScrollView = null;
    target.tvEstimate = null;
    target.tvTimeRequest = null;
    target.tvCarType = null;
    target.tvPassRequest = null;
    target.ctlPeek = null;
    target.imvPins = null;

    // Listeners are removed before the references are dropped, so the buttons no longer hold the
    // anonymous listeners that capture the activity.
    viewAcceptJob.setOnClickListener(null);
    viewAcceptJob = null;
    viewNoThanksRequest.setOnClickListener(null);
    viewNoThanksRequest = null;
  }
}
