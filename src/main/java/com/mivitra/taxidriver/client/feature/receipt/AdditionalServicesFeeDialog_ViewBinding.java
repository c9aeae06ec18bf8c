/*
 * Binds the fee list view onto AdditionalServicesFeeDialog from its inflated layout, and nulls it
 * on unbind, which throws IllegalStateException if called twice.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class AdditionalServicesFeeDialog_ViewBinding implements Unbinder {
  private AdditionalServicesFeeDialog target;

  @UiThread
  public AdditionalServicesFeeDialog_ViewBinding(AdditionalServicesFeeDialog target, View source) {
    this.target = target;

    target.lvAddiFees = Utils.findRequiredViewAsType(source, R.id.lvAddiFees, "field 'lvAddiFees'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdditionalServicesFeeDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvAddiFees = null;
  }
}
