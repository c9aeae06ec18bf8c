/*
 * Shows today's totals for one currency, with a currency picker, pull to refresh, and links to the
 * settlement history, the booking report and the receipts. onViewCreated sends the first summary
 * request before any currency is known. Its reply fills the spinner once and picks the first
 * currency, and later requests from the spinner or a refresh ask for the chosen one. All replies
 * arrive in onSocketResponse, which routes them by event name to showSummary or openSettlement.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.BaseFragment;
import unnamed.CurrencyItem;
import unnamed.CurrencyUtils;
import unnamed.DateFormatUtils;
import unnamed.DialogUtils;
import unnamed.IsoSpinnerAdapter;
import unnamed.ReceiptRequests;
import unnamed.ReportModel;
import unnamed.SettlementResponse;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * Today's earnings in the chosen currency, with the ways on to the booking report, the settlement
 * history and the receipts. "getEarningsSummary" answers the fleet's currencies and today's
 * totals; the first currency is shown until the driver picks another.
 */
public class ReportFragment extends BaseFragment {

    /**
     * These names are both the request events and the keys that onSocketResponse switches on.
     */
    private static final String SUMMARY = "getEarningsSummary";
    private static final String SETTLEMENT = "settlementHistory";

    @BindView(R.id.swipe_refresh_list)
    SwipeRefreshLayout swipe_refresh_list;
    @BindView(R.id.tvWhatDate)
    TextView tvWhatDate;
    @BindView(R.id.tvTotalNetEarnings)
    TextView tvTotalNetEarnings;
    @BindView(R.id.tvTotalRides)
    TextView tvTotalRides;
    @BindView(R.id.tvTotalRidesPayment)
    TextView tvTotalRidesPayment;
    @BindView(R.id.tvTotalTips)
    TextView tvTotalTips;
    @BindView(R.id.tvGrossEarnings)
    TextView tvGrossEarnings;
    @BindView(R.id.tvCashReceived)
    TextView tvCashReceived;
    @BindView(R.id.tvTransactionFee)
    TextView tvTransactionFee;
    @BindView(R.id.tvDriverDeduc)
    TextView tvDriverDeduc;
    @BindView(R.id.tvNetEarningsBottom)
    TextView tvNetEarningsBottom;
    @BindView(R.id.viewAboveSettlement)
    View viewAboveSettlement;
    @BindView(R.id.tvSettlement)
    TextView tvSettlement;
    @BindView(R.id.llTransactionFee)
    LinearLayout llTransactionFee;
    @BindView(R.id.llDriverDeduc)
    LinearLayout llDriverDeduc;
    @BindView(R.id.llCashReceive)
    LinearLayout llCashReceive;
    @BindView(R.id.llHidePrice)
    LinearLayout llHidePrice;
    @BindView(R.id.spnCurrencies)
    Spinner spnCurrencies;

    /**
     * Filled from the first summary that finds it empty, then left as it is.
     */
    private IsoSpinnerAdapter currencyAdapter;
    /** The currency shown; null until the first summary names the fleet's currencies. */
    private String currency;

    @Override
    protected int getLayoutResId() {
        return R.layout.report_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.menuReport);
        AppSettings appSettings = AppSettings.getInstance(getActivity());
        // The same fleet settings as in the booking report decide these two rows.
        llTransactionFee.setVisibility(appSettings.isShowTransactionFee() ? View.VISIBLE : View.GONE);
        llDriverDeduc.setVisibility(appSettings.isShowDriverDeduc() ? View.VISIBLE : View.GONE);
        tvWhatDate.setText(DateFormatUtils.formatDateSettlement(DateFormatUtils.formatDatePickUpTime(new Date()), getActivity()));

        currencyAdapter = new IsoSpinnerAdapter(getActivity(), R.layout.item_spinner_cab);
        spnCurrencies.setAdapter(currencyAdapter);
        spnCurrencies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the currency already shown sends nothing, for instance when the
                // spinner settles on the first item after filling. A real change asks for that
                // currency's summary.
                String iso = currencyAdapter.getItem(position).getIso();
                if (!iso.equals(currency)) {
                    currency = iso;
                    loadSummary();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A refresh repeats the same request. onSocketResponse stops the indicator again.
        swipe_refresh_list.setOnRefreshListener(this::loadSummary);
        loadSummary();
    }

