/*
 * Binds a HardwareMeterFragment to its layout with ButterKnife. The constructor finds the status
 * text, the connect button, the hardware radio group and its three meter radio buttons, and stores
 * them in the fragment's fields. It also routes connect-button clicks to onHWConnectClick. unbind
 * reverses all of it and can run only once.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class HardwareMeterFragment_ViewBinding implements Unbinder {
  private HardwareMeterFragment target;

  /**
   * The binding keeps the clicked view so that unbind can still detach its listener after the
   * fragment's btnHWConnect field has been nulled.
   */
  private View btnHWConnectClickView;

  @UiThread
  public HardwareMeterFragment_ViewBinding(final HardwareMeterFragment fragment, View source) {
    this.target = fragment;

    // Each findRequired call throws an exception naming the field if the id is missing from source
    // or has the wrong type. A layout change therefore breaks binding at once instead of leaving a
    // null field.
    fragment.tvHWStatus = Utils.findRequiredViewAsType(source, R.id.tvHWStatus, "field 'tvHWStatus'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnHWConnect, "field 'btnHWConnect' and method 'onHWConnectClick'");
    fragment.btnHWConnect = Utils.castView(view, R.id.btnHWConnect, "field 'btnHWConnect'", TextView.class);
    btnHWConnectClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.onHWConnectClick();
      }
    });
    fragment.grHardware = Utils.findRequiredViewAsType(source, R.id.radio_hw, "field 'grHardware'", RadioGroup.class);
    fragment.rdPulsar = Utils.findRequiredViewAsType(source, R.id.radio_pulsar, "field 'rdPulsar'", RadioButton.class);
    fragment.rdCentrodyne700 = Utils.findRequiredViewAsType(source, R.id.radio_centrodyne700, "field 'rdCentrodyne700'", RadioButton.class);
    fragment.rdCentrodyne620 = Utils.findRequiredViewAsType(source, R.id.radio_centrodyne620, "field 'rdCentrodyne620'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HardwareMeterFragment fragment = this.target;
    // A second unbind throws, because the first call clears target.
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    fragment.tvHWStatus = null;
    fragment.btnHWConnect = null;
    fragment.grHardware = null;
    fragment.rdPulsar = null;
    fragment.rdCentrodyne700 = null;
    fragment.rdCentrodyne620 = null;

    btnHWConnectClickView.setOnClickListener(null);
    btnHWConnectClickView = null;
  }
}
