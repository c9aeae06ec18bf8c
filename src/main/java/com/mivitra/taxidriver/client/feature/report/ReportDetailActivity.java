/*
 * Shows a ticket report: a list of tickets with running totals per fee, which the driver can page
 * through, refresh or email. onCreate parses the "model" intent extra into list rows and a
 * ReportModel. It then fills the list, the currency labels and the totals, and sets the title from
 * the "type" extra. Scrolling to the last full page, pulling to refresh or tapping retry all go
 * through loadTickets. That method sends a "listTicketsReport" socket request, and
 * onSocketResponse routes the reply to handleTicketsResponse, which appends the rows. offset,
 * pageSize and loading are shared by these paths and decide which page is asked for next. The
 * email action sends "sendMailApp" with the same date, type and currency extras.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EmailValidator;
import unnamed.DialogUtils;
import unnamed.CurrencyUtils;
import unnamed.AppState;
import unnamed.ReceiptRequests;
import unnamed.ReportDetailAdapter;
import unnamed.SocketRequest;
import unnamed.LocaleUtils;
import unnamed.AppSettings;
import unnamed.ReportDetailItem;
import unnamed.ReportModel;
import unnamed.SocketResponse;
import unnamed.TicketsResponse;

public class ReportDetailActivity extends AppState implements AbsListView.OnScrollListener {
	
	/**
	 * Holds the address from the last send, so the success toast can name it after the socket
	 * reply arrives.
	 */
	private String emailTo;
	@BindView(R.id.swipe_refresh_list)SwipeRefreshLayout swipe_refresh_list;
	/**
	 * Set by the inject adapter, and used by setTitleForType during onCreate.
	 */
	@Inject ActionBar actionBar;
	@BindView(R.id.tvTotalNumberOfReceiptAll)TextView tvNumOfReceipt;
	@BindView(R.id.tvTotalMoneyFareAll)TextView tvTotalFare;
	@BindView(R.id.tvTotalAll)TextView tvTotal;
	@BindView(R.id.tvTotalSubtotalAll)TextView tvTotalSubtotalAll;
	@BindView(R.id.tvTotalMoneyBookFeeAll)TextView tvTotalBookingFee;
	@BindView(R.id.tvTotalPromoAll)TextView tvTotalPromo;
	@BindView(R.id.tvTotalRushHourAll)TextView tvTotalRushHour;
	@BindView(R.id.tvTotalHeavyTraficAll)TextView tvTotalHeavyTraffic;
	@BindView(R.id.tvTotalMoneyASurchargeAll)TextView tvTotalAirport;
	@BindView(R.id.tvTotalTechFeeAll)TextView tvTotalTechFeeAll;
	@BindView(R.id.tvTotalOtherAll)TextView tvTotalOtherFeesAll;
	@BindView(R.id.tvTotalAddlAll)TextView tvTotalAddlAll;
	@BindView(R.id.tvTotalTaxAll)TextView tvTotalTaxAll;
	@BindView(R.id.tvTotalGrossEarning)TextView tvTotalGrossEarning;
	@BindView(R.id.tvTotalNetEarning)TextView tvTotalNetEarning;
	@BindView(R.id.tvTotalRidePay)TextView tvTotalRidePay;
	@BindView(R.id.tvTotalMoneyMeetDriverAll)TextView tvTotalMoneyMeetDriverAll;
	@BindView(R.id.tvTotalTipsAll)TextView tvTotalTip;
	@BindView(R.id.tvNoResultLM)TextView tvNoResultLM;
	@BindView(R.id.tvTotalTollFeeAll)TextView tvTotalTollFeeAll;
	@BindView(R.id.tvTotalTransactionFee)TextView tvTotalTransactionFee;
	@BindView(R.id.tvTotalDeduc)TextView tvTotalDeduc;
	@BindView(R.id.lvAllReport)ListView lvReport;
	@BindView(R.id.pbReport)View mProgressBar;
	/**
	 * Stays null unless onCreate finds at least one ticket in the intent model. The scroll and
	 * refresh code checks for this null.
	 */
	ReportDetailAdapter ticketAdapter;
	/**
	 * Index of the first row of the most recently requested page. It advances by pageSize before
	 * each scroll-triggered request and resets to 0 on refresh.
	 */
	private int offset = 0;
	private int pageSize = 20;
	/**
	 * True while a scroll-triggered page request is pending, so repeated onScroll calls don't send
	 * it twice.
	 */
	private boolean loading;
	
	@Override
	protected int getLayoutId() {
		return R.layout.report_details_activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//language
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = LocaleUtils.getSupportLocale(this);
		res.updateConfiguration(conf, dm);
		getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());

		JSONObject json;
		try {
			// If the model is not valid JSON or lacks "ticket" or "total", the JSONException skips
			// the whole block. The list then stays empty and ticketAdapter stays null, but the
			// refresh listener, title and labels are still set up.
			json = new JSONObject(getIntent().getStringExtra("model"));
			List<ReportDetailItem> items = ReportDetailItem.get(json.get("ticket"));
			ReportModel reportModel = new Gson().fromJson(json.getString("total"), ReportModel.class);
			// The adapter, scroll listener, currency labels and totals are only set up when there
			// is at least one row. Totals also need a parsed ReportModel.
			if (items != null && !items.isEmpty()) {
				String currency = getIntent().getStringExtra("currency");
				String currencySymbol = CurrencyUtils.getCurrency(currency).getSymbol();
				// A symbol such as "$" is shown as "($)" beside every amount column.
				setCurrencySymbol(String.format("(%s)", currencySymbol));
				ticketAdapter = new ReportDetailAdapter(this, items);
				ticketAdapter.setReportModel(reportModel);
				lvReport.setAdapter(ticketAdapter);
				lvReport.setOnScrollListener(this);
				if (reportModel != null) {
					showReportTotals(currency, reportModel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A pull to refresh drops the current rows and requests the first page again from offset
		// 0.
		swipe_refresh_list.setOnRefreshListener(() -> {
            if (ticketAdapter != null) {
                ticketAdapter.clear();
            }
            offset = 0;
            swipe_refresh_list.setColorSchemeResources(R.color.red, R.color.green, R.color.yellow);
            loadTickets();
        });
		// A missing "type" extra defaults to 0, so the title shows the "all" label.
		int reportType = getIntent().getIntExtra("type", 0);
		setTitleForType(reportType);

        ((TextView)findById(R.id.tvBID)).setText(R.string.bookID);
        ((TextView)findById(R.id.tvBC)).setText(R.string.bFee);
        ((TextView)findById(R.id.tvSTax)).setText(R.string.sale_tax);
        ((TextView)findById(R.id.tvTp)).setText(R.string.tips_amt);
        ((TextView)findById(R.id.tvBBFF)).setText(R.string.bFare);
        ((TextView)findById(R.id.ttDate)).setText(R.string.text_Date);
        ((TextView)findById(R.id.ttAFee)).setText(R.string.airport_surcharge);
        ((TextView)findById(R.id.ttMeetDriver)).setText(R.string.meet_driver);
        ((TextView)findById(R.id.ttRushHour)).setText(R.string.rhour);
        ((TextView)findById(R.id.ttTrafic)).setText(R.string.htraffic);
        ((TextView)findById(R.id.ttOtherFee)).setText(R.string.other_fee);
        ((TextView)findById(R.id.ttSubtotal)).setText(R.string.sub_total);
        ((TextView)findById(R.id.ttTechFee)).setText(R.string.tech_fe);
        ((TextView)findById(R.id.ttPromo)).setText(R.string.pro_code);
        ((TextView)findById(R.id.ttTotalAmount)).setText(R.string.total_amt);
        ((TextView)findById(R.id.ttNet)).setText(R.string.net_earning);
        ((TextView)findById(R.id.ttPaidBy)).setText(R.string.paidBy);
        ((TextView)findById(R.id.ttRidePay)).setText(R.string.ride_pay);
        ((TextView)findById(R.id.ttGrossEarning)).setText(R.string.gross);
        ((TextView)findById(R.id.ttTransactionFee)).setText(R.string.transaction_fee);
        ((TextView)findById(R.id.ttTollFee)).setText(R.string.toll_fee);
        ((TextView)findById(R.id.ttDeduc)).setText(R.string.driver_deduc);
        ((TextView)findById(R.id.ttAddlFee)).setText(R.string.addl_services);
	}

	private void setCurrencySymbol(String symbol) {
		((TextView)findById(R.id.tvCurFare)).setText(symbol);
		((TextView)findById(R.id.tvCurAirport)).setText(symbol);
		((TextView)findById(R.id.tvCurRush)).setText(symbol);
		((TextView)findById(R.id.tvCurTraffic)).setText(symbol);
		((TextView)findById(R.id.tvCurBFee)).setText(symbol);
		((TextView)findById(R.id.tvCurTip)).setText(symbol);
		((TextView)findById(R.id.tvCurPromo)).setText(symbol);
		((TextView)findById(R.id.tvCurTotal)).setText(symbol);
		((TextView)findById(R.id.tvCurOther)).setText(symbol);
		((TextView)findById(R.id.tvCurSubtotal)).setText(symbol);
		((TextView)findById(R.id.tvCurTechfee)).setText(symbol);
		((TextView)findById(R.id.tvCurTax)).setText(symbol);
		((TextView)findById(R.id.tvCurMeetDriver)).setText(symbol);
		((TextView)findById(R.id.tvCurNetEarning)).setText(symbol);
		((TextView)findById(R.id.tvCurRidePay)).setText(symbol);
		((TextView)findById(R.id.tvCurGrossEarning)).setText(symbol);
		((TextView)findById(R.id.tvCurTransactionFee)).setText(symbol);
		((TextView)findById(R.id.tvCurTollFee)).setText(symbol);
		((TextView)findById(R.id.tvCurDeduc)).setText(symbol);
		((TextView)findById(R.id.tvCurAddl)).setText(symbol);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps the report type code to a title string. Codes outside 0 to 12 fall to default and leave
	 * the action bar title as it was.
	 */
	private void setTitleForType(int type) {
        switch (type) {
            case 0 :
                actionBar.setTitle(getString(R.string.all));
                break;
            case 1 :
                actionBar.setTitle(getString(R.string.personal_card));
                break;
            case 2 :
                actionBar.setTitle(getString(R.string.text_cash));
                break;
            case 3 :
                actionBar.setTitle(getString(R.string.canceled));
                break;
            case 4 :
                actionBar.setTitle(getString(R.string.noshow));
                break;
            case 5 :
                actionBar.setTitle(getString(R.string.incident));
                break;
            case 6 :
                actionBar.setTitle(getString(R.string.fleet_card));
                break;
            case 7 :
                actionBar.setTitle(getString(R.string.mDispatcher_card));
                break;
            case 8 :
                actionBar.setTitle(getString(R.string.corporate_card));
                break;
            case 9 :
                actionBar.setTitle(getString(R.string.direct_billing));
                break;
			case 10:
				actionBar.setTitle(getString(R.string.corporate_prepaid));
				break;
			case 11:
				actionBar.setTitle(getString(R.string.qr_payment));
				break;
			case 12:
				actionBar.setTitle(getString(R.string.apple_pay));
				break;
            default:
                break;
        }
    }

	/**
	 * The receipt count is shown as a plain number. The fare, booking fee, promo, total, subtotal,
	 * net, gross and ride pay amounts are always formatted through CurrencyUtils.roundNumberNoISO
	 * with the currency code. Every other amount is optional: if its switch is on, its value is
	 * written; if off, its value and its title and divider views are set to GONE, so they take no
	 * space.
	 */
	private void showReportTotals(String currency, ReportModel model) {
		tvNumOfReceipt.setText(String.valueOf(model.getTotalReceipts()));
		tvTotalFare.setText(CurrencyUtils.roundNumberNoISO(currency, model.getFare()));
		tvTotalBookingFee.setText(CurrencyUtils.roundNumberNoISO(currency, model.getPartnerCommission()));
		tvTotalPromo.setText(CurrencyUtils.roundNumberNoISO(currency, model.getPromoAmount()));
		tvTotal.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTotal()));
		tvTotalSubtotalAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getSubTotal()));
		tvTotalNetEarning.setText(CurrencyUtils.roundNumberNoISO(currency, model.getNetEarning()));
		tvTotalGrossEarning.setText(CurrencyUtils.roundNumberNoISO(currency, model.getGrossEarning()));
		tvTotalRidePay.setText(CurrencyUtils.roundNumberNoISO(currency, model.getRidePayment()));
		AppSettings appSettings = AppSettings.getInstance(ReportDetailActivity.this);
		// The transaction fee and driver deduction columns are switched by app settings. The
		// remaining optional columns are switched by flags on the report model.
		if (appSettings.isShowTransactionFee() == true)
			tvTotalTransactionFee.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTransactionFee()));
		else {
			tvTotalTransactionFee.setVisibility(View.GONE);
			findById(R.id.viewTSF).setVisibility(View.GONE);
			findById(R.id.llTTTransaction).setVisibility(View.GONE);
			findById(R.id.btTSF).setVisibility(View.GONE);
		}
		if (appSettings.isShowDriverDeduc() == true)
			tvTotalDeduc.setText(CurrencyUtils.roundNumberNoISO(currency, model.getDriveDeduction()));
		else {
			tvTotalDeduc.setVisibility(View.GONE);
			findById(R.id.viewDeduc).setVisibility(View.GONE);
			findById(R.id.rltDriverDeduc).setVisibility(View.GONE);
			findById(R.id.btDeduc).setVisibility(View.GONE);
		}
		// When tech fee is off, its value stays hidden with its title and both dividers. The other
		// model-flagged blocks below follow the same pattern.
		if (model.getTechFeeActive() == true)
			tvTotalTechFeeAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTechFee()));
		else {
			findById(R.id.viewTF).setVisibility(View.GONE);
			findById(R.id.rlTitleTechFee).setVisibility(View.GONE);
			findById(R.id.viewTF2).setVisibility(View.GONE);
			tvTotalTechFeeAll.setVisibility(View.GONE);
		}
		if (model.isRushHourActive() == true)
			tvTotalRushHour.setText(CurrencyUtils.roundNumberNoISO(currency, model.getRushHour()));
		else {
			tvTotalRushHour.setVisibility(View.GONE);
			findById(R.id.vRH).setVisibility(View.GONE);
			findById(R.id.vRH2).setVisibility(View.GONE);
			findById(R.id.rlTitleRH).setVisibility(View.GONE);
		}
		if (model.isOtherFeeActive() == true)
			tvTotalOtherFeesAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getOtherFees()));
		else {
			tvTotalOtherFeesAll.setVisibility(View.GONE);
			findById(R.id.rlTitleOT).setVisibility(View.GONE);
			findById(R.id.vOT).setVisibility(View.GONE);
			findById(R.id.vOT2).setVisibility(View.GONE);
		}
		if (model.isHeavyTrafficActive() == true)
			tvTotalHeavyTraffic.setText(CurrencyUtils.roundNumberNoISO(currency, model.getHeavyTraffic()));
		else {
			tvTotalHeavyTraffic.setVisibility(View.GONE);
			findById(R.id.rlTitleHeavy).setVisibility(View.GONE);
			findById(R.id.vHV).setVisibility(View.GONE);
			findById(R.id.vHV2).setVisibility(View.GONE);
		}
		if (model.isTaxActive() == true)
			tvTotalTaxAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTax()));
		else {
			tvTotalTaxAll.setVisibility(View.GONE);
			findById(R.id.rlTitleTax).setVisibility(View.GONE);
			findById(R.id.vTA).setVisibility(View.GONE);
			findById(R.id.vTA2).setVisibility(View.GONE);
		}
		if (model.isAirportActive() == true)
			tvTotalAirport.setText(CurrencyUtils.roundNumberNoISO(currency, model.getAirportSurcharge()));
		else {
			tvTotalAirport.setVisibility(View.GONE);
			findById(R.id.rlTitleSurcharge).setVisibility(View.GONE);
			findById(R.id.vSC).setVisibility(View.GONE);
			findById(R.id.vSC2).setVisibility(View.GONE);
		}
		if (model.isMeetDriverActive() == true)
			tvTotalMoneyMeetDriverAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getMeetDriverFee()));
		else {
			tvTotalMoneyMeetDriverAll.setVisibility(View.GONE);
			findById(R.id.rlTitleMeetDriver).setVisibility(View.GONE);
			findById(R.id.vMD).setVisibility(View.GONE);
			findById(R.id.vMD2).setVisibility(View.GONE);
		}
		if (model.isTipActive() == true)
			tvTotalTip.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTip()));
		else {
			tvTotalTip.setVisibility(View.GONE);
			findById(R.id.rlTip).setVisibility(View.GONE);
			findById(R.id.vTP).setVisibility(View.GONE);
			findById(R.id.vTP2).setVisibility(View.GONE);
		}
		if (model.isTollFeeActive() == true)
			tvTotalTollFeeAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getTollFee()));
		else {
			tvTotalTollFeeAll.setVisibility(View.GONE);
			findById(R.id.rlTitleTollFee).setVisibility(View.GONE);
			findById(R.id.vTollFee).setVisibility(View.GONE);
			findById(R.id.vTollFee2).setVisibility(View.GONE);
		}
		if (model.isServiceActive() == true)
			tvTotalAddlAll.setText(CurrencyUtils.roundNumberNoISO(currency, model.getServiceFee()));
		else {
			tvTotalAddlAll.setVisibility(View.GONE);
			findById(R.id.rlTitleAddl).setVisibility(View.GONE);
			findById(R.id.vAddl).setVisibility(View.GONE);
			findById(R.id.vAddl2).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the email action to the action bar, then keeps whatever the superclass adds.
		getMenuInflater().inflate(R.menu.action_email, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The email item opens the send dialog. Any other item, such as the home button, closes
		// the screen.
		if (item.getItemId() == R.id.action_email)
			showEmailDialog();
		else
			finish();
		return true;
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The email dialog only acts on the send button. The text is trimmed first, an empty value
	 * shows the null-email toast and a malformed one shows the invalid-email toast. Only a valid
	 * address shows progress and sends the "sendMailApp" request.
	 */
	private void showEmailDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null, false);
	   final EditText edtEmail = view.findViewById(R.id.edtEmailTo);
		DialogUtils.showMessageConfirm(this, view, R.string.cancel, R.string.send, () -> {
			emailTo = edtEmail.getText().toString().trim();
			if (!TextUtils.isEmpty(emailTo)) {
				if (EmailValidator.validate(emailTo)) {
					DialogUtils.showProgress(ReportDetailActivity.this);
					int type = getIntent().getIntExtra("type", 0);
					String currency = getIntent().getStringExtra("currency");
					// Uses the same date range, type and currency extras as the ticket list, so
					// the emailed report matches the screen.
					JSONObject json = ReceiptRequests.getJSONSendReport(emailTo,
							getIntent().getStringExtra("startDate"),
							getIntent().getStringExtra("endDate"), type, currency);
					callSocket(new SocketRequest(json, "sendMailApp", ReportDetailActivity.this));
				} else
					DialogUtils.showToast(this, getString(R.string.invalidate_email), false);
			} else
				DialogUtils.showToast(this, getString(R.string.null_email), false);
		});
	}

	@Override
	public void onSocketResponse(String event, SocketResponse response) {
		// A failed mail shows the mail error. A failed page clears the pending-page flag and the
		// refresh spinner and shows the no-result/retry view in place of the progress bar.
		if (!response.isSuccess()) {
			if ("sendMailApp".equals(event)) {
				DialogUtils.showToast(this, getString(R.string.send_report_error), true);
				return;
			}
			DialogUtils.closeMessage();
			swipe_refresh_list.setRefreshing(false);
			loading = false;
			mProgressBar.setVisibility(View.GONE);
			tvNoResultLM.setVisibility(View.VISIBLE);
			return;
		}
		// Successful replies are routed by event name. Unknown events are ignored.
		switch (event) {
			case "listTicketsReport": {
				handleTicketsResponse(response.getModel());
				break;
			}
			case "sendMailApp" : {
				// The progress shown in showEmailDialog is closed before the result is read.
				DialogUtils.closeMessage();
				JSONObject result = (JSONObject) response.getModel();
				try {
					// returnCode is compared as the string "200", and any other value shows the
					// error toast. If the key is missing, the JSONException is only logged and no
					// toast appears.
					if ("200".equals(result.getString("returnCode"))) {
						DialogUtils.showToast(this, getString(R.string.send_report_ok, emailTo), true);
					} else {
						DialogUtils.showToast(this, getString(R.string.send_report_error), true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	/**
	 * Retries at the current offset. A failed scroll request has already advanced offset, so the
	 * page that failed is the one asked for again.
	 */
	@OnClick(R.id.btnRetryLoadmore)
	void onRetryLoad() {
		ReportDetailActivity.this.loadTickets();
	}
	/**
	 * The refresh spinner, the progress bar and the loading flag are reset before the code is
	 * checked, so any reply lets the next page be requested. A 200 with no rows appends nothing.
	 */
	private void handleTicketsResponse(Object data) {
		swipe_refresh_list.setRefreshing(false);
		loading = false;
		mProgressBar.setVisibility(View.GONE);
		TicketsResponse ticketsResponse = TicketsResponse.get(data);
		switch (ticketsResponse.getReturnCode()) {
			case 200: {
				List<ReportDetailItem> items = ticketsResponse.getTicket();
				if (items != null && !items.isEmpty()) {
					// Rows are appended after the existing ones, so after a refresh clears the
					// adapter, the page at offset 0 refills it.
					ticketAdapter.addAll(items);
					ticketAdapter.notifyDataSetChanged();
				}
				break;
			}
			// 405 means the server found no tickets for this page, so only a toast is shown and
			// the list keeps its rows.
			case 405: {
				DialogUtils.showToast(this, getString(R.string.no_result_found), false);
				break;
			}
			default: {
				DialogUtils.showToast(ReportDetailActivity.this, getString(R.string.error_connection), false);
				break;
			}
		}
	}
	/**
	 * Shows the progress bar and hides the no-result/retry view, then builds the request from the
	 * intent extras and the stored user and fleet ids. The offset and pageSize fields choose the
	 * page. The reply comes back through onSocketResponse under "listTicketsReport".
	 */
	private void loadTickets() {
		mProgressBar.setVisibility(View.VISIBLE);
		tvNoResultLM.setVisibility(View.GONE);
		String startDate = getIntent().getStringExtra("startDate");
		String endDate = getIntent().getStringExtra("endDate");
		String currency = getIntent().getStringExtra("currency");
		int type = getIntent().getIntExtra("type", 0);

		HashMap<String, String> map = AppSettings.getInstance(this).getUserIdAndFleetId();
		String userId = map.get("userId");
		String fleetId = map.get("fleetId");
		JSONObject json = ReceiptRequests.getJSONGetListReport(userId, fleetId, startDate, endDate,
				type, offset, pageSize, currency);

		callSocket(new SocketRequest(json, "listTicketsReport", ReportDetailActivity.this));
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// load the next page once the last row is visible and the current page is full
		if (ticketAdapter != null)
			if (((visibleItemCount + firstVisibleItem) == totalItemCount) && (ticketAdapter.getCount() == (offset + pageSize))) {
				if (loading == false) {
					// For example, with 20 rows from the intent, offset 0 gives 20 == 0 + 20, so
					// offset becomes 20 and the next page is requested. If that page returns 7
					// rows, the count is 27, not 40, so paging stops.
					offset += pageSize;
					loading = true;
					loadTickets();
				}
			}
		// Pull to refresh is only enabled when the first row is flush with the top, so a downward
		// drag mid-list scrolls instead of refreshing.
		if (firstVisibleItem == 0 && isListAtTop()) {
			swipe_refresh_list.setEnabled(true);
		} else {
			swipe_refresh_list.setEnabled(false);
		}
	}
	private boolean isListAtTop() {
		// A list with no child views counts as being at the top.
		if (lvReport.getChildCount() == 0)
			return true;
		return lvReport.getChildAt(0).getTop() == 0;
	}
}
