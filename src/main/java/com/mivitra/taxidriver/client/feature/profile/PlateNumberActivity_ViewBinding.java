/*
 * Butter Knife binding for PlateNumberActivity. The constructor finds the ListView by id in the
 * given view, defaulting to the window's decor view, and assigns it to the activity's field.
 * unbind nulls that field and clears the target, so a second unbind throws IllegalStateException.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class PlateNumberActivity_ViewBinding implements Unbinder {
  private PlateNumberActivity target;

  @UiThread
  public PlateNumberActivity_ViewBinding(PlateNumberActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PlateNumberActivity_ViewBinding(PlateNumberActivity target, View source) {
    this.target = target;

    target.lvPlateNumber = Utils.findRequiredViewAsType(source, R.id.lvPlateNumber, "field 'lvPlateNumber'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlateNumberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvPlateNumber = null;
  }
}
