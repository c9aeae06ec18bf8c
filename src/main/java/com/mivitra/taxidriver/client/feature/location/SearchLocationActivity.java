/*
 * Lets the user search for a place and returns the chosen one to the calling activity as a
 * SearchDetailHolder under the "searchResult" extra with RESULT_OK, or returns RESULT_CANCELED on
 * back or home. Text typed in the action-bar SearchView is debounced by an RxJava timer, sent to
 * MapApiClient autocomplete, and shown in the current page's SearchLocationFragment. A tapped
 * PlaceItem comes back through an Otto @Subscribe handler; an item with a place id triggers a
 * detail request, with a geocode request as fallback, before the activity finishes. One session
 * token, created in onCreate, is shared by all requests, and the MapApiClient is built lazily and
 * dropped on auth errors.
 */
package com.mivitra.taxidriver.client.feature.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import butterknife.BindView;

import com.avisbudget.driverplus.generic.R;
import com.google.maps.PlaceAutocompleteRequest;
import com.mivitra.taxidriver.client.core.selection.TabLayout;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DialogUtils;
import unnamed.MapApiClient;
import unnamed.MapCallback;
import unnamed.LocationDatabase;
import unnamed.Address;
import unnamed.BaseResponse;
import unnamed.GeocodeResponse;
import unnamed.PlaceItem;
import unnamed.AutocompleteResponse;
import unnamed.SearchDetailHolder;
import unnamed.AppState;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.SocketResponse;

/**
 * Serves as its own SearchView listener for query changes, submit and close.
 */
