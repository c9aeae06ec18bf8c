/*
 * Lets the user pick a payment-type filter and a start and end date-time, asks the server over a
 * socket for the matching ticket report, and opens ReportDetailActivity with the result. The two
 * date text views hold the range as "yyyy/MM/dd HH:mm" text, which setPresetDate and the picker
 * dialog write. onViewClick reads that text, converts it and stores it in startDate and endDate
 * before sending the request. showTicketReport reuses those fields when the reply arrives, so they
 * must be set before the request goes out.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.DateFormatUtils;
import unnamed.DialogUtils;
import unnamed.ReceiptRequests;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.StringSpinnerAdapter;

public class ReportActivity extends AppState {
	@BindView(R.id.spnPaymentType)
	Spinner spnPaymentType;
	@BindView(R.id.tvStartDate)
	TextView tvStartDate;
	@BindView(R.id.tvEndDate)
	TextView tvEndDate;

	@Override
	protected int getLayoutId() {
		return R.layout.report_activity;
	}

	/**
	 * Copies of the range in the request format, set by onViewClick and passed on to the detail
	 * screen by showTicketReport; both are null until the first request.
	 */
	String startDate;
	String endDate;
	/**
	 * Read from the launching Intent's "currency" extra, so it is null if the extra is absent;
	 * sent with each request and forwarded to the detail screen.
	 */
	private String currency;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: the selected position, not the label, is sent as the payment type and
		// passed to the detail screen, so inserting or reordering entries changes what is
		// requested.
		final String[] arrPayment = { getString(R.string.all),
				getString(R.string.personal_card),
				getString(R.string.text_cash2),
				getString(R.string.canceled),
				getString(R.string.noshow),
				getString(R.string.incident),
				getString(R.string.fleet_card),
				getString(R.string.mDispatcher_card),
				getString(R.string.corporate_card),
				getString(R.string.direct_billing),
				getString(R.string.corporate_prepaid),
				getString(R.string.qr_payment),
				getString(R.string.apple_pay) };
		ArrayAdapter<String> adapterPayment = new StringSpinnerAdapter(this,
				R.layout.item_spinner_cab, arrPayment);
		adapterPayment.setDropDownViewResource(R.layout.item_spinner_cab);
		spnPaymentType.getLayoutParams();
		spnPaymentType.setAdapter(adapterPayment);
		adapterPayment.notifyDataSetChanged();
		setPresetDate(0);
		currency = getIntent().getStringExtra("currency");
	}

	/**
	 * Writes the current local date into the date views. Type 0 sets start to 00:00 and end to
	 * 23:59 of today, type 1 sets only start to the current hour and minute, and type 2 does the
	 * same for end only; any other value changes nothing.
	 */
	private void setPresetDate(int type){
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, so one is added to get the printed month.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Zero padding keeps the text fixed-width: month 3 becomes "03" and minute 7 becomes "07".
		String hourString = (hour < 10)? "0" + hour: String.valueOf(hour);
		String minString  = (minute < 10)? "0" + minute: String.valueOf(minute);
		String monthString = (month < 10)? "0" + month: String.valueOf(month);
		String dayString = (day < 10)? "0" + day: String.valueOf(day);
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		if (type == 0) {
			String dateStart = year + "/" + monthString + "/" + dayString + " " + "00:00";
			String dateEnd = year + "/" + monthString + "/" + dayString + " " + "23:59";
			try {
				// The parse-then-format round trip keeps the text in the pattern that showCalendar
				// parses back; a ParseException is only logged and leaves the views unchanged.
				Date dateDstart = dateformat.parse(dateStart);
				Date dateDend = dateformat.parse(dateEnd);
				setStartDate(dateformat.format(dateDstart));
				setEndDate(dateformat.format(dateDend));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else if (type == 1){
			String dateStart = year + "/" + monthString + "/" + dayString + " "+ hourString + ":" + minString;
			try {

				setStartDate(dateformat.format(dateformat.parse(dateStart)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else if (type == 2){
			String dateEnd = year + "/" + monthString + "/" + dayString + " "+ hourString + ":" + minString;
			try {
				setEndDate(dateformat.format(dateformat.parse(dateEnd)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Opens a date and time picker for the start field when isStart is true, otherwise for the end
	 * field. The pickers start at the time already shown in that field, or at the current time if
	 * its text cannot be parsed. Each of the three buttons makes both date fields clickable again,
	 * undoing the lock set by the click handlers.
	 */
	public void showCalendar(boolean isStart) {
		AlertDialog.Builder builder = DialogUtils.getBuilder(this);

		View customView = getLayoutInflater().inflate(R.layout.dialog_date_picker, null, false);
		builder.setView(customView);

		final DatePicker datePicker = customView.findViewById(R.id.dialog_datepicker);
		final TimePicker timePicker = customView.findViewById(R.id.dialog_timepicker);
		// The picker follows the app's 12/24-hour setting, while the stored text always uses
		// 24-hour HH.
		timePicker.setIs24HourView(AppSettings.getInstance(this).is24h());

		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// The month stays zero-based here because DatePicker.init expects 0 to 11.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		try {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
			Date date = (isStart)?
					dateformat.parse(tvStartDate.getText().toString()):
					dateformat.parse(tvEndDate.getText().toString());
			calendar.setTime(date);

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		builder.setNegativeButton(getString(R.string.cancel),
				(dialogInterface, i) -> {
					dialogInterface.dismiss();
					tvEndDate.setClickable(true);
					tvStartDate.setClickable(true);
				});

		builder.setPositiveButton(getString(R.string.set),
				(dialogInterface, i) -> onDateTimeSet(calendar, datePicker, timePicker, isStart, dialogInterface, i));

		builder.setNeutralButton(getString(R.string.now_picker),
				(dialogInterface, i) -> {
					if (isStart){
						setPresetDate(1);
					}else {
						setPresetDate(2);
					}
					dialogInterface.dismiss();
					tvEndDate.setClickable(true);
					tvStartDate.setClickable(true);
				});

		AlertDialog dialog = builder.create();
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Changing the date re-enables the Set button.
		datePicker.init(year, month, day, (view, y, m, d) -> {
			Calendar cal = Calendar.getInstance();
			cal.set(y, m, d);

			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		});

		// Touches outside cannot dismiss the dialog, so they cannot skip the buttons that restore
		// clickability.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Copies the picked date and time into the calendar from showCalendar and writes it as
	 * "yyyy/MM/dd HH:mm" into the matching field. It then closes the dialog and unlocks both
	 * fields. Seconds are not reset, but the pattern drops them.
	 */
	public final void onDateTimeSet(Calendar calendar, DatePicker datePicker, TimePicker timePicker, boolean isStart, DialogInterface dialogInterface, int i) {
		calendar.set(datePicker.getYear(),
				datePicker.getMonth(),
				datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		dateformat.setTimeZone(TimeZone.getDefault());
		if(isStart)
			setStartDate(dateformat.format(calendar.getTime()));
		else
			setEndDate(dateformat.format(calendar.getTime()));

		dialogInterface.dismiss();
		tvEndDate.setClickable(true);
		tvStartDate.setClickable(true);
	}

	/**
	 * Only updates the view text; the startDate field is filled later from this text in
	 * onViewClick.
	 */
	private void setStartDate(String startDate){
		tvStartDate.setText(startDate);
	}

	private void setEndDate(String endDate){
		tvEndDate.setText(endDate);
	}

	/**
	 * The field stays disabled until a dialog button runs, so a second tap cannot open another
	 * picker.
	 */
	@OnClick(R.id.tvStartDate)
	protected void onStartDateClick() {
		tvStartDate.setClickable(false);
		showCalendar(true);
	}

	@OnClick(R.id.tvEndDate)
	protected void onEndDateClick() {
		tvEndDate.setClickable(false);
		showCalendar(false);
	}

	/**
	 * Passes both field texts through DateFormatUtils.parseDateReport and parses the results as
	 * "yyyy-MM-dd HH:mm:ss". If a result does not match that pattern, the ParseException is only
	 * logged and no request is sent.
	 */
	@OnClick(R.id.btnViewReport)
	protected void onViewClick(){
		startDate = DateFormatUtils.parseDateReport(tvStartDate.getText().toString());
		endDate = DateFormatUtils.parseDateReport(tvEndDate.getText().toString());

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {

			Date startDt = simpleDateFormat.parse(startDate);
			Date endDt = simpleDateFormat.parse(endDate);
			// Rejects only a start later than the end, and equal times pass: start 10:00 with end
			// 10:00 sends the request, while start 10:01 with end 10:00 shows the error.
			if (!startDt.before(endDt) && !startDt.equals(endDt))
				DialogUtils.showToast(this, getString(R.string.error_choose_end_date), false);
			else {
				startDate = simpleDateFormat.format(startDt);
				endDate = simpleDateFormat.format(endDt);
				DialogUtils.showProgress(this);
				// userId and fleetId come from this map and are null if a key is missing.
				HashMap<String, String> map = AppSettings.getInstance(this).getUserIdAndFleetId();
				JSONObject object = ReceiptRequests.getJSONGetListReport(
						map.get("userId"), map.get("fleetId"),	startDate,endDate,
						spnPaymentType.getSelectedItemPosition(),0, 20,currency);
				callSocket(new SocketRequest(object, "listTicketsReport", this));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSocketResponse(String event, SocketResponse socketResponse) {
		// Unsuccessful responses only close the progress dialog.
		if(!socketResponse.isSuccess()) {
			DialogUtils.closeMessage();
			return;
		}
		// Other event names are ignored here.
		switch (event) {
			case "listTicketsReport":
				showTicketReport(socketResponse.getModel());
				break;
		}
	}

	/**
	 * A missing returnCode counts as 500 and falls to the generic connection error. Code 200 with
	 * at least one entry in response.ticket opens the detail screen, while 200 with an empty list
	 * and 405 both show the no-result toast. A malformed JSON reply is only logged.
	 */
	private void showTicketReport(Object model) {
		try {
			DialogUtils.closeMessage();
			JSONObject jsonObject = new JSONObject(model.toString());
			String returnCode = (jsonObject.has("returnCode"))? jsonObject.getString("returnCode"): "500";
			int retCode = Integer.parseInt(returnCode);
			switch (retCode){
				case 200:
					JSONObject report = jsonObject.getJSONObject("response");
					JSONArray tickets = report.getJSONArray("ticket");
					if (tickets.length() != 0){
						Intent intent = new Intent(this, ReportDetailActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// The detail screen gets the whole response object, the filter position,
						// the range that was sent, the device time zone ID and the currency.
						intent.putExtra("model", jsonObject.getJSONObject("response").toString());
						intent.putExtra("type", spnPaymentType.getSelectedItemPosition());
						intent.putExtra("startDate",startDate);
						intent.putExtra("endDate",endDate);
						intent.putExtra("timezone",TimeZone.getDefault().getID());
						intent.putExtra("currency",currency);
						startActivity(intent);
					}else{
						String mess = getString(R.string.no_result_found);
						DialogUtils.showToast(this, mess, false);
					}
					break;
				case 405:
					String mess = getString(R.string.no_result_found);
					DialogUtils.showToast(this, mess, false);
					break;
				default:
					mess = getString(R.string.error_connection);
					DialogUtils.showToast(this, mess, false);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
