/*
 * Attaches a debounced click listener to btnTrackLog that calls the view's onTrackLogClick, and
 * removes it on unbind.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class TrackLogView_ViewBinding implements Unbinder {
  private TrackLogView target;

  private View btnTrackLogView;

  @UiThread
  public TrackLogView_ViewBinding(TrackLogView target) {
    // The view is its own search root, so btnTrackLog must be among the children inflated by init.
    this(target, target);
  }

  @UiThread
  public TrackLogView_ViewBinding(final TrackLogView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnTrackLog, "method 'onTrackLogClick'");
    btnTrackLogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTrackLogClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Clears the click listener so the button no longer references the view through the anonymous
    // listener.
    btnTrackLogView.setOnClickListener(null);
    btnTrackLogView = null;
  }
}
