/*
 * Connects ReceiptFragment's annotated view fields to the views in an inflated layout and clears
 * them again. The constructor looks each field up by its resource id and fails if a view is
 * missing or has the wrong type. unbind sets every field back to null and may run only once.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class ReceiptFragment_ViewBinding implements Unbinder {
  private ReceiptFragment target;

  @UiThread
  public ReceiptFragment_ViewBinding(ReceiptFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the layout or the view is not of the
    // given class; the quoted field name is used in that error message.
    target.swipe_refresh_list = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list, "field 'swipe_refresh_list'", SwipeRefreshLayout.class);
    target.lvReceipts = Utils.findRequiredViewAsType(source, R.id.lvReceipts, "field 'lvReceipts'", ListView.class);
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    target.pbReceipt = Utils.findRequiredView(source, R.id.pbReceipt, "field 'pbReceipt'");
    target.pbReceiptLM = Utils.findRequiredView(source, R.id.pbReceiptLM, "field 'pbReceiptLM'");
    target.tvNoResult = Utils.findRequiredViewAsType(source, R.id.tvNoResult, "field 'tvNoResult'", TextView.class);
    target.tvNoResultLM = Utils.findRequiredViewAsType(source, R.id.tvNoResultLM, "field 'tvNoResultLM'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptFragment target = this.target;
    // A second unbind throws, because target is nulled at the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipe_refresh_list = null;
    target.lvReceipts = null;
    target.llProgress = null;
    target.pbReceipt = null;
    target.pbReceiptLM = null;
    target.tvNoResult = null;
    target.tvNoResultLM = null;
  }
}