    /**
     * Locale.US keeps the output in ASCII digits whatever the device language. The clock part is
     * literal text in the pattern, so the range always spans the whole local day.
     */
    private static String today(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Asks for today's totals, 00:00 to 23:59:59, in the shown currency. */
    private void loadSummary() {
        // A missing userId or fleetId leaves its key out of the request. On the first call
        // currency is still null, so currencyISO is left out as well.
        HashMap<String, String> map = AppSettings.getInstance(getActivity()).getUserIdAndFleetId();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", map.get("userId"))
                    .put("fleetId", map.get("fleetId"))
                    .put("startDate", today("yyyy-MM-dd 00:00:00"))
                    .put("endDate", today("yyyy-MM-dd 23:59:59"))
                    .put("currencyISO", currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendSocketRequest(new SocketRequest(json, SUMMARY, this));
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // The refresh indicator stops for every reply, settlement replies included.
        swipe_refresh_list.setRefreshing(false);
        // A failed request closes any open progress dialog and keeps the screen as it was.
        if (!response.isSuccess()) {
            DialogUtils.closeMessage();
            return;
        }
        switch (event) {
            case SUMMARY:
                showSummary(response.getModel());
                break;
            case SETTLEMENT:
                openSettlement(response.getModel());
                break;
        }
    }

    /**
     * Reads {"returnCode": 200, "response": {"currencies": [{"iso": ...}], "total": {...}}}; any
     * other reply leaves the screen as it was.
     */
    private void showSummary(Object model) {
        try {
            JSONObject json = new JSONObject(String.valueOf(model));
            if (json.optInt("returnCode") != 200) {
                return;
            }
            JSONObject summary = json.getJSONObject("response");
            Gson gson = new Gson();
            // An empty currency list leaves the adapter empty and currency null, so the next
            // summary tries again.
            if (currencyAdapter.isEmpty()) {
                List<CurrencyItem> currencies = gson.fromJson(summary.getJSONArray("currencies").toString(),
                        new TypeToken<List<CurrencyItem>>() {
                        }.getType());
                currencyAdapter.addAll(currencies);
                if (currency == null && !currencies.isEmpty()) {
                    currency = currencies.get(0).getIso();
                }
            }
            // The net earning fills both the top and bottom rows. Example: 120.5 appears twice,
            // rounded for the shown currency.
            ReportModel total = gson.fromJson(summary.getString("total"), ReportModel.class);
            tvTotalNetEarnings.setText(CurrencyUtils.roundNumber(currency, total.getNetEarning()));
            tvTotalRides.setText(String.valueOf(total.getTotalReceipts()));
            tvTotalRidesPayment.setText(CurrencyUtils.roundNumber(currency, total.getRidePayment()));
            tvTotalTips.setText(CurrencyUtils.roundNumber(currency, total.getTip()));
            tvGrossEarnings.setText(CurrencyUtils.roundNumber(currency, total.getGrossEarning()));
            tvCashReceived.setText(CurrencyUtils.roundNumber(currency, total.getCashReceived()));
            tvTransactionFee.setText(CurrencyUtils.roundNumber(currency, total.getTransactionFee()));
            tvDriverDeduc.setText(CurrencyUtils.roundNumber(currency, total.getDriveDeduction()));
            tvNetEarningsBottom.setText(CurrencyUtils.roundNumber(currency, total.getNetEarning()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The first settlement page opens the settlement screen, which pages on from there. */
    private void openSettlement(Object model) {
        DialogUtils.closeMessage();
        // Only returnCode 200 with at least one ticket opens the settlement screen. An empty
        // history shows a toast.
        SettlementResponse settlements = SettlementResponse.get(model);
        if (settlements.getReturnCode() == 200 && settlements.getTicket() != null
                && !settlements.getTicket().isEmpty()) {
            Intent intent = new Intent(getActivity(), SettlementActivity.class);
            intent.putExtra("model", settlements);
            // The currency goes along so the settlement screen stays on the one shown here. It can
            // be null before the first summary.
            intent.putExtra("currency", currency);
            startActivity(intent);
        } else {
            DialogUtils.showToast(getActivity(), R.string.no_result_found, false);
        }
    }

    @OnClick(R.id.tvSettlement)
    void onSettlementClick() {
        // Asks for the first 20 settlements in the shown currency. openSettlement closes the
        // progress dialog, or onSocketResponse does on failure.
        DialogUtils.showProgress(getActivity());
        sendSocketRequest(new SocketRequest(ReceiptRequests.getJSONGetListSettlement(0, 20, currency),
                SETTLEMENT, this));
    }

    @OnClick(R.id.tvBookingDetails)
    void onBookingDetailsClick() {
        // The booking report opens on the same currency, which is null before the first summary.
        startActivity(new Intent(getActivity(), ReportActivity.class).putExtra("currency", currency));
    }

    @OnClick(R.id.tvReceipt)
    void onReceiptClick() {
        openActivity(ReceiptActivity.class);
    }
}
