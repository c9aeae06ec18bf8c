/*
 * Assigns the QR dialog's name label, image view and progress view from an inflated layout to the
 * QRCodeDialog fields, and unbind clears them. A missing id or a view of the wrong class makes the
 * lookup throw. unbind may be called once, and a second call throws IllegalStateException.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class QRCodeDialog_ViewBinding implements Unbinder {
  private QRCodeDialog target;

  @UiThread
  public QRCodeDialog_ViewBinding(QRCodeDialog target, View source) {
    this.target = target;

    target.tvQrName = Utils.findRequiredViewAsType(source, R.id.tvQrName, "field 'tvQrName'", TextView.class);
    target.imvQRcode = Utils.findRequiredViewAsType(source, R.id.imvQRcode, "field 'imvQRcode'", ImageView.class);
    // prg is taken as a plain View, so any widget class fits.
    target.prg = Utils.findRequiredView(source, R.id.prg, "field 'prg'");
  }

  @Override
  @CallSuper
  public void unbind() {
    QRCodeDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvQrName = null;
    target.imvQRcode = null;
    target.prg = null;
  }
}
