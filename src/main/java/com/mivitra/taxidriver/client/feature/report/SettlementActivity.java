/*
 * Shows a paged list of settlement records. It starts with a first page passed in the launching
 * intent and fetches more pages over a socket as the user scrolls, retries or pulls to refresh.
 * Requests go out with action "settlementHistory", and onSocketResponse routes successful replies
 * to handleSettlementResponse, which appends rows and updates the total. The loading flag and
 * offset are shared between onScroll and the reply handlers: a page is requested only when no
 * request is pending. The flag is cleared by a settlementHistory reply or by any failed reply. A
 * failed reply reveals a text that calls loadSettlementPage again when tapped.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

import org.json.JSONObject;

import unnamed.AppState;
import unnamed.CurrencyUtils;
import unnamed.DialogUtils;
import unnamed.ReceiptRequests;
import unnamed.SettlementAdapter;
import unnamed.SettlementItem;
import unnamed.SettlementResponse;
import unnamed.SettlementTotal;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

public class SettlementActivity extends AppState implements AbsListView.OnScrollListener {
    @BindView(R.id.swipe_refresh_list)
    SwipeRefreshLayout swipe_refresh_list;
    @BindView(R.id.tvTitleSettleAmount)
    TextView tvTitleSettleAmount;
    @BindView(R.id.lvAllSettlement)
    ListView lvAllSettlement;
    @BindView(R.id.tvTotalSettlePaid)
    TextView tvTotalSettlePaid;
    @BindView(R.id.tvNoResultSettlement)
    TextView tvNoResultSettlement;
    @BindView(R.id.pbSettlement)
    View pbSettlement;

    /**
     * Set when onScroll asks for a page and cleared when the reply arrives, so scrolling cannot
     * fire a second page request meanwhile.
     */
    private boolean loading;
    private int offset = 0; // ** start offset
    private int pageSize = 20; // ** offset increment
    SettlementAdapter adapter;
    String currency;

    @Override
    protected int getLayoutId() {
        return R.layout.settlement_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first page arrives ready-made in the intent. Without it, no request is sent until a
        // refresh, a retry or a scroll.
        SettlementResponse model = (SettlementResponse) getIntent().getSerializableExtra("model");
        List<SettlementItem> ticket = model.getTicket();
        SettlementTotal total = model.getTotal();

        // With an empty first page, no adapter is created and no scroll listener is installed, so
        // paging by scroll never starts.
        if (ticket != null && !ticket.isEmpty()) {
            currency = getIntent().getStringExtra("currency");

            tvTitleSettleAmount
                    .setText(
                            String.format(getString(R.string.total_set_amount),
                                    CurrencyUtils.getCurrency(currency).getSymbol()
                            )
                    );
            adapter = new SettlementAdapter(this, ticket, currency);
            lvAllSettlement.setAdapter(adapter);
            lvAllSettlement.setOnScrollListener(this);
            if (total != null) {
                tvTotalSettlePaid.setText(CurrencyUtils.roundNumber(currency, total.getTotalAmount()));
            }
        }

        // Pull to refresh empties the list, restarts from offset zero and asks for the first page
        // again.
        swipe_refresh_list.setOnRefreshListener(() -> {
            if (adapter != null) {
                adapter.clear();
            }
            offset = 0;
            swipe_refresh_list.setColorSchemeResources(R.color.red, R.color.green, R.color.yellow);
            JSONObject jsonGetListSettlement = ReceiptRequests.getJSONGetListSettlement(offset, pageSize, currency);
            callSocket(new SocketRequest(jsonGetListSettlement, "settlementHistory", SettlementActivity.this));
        });
    }

    /**
     * Requests the page at the current offset. Callers move the offset beforehand, so a retry
     * resends the same page.
     */
    private void loadSettlementPage() {
        pbSettlement.setVisibility(View.VISIBLE);
        tvNoResultSettlement.setVisibility(View.GONE);

        JSONObject jsonGetListSettlement = ReceiptRequests.getJSONGetListSettlement(offset, pageSize, currency);
        callSocket(new SocketRequest(jsonGetListSettlement, "settlementHistory", SettlementActivity.this));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onSocketResponse(String action, SocketResponse response) {
        // On any failure the refresh indicator and progress view stop, and the no-result text
        // appears; it also acts as the retry button.
        if (!response.isSuccess()) {
            loading = false;
            swipe_refresh_list.setRefreshing(false);
            pbSettlement.setVisibility(View.GONE);
            tvNoResultSettlement.setVisibility(View.VISIBLE);
            return;
        }

        switch (action) {
            case "settlementHistory":
                handleSettlementResponse(response.getModel());
                break;
        }
    }

    private void handleSettlementResponse(Object model) {
        swipe_refresh_list.setRefreshing(false);
        loading = false;
        pbSettlement.setVisibility(View.GONE);

        SettlementResponse settlementResponse = SettlementResponse.get(model);
        int returnCode = settlementResponse.getReturnCode();

        // 200: append the page, 405: nothing found, anything else: connection error
        switch (returnCode) {
            case 200:
                List<SettlementItem> ticket = settlementResponse.getTicket();
                // After an empty page, the adapter count stays short of offset plus pageSize, so
                // onScroll stops asking for more.
                if (ticket == null || ticket.isEmpty()) {
                    break;
                }

                adapter.addAll(ticket);
                adapter.notifyDataSetChanged();

                //Update total
                SettlementTotal total = settlementResponse.getTotal();
                if (total != null) {
                    tvTotalSettlePaid.setText(CurrencyUtils.roundNumber(currency, total.getTotalAmount()));
                }
                break;
            case 405:
                DialogUtils.showToast(SettlementActivity.this,
                        getString(R.string.no_result_found), false);
                break;
            default:
                DialogUtils.showToast(SettlementActivity.this,
                        getString(R.string.error_connection), false);
                break;
        }
    }

    @OnClick(R.id.tvNoResultSettlement)
    void onRetryLoad() {
        loadSettlementPage();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads only when the last row is visible and the previous page came back full. With
        // pageSize 20, 20 rows at offset 0 moves the offset to 20. If that page holds 15 rows, the
        // count is 35, not 40, and paging ends.
        if ((adapter != null) &&
                (firstVisibleItem + visibleItemCount == totalItemCount) &&
                (adapter.getCount() == offset + pageSize) &&
                (!loading)) {
            offset = offset + pageSize;
            loading = true;
            loadSettlementPage();
        }
    }
}
