/*
 * Finds the result ListView, assigns it to the fragment and forwards item clicks to onItemClick
 * with the clicked position. unbind clears the field and detaches the click listener through the
 * view kept in lvLocationView; a second unbind throws IllegalStateException.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class SearchLocationFragment_ViewBinding implements Unbinder {
  private SearchLocationFragment target;

  /**
   * Kept so unbind can remove the listener after the fragment's field has been cleared.
   */
  private View lvLocationView;

  @UiThread
  public SearchLocationFragment_ViewBinding(final SearchLocationFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.lvLocation, "field 'mListViewLocation' and method 'onItemClick'");
    target.mListViewLocation = Utils.castView(view, R.id.lvLocation, "field 'mListViewLocation'", ListView.class);
    lvLocationView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        // Only the position is forwarded; the fragment reads the item from the list's adapter.
        target.onItemClick(p2);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchLocationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListViewLocation = null;

    ((AdapterView<?>) lvLocationView).setOnItemClickListener(null);
    lvLocationView = null;
  }
}
