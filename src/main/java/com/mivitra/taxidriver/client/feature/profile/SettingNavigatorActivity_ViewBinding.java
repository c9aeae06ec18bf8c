/*
 * Binds the navigation mode radio group and its two buttons onto SettingNavigatorActivity, and
 * nulls them again on unbind, which throws IllegalStateException if called a second time.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class SettingNavigatorActivity_ViewBinding implements Unbinder {
  private SettingNavigatorActivity target;

  /**
   * The activity form uses the window's decor view as the root, so the ids are searched across the
   * whole window.
   */
  @UiThread
  public SettingNavigatorActivity_ViewBinding(SettingNavigatorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingNavigatorActivity_ViewBinding(SettingNavigatorActivity target, View source) {
    this.target = target;

    // Each lookup throws IllegalStateException if the id is absent or the view is not of the given
    // class.
    target.rdgMode = Utils.findRequiredViewAsType(source, R.id.rdgMode, "field 'rdgMode'", RadioGroup.class);
    target.rdbManual = Utils.findRequiredViewAsType(source, R.id.rdbManual, "field 'rdbManual'", RadioButton.class);
    target.rdbAuto = Utils.findRequiredViewAsType(source, R.id.rdbAuto, "field 'rdbAuto'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingNavigatorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rdgMode = null;
    target.rdbManual = null;
    target.rdbAuto = null;
  }
}
