/*
 * Shows the user's receipts as a paged list: twenty at a time, with pull-to-refresh and loading of
 * more rows when the list is scrolled to its end. getListReceipt sends a socket request, and
 * onSocketResponse passes a successful reply to handleReceiptResponse. That method adds the rows
 * to the adapter and appends the raw JSON to receiptData. The fields start and loadingMore are
 * shared by the scroll listener, the response handlers and the retry listener. loadingMore decides
 * whether the first-page or the load-more progress and error views are used. receiptData and start
 * are saved with the instance state, so a recreated fragment rebuilds its list without asking for
 * the pages again.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.BaseFragment;
import unnamed.NotificationHelper;
import unnamed.Receipt;
import unnamed.ReceiptAdapter;
import unnamed.ReceiptRequests;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

public class ReceiptFragment extends BaseFragment implements AbsListView.OnScrollListener
{
    private ReceiptAdapter adapter;
    @BindView(R.id.swipe_refresh_list)
    SwipeRefreshLayout swipe_refresh_list;
    @BindView(R.id.lvReceipts)
    ListView lvReceipts;
    @BindView(R.id.llProgress)
    LinearLayout llProgress;
    @BindView(R.id.pbReceipt)
    View pbReceipt;
    @BindView(R.id.pbReceiptLM)
    View pbReceiptLM;
    @BindView(R.id.tvNoResult)
    TextView tvNoResult;
    @BindView(R.id.tvNoResultLM)
    TextView tvNoResultLM;

    /**
     * True from the moment a next page is asked for until a page is appended; failures and retries
     * use it to pick the load-more views over the first-page views.
     */
    private boolean loadingMore;
    /**
     * Offset of the last page asked for, stepped by pageSize in onScroll, so the requests go 0,
     * 20, 40 and so on.
     */
    private int start = 0;
    private int pageSize = 20;
    /**
     * JSON array text of every receipt received so far, kept only to be saved and parsed back when
     * the fragment is recreated.
     */
    private String receiptData;

    @Override
    protected int getLayoutResId() {
        return R.layout.receipt_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.menuReceipts);
        setupListView();

        // After recreation, the saved JSON is parsed back into receipts, so the pages already held
        // are not fetched again.
        if (savedInstanceState != null) {
            pbReceipt.setVisibility(View.GONE);
            llProgress.setVisibility(View.GONE);
            receiptData = savedInstanceState.getString("data");
            start = savedInstanceState.getInt("start");
            Gson gson = new Gson();
            // A TypeToken is needed because Gson cannot get the element type of a generic List
            // from a plain class literal.
            java.lang.reflect.Type type = new TypeToken<List<Receipt>>() {}.getType();
            List<Receipt> listReceipt = gson.fromJson(receiptData, type);

            if (listReceipt != null && !listReceipt.isEmpty()) {
                tvNoResult.setVisibility(View.GONE);
                appendReceipts(listReceipt);
                // A next page asked for and not added before the recreation is asked for again.
                if (listReceipt.size() == start) {
                    // For example, saved with 20 receipts and start 20: the scroll had asked for
                    // offset 20 but no rows had arrived, so offset 20 is asked for again.
                    loadingMore = true;
                    loadNextPage();
                }
            } else {
                // Nothing was received before the recreation, so the first page is asked for.
                loadFirstPage();
            }
        }
        else
            loadFirstPage();

        swipe_refresh_list.setOnRefreshListener(() -> {
            //swipe refresh
            if (adapter != null)
                adapter.clear();
            // Resetting the offset and the saved JSON makes the next response start a fresh
            // accumulation instead of being merged with the cleared rows.
            start = 0;
            receiptData = null;
            swipe_refresh_list.setColorSchemeResources(R.color.red, R.color.green, R.color.yellow);
            // Asks for the first page again.
            getListReceipt(0, pageSize);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears this feature's notification and then every notification this app has posted, once
        // the receipts are on screen.
        NotificationHelper.clear(NotificationHelper.COMPLETE_ID);

        Activity activity = getActivity();
        if (activity != null) {
            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the accumulated JSON and the offset so a recreated fragment asks only for the pages
        // it does not hold.
        outState.putString("data", receiptData);
        outState.putInt("start", start);
        super.onSaveInstanceState(outState);
    }

    private void setupListView() {
        // Created once per view, so refresh and paging add to or clear this same adapter.
        adapter = new ReceiptAdapter(getActivity());
        lvReceipts.setOnScrollListener(this);
        lvReceipts.setOnItemClickListener((adapterView, view, i, l) -> OnItemClick(i));
        lvReceipts.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void getListReceipt(int start, int size)
    {
        AppSettings appSettings = AppSettings.getInstance(getActivity());
        HashMap<String, String> userIdAndNetworkId = appSettings.getUserIdAndFleetId();
        // The request carries the offset, the user id and the fleet id from AppSettings, a fixed 1
        // and the page size.
        JSONObject data = ReceiptRequests.getJSONGetListReceipt(start, userIdAndNetworkId.get("userId"),
                userIdAndNetworkId.get("fleetId"), 1, size);
        // The reply comes back to onSocketResponse under this same type string, which must match
        // its switch case.
        SocketRequest socketRequest = new SocketRequest(data, "listTicketsByUserAndStatus", this);

        sendSocketRequest(socketRequest);
    }

    /**
     * Asks at the current offset, which is 0 unless a restored state with no receipts held another
     * value.
     */
    private void loadFirstPage() {
        // Removing the retry listener stops taps on the error text from sending more requests
        // while this one is pending.
        tvNoResult.setOnClickListener(null);
        tvNoResult.setVisibility(View.GONE);
        pbReceipt.setVisibility(View.VISIBLE);
        getListReceipt(start, pageSize);
    }

    private void loadNextPage() {
        llProgress.setVisibility(View.VISIBLE);
        tvNoResultLM.setOnClickListener(null);
        tvNoResultLM.setVisibility(View.GONE);
        pbReceiptLM.setVisibility(View.VISIBLE);
        getListReceipt(start, pageSize);
    }

    private void showConnectionError() {
        pbReceipt.setVisibility(View.GONE);
        tvNoResult.setVisibility(View.VISIBLE);
        tvNoResult.setText(R.string.no_connection_try_again);
        tvNoResult.setOnClickListener(retryClickListener);
    }

    private void showLoadMoreError() {
        tvNoResultLM.setVisibility(View.VISIBLE);
        tvNoResultLM.setOnClickListener(retryClickListener);
        pbReceiptLM.setVisibility(View.GONE);
    }

    @Override
    public void onSocketResponse(String type, SocketResponse response) {
        // On failure, loadingMore picks the error view: the full-screen one for a first page, the
        // footer one for a next page.
        if (!response.isSuccess()) {
            swipe_refresh_list.setRefreshing(false);
            if (!loadingMore) {
                showConnectionError();
            } else {
                showLoadMoreError();
            }
            return;
        }

        switch (type) {
            case "listTicketsByUserAndStatus":
                handleReceiptResponse(response.getModel());
                break;
        }
    }

    private void handleReceiptResponse(Object object) {
        swipe_refresh_list.setRefreshing(false);
        JSONObject jsonObject = (JSONObject) object;
        try {
            String returnCode = jsonObject.getString("returnCode");
            // The return code is compared as a string, so a JSON number 200 would only match if
            // getString turns it into the text "200".
            if ("200".equals(returnCode)) {
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                pbReceipt.setVisibility(View.GONE);
                llProgress.setVisibility(View.GONE);
                // An empty array means either no receipts at all or that the end of the list was
                // reached.
                if (jsonArray != null && jsonArray.length() > 0) {
                    String strReceiptList = jsonArray.toString();
                    Gson gson = new Gson();
                    java.lang.reflect.Type type = new TypeToken<List<Receipt>>() {}.getType();
                    List<Receipt> listReceipt = gson.fromJson(strReceiptList, type);
                    appendReceipts(listReceipt);
                    // This joins two JSON arrays as text by dropping the closing bracket of the
                    // old one and the opening bracket of the new one, so "[a]" and "[b]" become
                    // "[a,b]".
                    if (receiptData != null)
                        receiptData = receiptData.substring(0, receiptData.length()-1) + "," + strReceiptList.substring(1, strReceiptList.length());
                    else
                        receiptData = strReceiptList;
                }
                else {
                    // The empty-list message is shown only if no rows are on screen; an empty next
                    // page leaves the list as it is.
                    if (adapter == null || adapter.isEmpty()) {
                        tvNoResult.setVisibility(View.VISIBLE);
                        tvNoResult.setText(R.string.list_empty);
                    }
                }
            } else {
                // A non-200 code always shows the first-page error view, even during a next-page
                // load.
                showConnectionError();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void appendReceipts(List<Receipt> listReceipt) {
        try {
            adapter.addAll(listReceipt);
            // The adapter is attached again only for a first page; a next page only notifies the
            // adapter, so the list keeps its scroll place.
            if (!loadingMore) {
                lvReceipts.setAdapter(adapter);
            }

            // Clearing the flag lets onScroll ask for another page.
            loadingMore = false;
            adapter.notifyDataSetChanged();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A tap on either error text repeats the failed request, and loadingMore decides whether that
     * is the first page or the next page.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!loadingMore) {
                loadFirstPage();
            } else {
                loadNextPage();
            }
        }
    };

    public void OnItemClick(int position)
    {
        Receipt receipt = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Receipt goes into the Intent as an extra, so it must be Serializable or Parcelable.
        intent.putExtra("receipt", receipt);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A next page is asked for only when the last row is visible, the adapter holds exactly
        // start + pageSize rows (every page so far was full) and nothing is loading. For example,
        // with start 0 and 20 rows, start becomes 20. With only 15 rows, 15 is not 20, so no
        // further request is sent.
        if (adapter != null && firstVisibleItem + visibleItemCount == totalItemCount &&
                adapter.getCount() == (start + pageSize) && !loadingMore) {
            // If it's at the last item and not getting data,
            // we should load more.
            start += pageSize;
            loadingMore = true;
            loadNextPage();
        }
    }
}