public class SearchLocationActivity extends AppState implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.pagerTabStrip)
    TabLayout mPagerTabStrip;

    /**
     * Pending debounce timer for the latest query; each text change disposes it and replaces it,
     * so at most one is pending.
     */
    private Disposable autocompleteSubscription;
    /**
     * Created once in onCreate and passed with every autocomplete, detail and geocode request this
     * activity sends.
     */
    private PlaceAutocompleteRequest.SessionToken sessionToken;
    /**
     * Lower-cased, trimmed text of the last query actually sent; it is replayed when the user
     * switches page.
     */
    private String lastQuery;
    /**
     * Description of the tapped item, kept until its detail arrives so onPlaceDetail can use it as
     * the address.
     */
    private CharSequence selectedDescription;
    /**
     * Set from the selected page; fetchAutocomplete only sends a request while it is true.
     */
    private boolean useGoogleSearch = true;

    /**
     * Built lazily by getMapApi and set to null on auth errors, so the next call builds a new
     * client.
     */
    private MapApiClient mapApi;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        sessionToken = new PlaceAutocompleteRequest.SessionToken();
    }

    private void setupViews() {
        mViewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        mPagerTabStrip.setViewPager(mViewPager);
        mPagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 enables autocomplete requests and any other page disables them.
                useGoogleSearch = isGooglePage(position);
                // Replays the last query only when the shown page's fragment has not already
                // displayed results for exactly that text, e.g. a fragment showing "air" after
                // lastQuery became "airport". The replay goes through onQueryTextChange, so it is
                // debounced like typing; a null lastQuery also passes, but fetchAutocomplete then
                // returns early.
                if (lastQuery == null ||
                        (getCurrentFragment(mViewPager.getCurrentItem()).searchQuery == null) ||
                        (!getCurrentFragment(mViewPager.getCurrentItem()).searchQuery.equals(lastQuery))) {
                    onQueryTextChange(lastQuery);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(0);
    }

    /**
     * Any position can be passed; the result is null when that page has not been instantiated,
     * because tags are only recorded in instantiateItem.
     */
    private SearchLocationFragment getCurrentFragment(int position) {
        SearchPagerAdapter adapter = (SearchPagerAdapter) mViewPager.getAdapter();
        return (SearchLocationFragment) adapter.findFragment(position);
    }

    @Subscribe
    public void onItemClick(PlaceItem item) {
        // An item with a place id needs a detail round trip before a result can be returned; its
        // description is kept for the address format rule in onPlaceDetail.
        if (!TextUtils.isEmpty(item.placeId)) {
            final String placeId = item.placeId;
            selectedDescription = item.description;
            fetchPlaceDetail(placeId);
            return;
        }

        // An item without a place id but with a search detail is returned at once; an item with
        // neither is ignored.
        if (item.getSearchDetail() != null) {
            final Intent intent = getIntent();
            intent.putExtra("searchResult", new SearchDetailHolder(item.getSearchDetail()));

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Subscribe
    public void onPlaceDetail(GeocodeResponse response) {
        final Address place = response.getSearchDetail();
        // A null place keeps the activity open and only shows an error toast.
        if (place != null) {
            DialogUtils.closeMessage();
            final Intent intent = getIntent();
            //google address format: drop the part after the last comma
            if (AppSettings.getInstance(this).getGoogleAddressFormat() == 1) {
                // Example: "Main St 5, Springfield, Country" becomes "Main St 5, Springfield".
                // With no comma, lastIndexOf returns -1, substring throws, the exception is caught
                // and the full description is kept.
                try {
                    selectedDescription = selectedDescription.toString().substring(0,selectedDescription.toString().lastIndexOf(","));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                place.setAddress(selectedDescription.toString());
            }
            intent.putExtra("searchResult", new SearchDetailHolder(place));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            DialogUtils.showToast(this, R.string.google_location_error, false);
        }
    }

    private void fetchPlaceDetail(String placeId) {
        DialogUtils.showProgress(this);
        // The detail result is used only when its address differs from its vicinity; a null place,
        // or an address equal to the vicinity, falls back to fetchGeocodeDetail with the same
        // place id.
        getMapApi().detail(placeId, sessionToken.toUrlValue(), new MapCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                GeocodeResponse geocodeResponse = (GeocodeResponse) response;
                Address place = geocodeResponse.getSearchDetail();
                if (place != null && !place.getAddress().equals(place.getVicinity())) {
                    onPlaceDetail(geocodeResponse);
                } else {
                    fetchGeocodeDetail(placeId);
                }

            }

            @Override
            public void onFailure(String errorCode) {
                DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
            }

            @Override
            public void onAuthError() {
                // Drops the cached client so the next getMapApi call rebuilds it from the
                // DeviceDatabase values current at that time.
                mapApi = null;
                getMapToken();
                DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.error_connection) + "401", false);
            }

            @Override
            public void onNetworkError() {
                DialogUtils.showToast(SearchLocationActivity.this, R.string.error_connection, false);
            }
        });
    }

    /**
     * Second stage of the lookup; its response goes straight to onPlaceDetail, which shows an
     * error toast if the response has no place.
     */
    private void fetchGeocodeDetail(String placeId) {
        getMapApi().geocodeDetail(placeId, sessionToken.toUrlValue(), new MapCallback() {
            @Override
            public void onResponse(BaseResponse response) {
                GeocodeResponse geocodeResponse = (GeocodeResponse) response;
                onPlaceDetail(geocodeResponse);
            }

            @Override
            public void onFailure(String errorCode) {
                DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
            }

            @Override
            public void onAuthError() {
                mapApi = null;
                getMapToken();
                DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.error_connection) + "401", false);
            }

            @Override
            public void onNetworkError() {
                DialogUtils.showToast(SearchLocationActivity.this, R.string.error_connection, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_search, menu);
        setupSearchView(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupSearchView(Menu menu) {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Without a SearchManager no listeners are attached, so typing starts no search.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Expands the search field at once instead of showing only the icon.
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
            searchView.setQueryHint(getString(R.string.hint_destination_location));
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView apply its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to SearchView's default handling; searches are driven by
        // text changes instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Cancels a pending timer so that only the last text within 1500 ms is searched. Example:
        // typing "ai" and then "air" 500 ms later disposes the first timer, and "air" is fetched
        // 1500 ms after the second change.
        if (autocompleteSubscription != null && !autocompleteSubscription.isDisposed()) {
            autocompleteSubscription.dispose();
        }

        autocompleteSubscription = scheduleAutocomplete(s);
        addSubscription(autocompleteSubscription);
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // Debounces typing: the search runs only after 1500 ms without a new query
    private Disposable scheduleAutocomplete(final String query) {
        return Observable
                .timer(1500L, TimeUnit.MILLISECONDS)
                .compose(MapApiClient.<Long>apply())
                .subscribe(tick -> fetchAutocomplete(query), throwable -> {
                });
    }

    @Override
    protected void onSocketResponse(String topic, SocketResponse response) {

    }

    private void fetchAutocomplete(String query) {
        // Empty or null text sends nothing and leaves lastQuery and the shown list unchanged.
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // Captured before the request, so the response fills the page that was current when the
        // request was sent, even if the user swipes in the meantime.
        final SearchLocationFragment fragment = getCurrentFragment(mViewPager.getCurrentItem());

        // Example: " Airport " becomes "airport"; this normalised text is sent and then stored on
        // the fragment.
        lastQuery = query.toLowerCase().trim();

        LocationDatabase loc = LocationDatabase.getInstance(this);
        Location userLocation = loc.getLastKnowLocation();

        //Fall back to 0,0 when no location is known
        if (userLocation == null) {
            userLocation = new Location("");
            userLocation.setLatitude(0.0);
            userLocation.setLongitude(0.0);
        }

        if (useGoogleSearch) {
            // Formats as "lat,lng", e.g. 12.5 and -3.25 give "12.5,-3.25", or "0.0,0.0" for the
            // fallback location.
            String locationBias = String.format("%s,%s", userLocation.getLatitude(),
                    userLocation.getLongitude());
            DialogUtils.showProgress(this);
            getMapApi().autocomplete(lastQuery, sessionToken.toUrlValue(), locationBias, new MapCallback() {
                @Override
                public void onResponse(BaseResponse response) {
                    DialogUtils.closeMessage();
                    AutocompleteResponse autocompleteResponse = (AutocompleteResponse) response;
                    List<PlaceItem> listPlace = autocompleteResponse.getAutocompleteList();
                    // Reads lastQuery when the response arrives, so it is the latest query sent at
                    // that moment.
                    fragment.updateViewPlace(listPlace,lastQuery);
                }

                @Override
                public void onFailure(String errorCode) {
                    DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.server_unavailable) + " Error Code: " + errorCode, false);
                }

                @Override
                public void onAuthError() {
                    mapApi = null;
                    getMapToken();
                    DialogUtils.showToast(SearchLocationActivity.this, getString(R.string.error_connection) + "401", false);
                }

                @Override
                public void onNetworkError() {
                    DialogUtils.showToast(SearchLocationActivity.this, R.string.error_connection, false);
                }
            });

        }
    }

    private MapApiClient getMapApi() {
        // Region, server, fleet, token and key are read only here, so later changes take effect
        // only after mapApi has been cleared.
        if (mapApi == null) {
            mapApi = new MapApiClient(LocationDatabase.getInstance(this).isInChina(), DeviceDatabase.getInstance(this).getServerLocation(), DeviceDatabase.getInstance(this).getFleetId(),
                    DeviceDatabase.getInstance(this).getTokenMap(), "android_v3_examplemultifleetdriver", getMapApiKey());
        }

        return mapApi;
    }

    /**
     * Only page 0 is searchable.
     */
    private boolean isGooglePage(int position) {
        switch (position) {
            case 0:
                return true;
            case 1:
                return false;
            default:
                return false;
        }
    }

    /**
     * Records the tag of each instantiated fragment so the activity can look the fragment up later
     * through the FragmentManager.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;
        private SparseArray<String> fragmentTags;

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            fragmentTags = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same fragment type; the activity decides from the position
            // whether to search.
            return new SearchLocationFragment();
        }

        @Override
        @NonNull
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses a fragment the FragmentManager already holds or creates one
            // through getItem; in either case its tag is recorded.
            Object ret = super.instantiateItem(container, position);
            if (ret instanceof Fragment) {
                String tag = ((Fragment) ret).getTag();
                fragmentTags.put(position, tag);
            }
            return ret;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.google);

                case 1:
                    return getString(R.string.foursquare);

                default:
                    return getString(R.string.google);
            }
        }

        /**
         * Returns null for a position that was never instantiated or whose tag is empty.
         */
        Fragment findFragment(int position) {
            String tag = fragmentTags.get(position);
            if (TextUtils.isEmpty(tag)) {
                return null;
            }

            return fragmentManager.findFragmentByTag(tag);
        }

        @Override
        public int getCount() {
            // A single page is shown, so only position 0 is ever instantiated.
            return 1;
        }

    }

    public enum LocationRole {
        pickup,
        drop,
        extra
    }
}
