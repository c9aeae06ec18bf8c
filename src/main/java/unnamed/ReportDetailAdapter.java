/*
 * Renders one report row per ReportDetailItem, formatting each amount with the item's currency ISO
 * and hiding amounts that are switched off. A row is inflated once, and its 23 value views and 12
 * label rows are cached in a holder set as the view's tag; recycled rows reuse that holder. Which
 * optional amounts show comes from three places: app settings for transaction fee and driver
 * deduction, the item itself for tech fee, and the shared ReportModel for all the others.
 * setReportModel therefore has to run before the list is first drawn, and the context must be an
 * Activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

public class ReportDetailAdapter extends ArrayAdapter<ReportDetailItem> {

    /**
     * Each optional amount pairs a value view with a row view, and both are hidden together when
     * that amount is off.
     */
    public class ReportDetailViewHolder {
        TextView date, bookId, fare, promoAmount,
                transactionFee, tollFee, driveDeduction,
                total, tip, rushHour, partnerCommission,
                addlFees, airportSurcharge,
                meetDriverFee, heavyTraffic,
                paidBy, otherFee, techFee, tax, subTotal,
                netEarning, ridePayment, grossEarning;
        View techFeeRow, airportRow, taxRow,
                heavyTrafficRow, otherFeeRow, rushHourRow,
                meetDriverRow, tipRow, transactionFeeRow,
                tollFeeRow, driveDeductionRow, addlFeesRow;
    }

    /**
     * Must be called before the first getView, which reads reportModel for nine of its toggles
     * without a null check.
     */
    public void setReportModel(ReportModel model) {
        this.reportModel = model;
    }

    private Context context;
    private ReportModel reportModel;

    /**
     * The list is handed to ArrayAdapter, which serves getItem and getCount from it; resource 0 is
     * passed because getView inflates item_report_detail itself.
     */
    public ReportDetailAdapter(Context context, List<ReportDetailItem> list) {
        super(context, 0, list);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ReportDetailViewHolder holder;
        if (convertView == null) {
            // The cast throws ClassCastException if the adapter was built with a context that is
            // not an Activity, such as the application context.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_report_detail, parent, false);
            holder = new ReportDetailViewHolder();
            // Initial report items
            holder.date = convertView.findViewById(R.id.tvItemDate);
            // Each lookup runs once per inflated row; an id absent from item_report_detail leaves
            // its field null, which then fails later at setText or setVisibility.
            holder.bookId = convertView.findViewById(R.id.tvItemNoReceipt);
            holder.fare = convertView.findViewById(R.id.tvItemFare);
            holder.promoAmount = convertView.findViewById(R.id.tvItemPromo);
            holder.partnerCommission = convertView.findViewById(R.id.tvItemBFee);
            holder.total = convertView.findViewById(R.id.tvItemTotal);
            // Second group -> Optional amount description columns
            holder.heavyTraffic = convertView.findViewById(R.id.tvItemTraffic);
            holder.rushHour = convertView.findViewById(R.id.tvItemRush);
            holder.tip = convertView.findViewById(R.id.tvItemTip);
            holder.airportSurcharge = convertView.findViewById(R.id.tvItemSur);
            // Tax & Fee report items
            holder.paidBy = convertView.findViewById(R.id.tvItemPaidby);
            holder.otherFee = convertView.findViewById(R.id.tvItemOtherFees);
            holder.techFee = convertView.findViewById(R.id.tvItemTechFee);
            holder.tax = convertView.findViewById(R.id.tvItemTax);
            holder.subTotal = convertView.findViewById(R.id.tvItemSubtotal);
            // Driver earning report items
            holder.meetDriverFee = convertView.findViewById(R.id.tvItemMeetDriver);
            holder.netEarning = convertView.findViewById(R.id.tvItemNetEarning);
            holder.ridePayment = convertView.findViewById(R.id.tvItemRidePay);
            holder.grossEarning = convertView.findViewById(R.id.tvItemGrossEarning);
            // Optional driver earning report items
            holder.transactionFee = convertView.findViewById(R.id.tvItemTransactionFee);
            holder.tollFee = convertView.findViewById(R.id.tvItemTollFee);
            holder.driveDeduction = convertView.findViewById(R.id.tvItemDeduction);
            holder.addlFees = convertView.findViewById(R.id.tvItemAddlFees);
            // Report item section title rows
            holder.techFeeRow = convertView.findViewById(R.id.vTF);
            holder.airportRow = convertView.findViewById(R.id.vSur);
            holder.taxRow = convertView.findViewById(R.id.vTa);
            holder.heavyTrafficRow = convertView.findViewById(R.id.vHv);
            holder.otherFeeRow = convertView.findViewById(R.id.vOt);
            holder.rushHourRow = convertView.findViewById(R.id.vRh);
            holder.meetDriverRow = convertView.findViewById(R.id.vMeet);
            holder.tipRow = convertView.findViewById(R.id.vTip);
            holder.transactionFeeRow = convertView.findViewById(R.id.vItemTSF);
            holder.tollFeeRow = convertView.findViewById(R.id.vTollF);
            holder.driveDeductionRow = convertView.findViewById(R.id.vItemDeduc);
            holder.addlFeesRow = convertView.findViewById(R.id.vAddl);
            // Set the holder
            convertView.setTag(holder);
        } else {
            holder = (ReportDetailViewHolder) convertView.getTag();
        }
        ReportDetailItem item = getItem(position);
        // With assertions disabled, as they are by default on Android, a null item fails at the
        // first getter below instead.
        assert item != null;
        // All amounts are read once here as doubles; each is later turned into text by
        // CurrencyUtils.roundNumberNoISO with the item's ISO.
        double tip = item.getTip();
        double fare = item.getFare();
        double fee = item.getPartnerCommission();
        double rushHour = item.getRushHour();
        double heavyTraffic = item.getHeavyTraffic();
        double promoAmount = item.getPromoAmount();
        double airportSur = item.getAirportSurcharge();

        double total = item.getTotal();
        double meetDriverFee = item.getMeetDriverFee();
        double netEarning = item.getNetEarning();
        double ridePay = item.getRidePayment();
        double grossEarning = item.getGrossEarning();

        // Optional items
        double transactionFee = item.getTransactionFee();
        double tollFee = item.getTollFee();
        double driveDeduction = item.getDriveDeduction();
        double addFees = item.getServiceFee();
        // ISO
        String iso = item.getCurrencyISO();

        // Initial report. Show all values.
        String dateTxt = DateFormatUtils.formatDateReport(item.getCompletedTime(), this.context);
        // The date comes from the item's completed time, formatted for reports with this adapter's
        // context.
        holder.date.setText(dateTxt);
        holder.bookId.setText(item.getBookId());
        holder.fare.setText(CurrencyUtils.roundNumberNoISO(iso, fare));
        holder.partnerCommission.setText(CurrencyUtils.roundNumberNoISO(iso, fee));
        holder.promoAmount.setText(CurrencyUtils.roundNumberNoISO(iso, promoAmount));
        // Fare, commission, promo and total are always shown; no toggle below touches them.
        holder.total.setText(CurrencyUtils.roundNumberNoISO(iso, total));
        // Second. Optional items.
        holder.heavyTraffic.setText(CurrencyUtils.roundNumberNoISO(iso, heavyTraffic));
        holder.rushHour.setText(CurrencyUtils.roundNumberNoISO(iso, rushHour));
        holder.airportSurcharge.setText(CurrencyUtils.roundNumberNoISO(iso, airportSur));
        // Fee report. Show all values.
        holder.paidBy.setText(getPaidByStringRes(item.getPaidBy()));
        // Other fee and tax are likewise written here and, when their toggle is on, written once
        // more below with the same value.
        holder.otherFee.setText(CurrencyUtils.roundNumberNoISO(iso, item.getOtherFee()));
        holder.meetDriverFee.setText(CurrencyUtils.roundNumberNoISO(iso, meetDriverFee));
        // Net earning, ride payment, gross earning, subtotal and paid-by have no toggle below, so
        // they show on every row.
        holder.netEarning.setText(CurrencyUtils.roundNumberNoISO(iso, netEarning));
        holder.ridePayment.setText(CurrencyUtils.roundNumberNoISO(iso, ridePay));
        holder.grossEarning.setText(CurrencyUtils.roundNumberNoISO(iso, grossEarning));
        holder.tax.setText(CurrencyUtils.roundNumberNoISO(iso, item.getTax()));
        holder.subTotal.setText(CurrencyUtils.roundNumberNoISO(iso, item.getSubTotal()));

        // Settings are looked up for every bound row, and their two toggles apply to all rows
        // alike.
        AppSettings settings = AppSettings.getInstance(this.context);

        // Driver earning optional items. Show / hide optional items.
        if (settings.isShowTransactionFee()) {
            // Transaction fee text is written only in this branch; the same holds for deduction,
            // tech fee, tip, toll fee and additional fees.
            holder.transactionFee.setText(CurrencyUtils.roundNumberNoISO(iso, transactionFee));
        } else {
            // GONE, unlike INVISIBLE, also frees the space, so the row collapses around the
            // remaining fields.
            holder.transactionFeeRow.setVisibility(View.GONE);
            holder.transactionFee.setVisibility(View.GONE);
        }

        // Driver deduction follows the app setting the same way transaction fee does.
        if (settings.isShowDriverDeduc()) {
            holder.driveDeduction.setText(CurrencyUtils.roundNumberNoISO(iso, driveDeduction));
        } else {
            holder.driveDeductionRow.setVisibility(View.GONE);
            holder.driveDeduction.setVisibility(View.GONE);
        }

        // Tech fee
        if (item.isTechFeeActive()) {
            // Shown again here, since a recycled row may come from an item without one.
            holder.techFeeRow.setVisibility(View.VISIBLE);
            holder.techFee.setVisibility(View.VISIBLE);
            // Tech fee is the only optional amount switched per item rather than by the settings
            // or the shared model.
            holder.techFee.setText(CurrencyUtils.roundNumberNoISO(iso, item.getTechFee()));
        } else {
            holder.techFeeRow.setVisibility(View.GONE);
            holder.techFee.setVisibility(View.GONE);
        }

        // Airport sur
        if (reportModel.isAirportActive()) {
            // From here on every toggle comes from reportModel, so all rows of one report show or
            // hide the same fields.
            holder.airportSurcharge.setText(CurrencyUtils.roundNumberNoISO(iso, airportSur));
        } else {
            holder.airportRow.setVisibility(View.GONE);
            holder.airportSurcharge.setVisibility(View.GONE);
        }

        // Tax
        if (reportModel.isTaxActive()) {
            holder.tax.setText(CurrencyUtils.roundNumberNoISO(iso, item.getTax()));
        } else {
            holder.taxRow.setVisibility(View.GONE);
            holder.tax.setVisibility(View.GONE);
        }

        // Heavy traffic
        if (reportModel.isHeavyTrafficActive()) {
            holder.heavyTraffic.setText(CurrencyUtils.roundNumberNoISO(iso, heavyTraffic));
        } else {
            holder.heavyTrafficRow.setVisibility(View.GONE);
            holder.heavyTraffic.setVisibility(View.GONE);
        }

        // Otherfee
        if (reportModel.isOtherFeeActive()) {
            holder.otherFee.setText(CurrencyUtils.roundNumberNoISO(iso, item.getOtherFee()));
        } else {
            holder.otherFeeRow.setVisibility(View.GONE);
            holder.otherFee.setVisibility(View.GONE);
        }

        // Rush hour
        if (reportModel.isRushHourActive()) {
            holder.rushHour.setText(CurrencyUtils.roundNumberNoISO(iso, rushHour));
        } else {
            holder.rushHourRow.setVisibility(View.GONE);
            holder.rushHour.setVisibility(View.GONE);
        }

        // Meet driver
        if (reportModel.isMeetDriverActive()) {
            holder.meetDriverFee.setText(CurrencyUtils.roundNumberNoISO(iso, meetDriverFee));
        } else {
            holder.meetDriverRow.setVisibility(View.GONE);
            holder.meetDriverFee.setVisibility(View.GONE);
        }

        // Tip
        if (reportModel.isTipActive()) {
            holder.tip.setText(CurrencyUtils.roundNumberNoISO(iso, tip));
        } else {
            holder.tipRow.setVisibility(View.GONE);
            holder.tip.setVisibility(View.GONE);
        }

        // Toll fee
        if (reportModel.isTollFeeActive()) {
            holder.tollFee.setText(CurrencyUtils.roundNumberNoISO(iso, tollFee));
        } else {
            holder.tollFeeRow.setVisibility(View.GONE);
            holder.tollFee.setVisibility(View.GONE);
        }

        // Additional fees
        if (reportModel.isServiceActive()) {
            // The additional fees entry shows the item's service fee amount, gated by the model's
            // service toggle.
            holder.addlFees.setText(CurrencyUtils.roundNumberNoISO(iso, addFees));
        } else {
            holder.addlFeesRow.setVisibility(View.GONE);
            holder.addlFees.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Maps a raw payment or cancellation label to a string resource id. Labels not listed,
     * including other spellings or letter case, fall to the default complete text. A null label
     * throws NullPointerException, as any switch on a String does.
     */
    private int getPaidByStringRes(String paidBy) {
        switch (paidBy) {
            // Placing default first does not change matching: it is taken only when no case equals
            // the label.
            default:
                return R.string.complete;
            case "Cash":
                return R.string.text_cash;
            case "Credit":
                return R.string.personal_card;
            // Grouped labels fall through to one shared resource, so both card labels here give
            // mDispatcher_card.
            case "mDispatcher card":
            case "Partner card":
                return R.string.mDispatcher_card;
            case "No show":
                return R.string.noshow;
            case "Canceled by passenger":
                return R.string.canceled_by_passenger;
            case "Canceled by driver":
                return R.string.canceled_by_driver;
            case "Canceled by dispatch":
                return R.string.cancel_by_dispatch;
            case "Incident":
                return R.string.incident;
            case "Canceled by CC":
                return R.string.canceled_by_cc;
            case "Canceled by partner":
                return R.string.canceled_by_partner;
            // These three labels all share the fleet card text.
            case "Fleet card":
            case "External card":
            case "B2BTerminal":
                return R.string.fleet_card;
            case "Canceled by mDispatcher":
                return R.string.cancel_by_mdispatch;
            case "Direct invoicing":
                return R.string.direct_billing;
            case "Corporate card":
                return R.string.corporate_card;
            case "Canceled by Corporate Admin":
                return R.string.corp_cancel;
            // Plain prepaid and corporate prepaid are shown with the same corporate prepaid text.
            case "Prepaid":
            case "Corporate prepaid":
                return R.string.corporate_prepaid;
            case "QR Code":
                return R.string.qr_code;
            case "Canceled by Web Booking":
                return R.string.cancelled_by_wb;
            case "Apple pay":
                return R.string.pay_with_apple_pay;
        }
    }
}
