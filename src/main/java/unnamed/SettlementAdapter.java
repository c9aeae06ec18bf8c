/*
 * Shows one row per SettlementItem: the settled date, the from and to dates on two lines, and the
 * paid amount formatted with a currency code shared by all rows. Rows are inflated once, and their
 * three text views are cached in a holder kept as the view's tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

public class SettlementAdapter extends ArrayAdapter<SettlementItem> {

    private Context context;
    private String currencyCode;

    public SettlementAdapter(Context context, List<SettlementItem> list, String curr) {
        super(context, 0, list);
        this.context = context;
        currencyCode = curr;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        String dateStr;
        String range;
        SettlementViewHolder holder = null;
        if (convertView == null) {
            // The context must be an Activity, or this cast throws.
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_settlement, parent, false);
            holder = new SettlementViewHolder();
            holder.dateView = convertView.findViewById(R.id.tvSettleDate);
            holder.rangeView = convertView.findViewById(R.id.tvDateRange);
            holder.amountView = convertView.findViewById(R.id.tvTotalSettleAmount);
            convertView.setTag(holder);
        } else {
            holder = (SettlementViewHolder) convertView.getTag();
        }
        SettlementItem item = getItem(position);
        // A null item leaves a recycled row showing the previous settlement.
        if (item != null) {
            // TextUtils.isEmpty is true for null as well, so missing dates become "" and never
            // reach the formatter.
            dateStr = !TextUtils.isEmpty(item.getSettledDate()) ? DateFormatUtils.formatDateSettlement(item.getSettledDate(), context) : "";
            range = !TextUtils.isEmpty(item.getRangeFrom()) ? DateFormatUtils.formatDateSettlement(item.getRangeFrom(), context) : "";
            // The newline is always added, so with only a from date the range reads that date
            // followed by an empty second line.
            range += "\n";
            range += !TextUtils.isEmpty(item.getRangeTo()) ? DateFormatUtils.formatDateSettlement(item.getRangeTo(), context) : "";

            double amount = item.getPaidAmount();
            holder.dateView.setText(dateStr);
            holder.rangeView.setText(range);
            // Unlike the report rows, this uses roundNumber with the code rather than the NoISO
            // variant.
            String amountStr = CurrencyUtils.roundNumber(currencyCode, amount);
            holder.amountView.setText(amountStr);
        }
        return convertView;
    }

    class SettlementViewHolder {
        TextView dateView, rangeView, amountView;
    }
}
