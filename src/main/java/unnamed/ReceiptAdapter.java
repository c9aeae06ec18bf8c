/*
 * Shows each Receipt as one list row with its booking id and its fare, formatted by
 * CurrencyUtils.roundNumber for the receipt's own currency ISO code. Rows are recycled: the first
 * inflation stores a ReceiptViewHolder in the view's tag, and later calls read it back instead of
 * searching the view tree again.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

/**
 * The receipt history: booking id and fare, in each receipt's own currency. Starts empty; pages
 * are added as they load.
 */
public class ReceiptAdapter extends ArrayAdapter<Receipt> {

    public ReceiptAdapter(Context context) {
        // Resource 0 is never used, because getView inflates item_receipt itself.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ReceiptViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_receipt, parent, false);
            holder = new ReceiptViewHolder();
            holder.bookId = convertView.findViewById(R.id.tvReceiptBookId);
            holder.fare = convertView.findViewById(R.id.tvReceiptFare);
            convertView.setTag(holder);
        } else {
            holder = (ReceiptViewHolder) convertView.getTag();
        }
        Receipt receipt = getItem(position);
        // A null item leaves a recycled row showing the texts it had before.
        if (receipt != null) {
            holder.bookId.setText(receipt.getBookId());
            holder.fare.setText(CurrencyUtils.roundNumber(receipt.getCurrencyISO(), receipt.getFare()));
        }
        return convertView;
    }

    static class ReceiptViewHolder {
        TextView bookId, fare;
    }
}
