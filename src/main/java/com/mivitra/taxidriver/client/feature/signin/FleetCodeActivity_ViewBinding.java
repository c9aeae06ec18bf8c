/*
 * Connects a FleetCodeActivity to its layout. The constructor finds the required views and stores
 * them in the activity's bound fields. It also hooks the city, fleet and continue controls to
 * onSelectCityClick, onSelectFleetClick and OnContinueClick through debounced listeners. unbind
 * reverses this once, nulling the fields and removing the listeners, and a second call throws.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class FleetCodeActivity_ViewBinding implements Unbinder {
  private FleetCodeActivity target;

  private View viewSelectCity;

  private View viewSelectFleet;

  private View viewContinueFleet;

  @UiThread
  public FleetCodeActivity_ViewBinding(FleetCodeActivity target) {
    // Defaults the search root to the window's decor view, which covers the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FleetCodeActivity_ViewBinding(final FleetCodeActivity target, View source) {
    this.target = target;

    View view;
    target.edtFleetCode = Utils.findRequiredViewAsType(source, R.id.edtFleetCode, "field 'edtFleetCode'", EditText.class);
    target.tvCitySelected = Utils.findRequiredViewAsType(source, R.id.tvCitySelected, "field 'tvCitySelected'", TextView.class);
    target.llMain = Utils.findRequiredViewAsType(source, R.id.llMain, "field 'llMain'", LinearLayout.class);
    // The city and fleet controls are both fields and click targets, so a single lookup feeds both
    // castView, which checks the type, and the listener.
    view = Utils.findRequiredView(source, R.id.tvSelectCity, "field 'tvSelectCity' and method 'onSelectCityClick'");
    target.tvSelectCity = Utils.castView(view, R.id.tvSelectCity, "field 'tvSelectCity'", RelativeLayout.class);
    viewSelectCity = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectCityClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSelectFleet, "field 'tvSelectFleet' and method 'onSelectFleetClick'");
    target.tvSelectFleet = Utils.castView(view, R.id.tvSelectFleet, "field 'tvSelectFleet'", TextView.class);
    viewSelectFleet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectFleetClick();
      }
    });
    // The continue button has no field on the activity, so viewContinueFleet is the only reference
    // kept for removing its listener.
    view = Utils.findRequiredView(source, R.id.btnContinueFleet, "method 'OnContinueClick'");
    viewContinueFleet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnContinueClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FleetCodeActivity target = this.target;
    // target doubles as the bound flag, where null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edtFleetCode = null;
    target.tvCitySelected = null;
    target.llMain = null;
    target.tvSelectCity = null;
    target.tvSelectFleet = null;

    // Listeners are removed before the references are dropped, since each anonymous listener
    // captures the activity.
    viewSelectCity.setOnClickListener(null);
    viewSelectCity = null;
    viewSelectFleet.setOnClickListener(null);
    viewSelectFleet = null;
    viewContinueFleet.setOnClickListener(null);
    viewContinueFleet = null;
  }
}
