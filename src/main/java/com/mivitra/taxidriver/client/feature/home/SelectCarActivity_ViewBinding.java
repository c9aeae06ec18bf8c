/*
 * Connects SelectCarActivity's select-car and location buttons to onSelectCarClick and
 * onLocationClick through debounced listeners, without binding any fields. unbind detaches both
 * listeners and throws if called a second time.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class SelectCarActivity_ViewBinding implements Unbinder {
  private SelectCarActivity target;

  /**
   * These fields are kept only so that unbind can remove the listeners.
   */
  private View selectCarClickView;

  private View locationClickView;

  /**
   * Uses the window's decor view as the lookup root, so the content view must already be set or
   * the required buttons will not be found.
   */
  @UiThread
  public SelectCarActivity_ViewBinding(SelectCarActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectCarActivity_ViewBinding(final SelectCarActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnSelectCar, "method 'onSelectCarClick'");
    selectCarClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSelectCarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnLocation, "method 'onLocationClick'");
    locationClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLocationClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectCarActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    selectCarClickView.setOnClickListener(null);
    selectCarClickView = null;
    locationClickView.setOnClickListener(null);
    locationClickView = null;
  }
}
