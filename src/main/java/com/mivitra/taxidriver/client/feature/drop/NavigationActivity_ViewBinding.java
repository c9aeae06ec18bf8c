/*
 * Binds NavigationActivity's SOS button field and the click handlers of the SOS and location
 * buttons, and releases them in unbind(). Either constructor fills the field and listeners
 * straight away, and unbind() nulls them. A second unbind() call throws.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class NavigationActivity_ViewBinding implements Unbinder {
  private NavigationActivity target;

  private View sosView;
  private View locationView;

  @UiThread
  public NavigationActivity_ViewBinding(NavigationActivity target) {
    // Uses the window's decor view as the search root. The activity's content must therefore
    // already be set, or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NavigationActivity_ViewBinding(final NavigationActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnSOS, "field 'btnSOS' and method 'onSOSClick'");
    // castView checks that the view found for btnSOS is an ImageButton before storing it in the
    // typed field.
    target.btnSOS = Utils.castView(view, R.id.btnSOS, "field 'btnSOS'", ImageButton.class);
    sosView = view;
    // The debouncing listener drops rapid repeat taps, so one burst of presses triggers onSOSClick
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSOSClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    locationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NavigationActivity target = this.target;
    // unbind() is single-use: once target is null, any further call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSOS = null;

    // Removing both listeners drops their captured reference to the activity.
    sosView.setOnClickListener(null);
    sosView = null;
    locationView.setOnClickListener(null);
    locationView = null;
  }
}
