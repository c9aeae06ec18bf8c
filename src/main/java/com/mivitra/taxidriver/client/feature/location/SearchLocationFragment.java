/*
 * Shows place search results in a list and reports a tap by posting the tapped PlaceItem on bus,
 * where the activity's @Subscribe onItemClick(PlaceItem) can receive it.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnItemClick;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

import unnamed.PlaceAdapter;
import unnamed.PlaceItem;
import unnamed.BaseFragment;
import unnamed.SocketResponse;

public class SearchLocationFragment extends BaseFragment {
    @BindView(R.id.lvLocation)
    ListView mListViewLocation;

    /**
     * Query this list was built for; on a page change the activity compares it with its last query
     * to decide whether to search again.
     */
    String searchQuery;

    @OnItemClick(R.id.lvLocation)
    public void onItemClick(int pos) {
        PlaceItem item = (PlaceItem) mListViewLocation.getAdapter().getItem(pos);
        bus.post(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_location_fragment;
    }

    @Override
    protected void onSocketResponse(String topic, SocketResponse response) {

    }

    public void updateViewPlace(final List<PlaceItem> lstItems, String searchQuery) {
        this.searchQuery = searchQuery;
        //build array adapter
        PlaceAdapter adapter = new PlaceAdapter(getActivity());
        // Each call builds a new adapter, so the previous results are replaced rather than
        // extended.
        adapter.addAll(lstItems);
        mListViewLocation.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
