/*
 * An ArrayAdapter that shows each service's name and fee, formatted by CurrencyUtils with the set
 * currency code. Rows are inflated once and reused through a holder stored in the view's tag. A
 * subclass may pass its own layout.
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
 * Shows a booking's additional services, each with its fee in the booking's currency. Starts
 * empty; the pickup and drop-off screens add the active services.
 */
public class AddlServicesAdapter extends ArrayAdapter<AddlService> {

    private final int layoutResId;
    /**
     * Null until setCurrencyISO is called; it is passed as given to roundNumber for every fee.
     */
    private String currencyISO;

    public AddlServicesAdapter(Context context) {
        this(context, R.layout.item_addl_services);
    }

    /**
     * The layout must hold R.id.addl_name and R.id.addl_fee.
     */
    AddlServicesAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
        this.layoutResId = layoutResId;
    }

    public void setCurrencyISO(String currencyISO) {
        this.currencyISO = currencyISO;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        AddlServiceViewHolder holder;
        // A new row is inflated only when there is none to recycle. Its two text views are looked
        // up once and kept in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            holder = new AddlServiceViewHolder();
            holder.name = convertView.findViewById(R.id.addl_name);
            holder.fee = convertView.findViewById(R.id.addl_fee);
            convertView.setTag(holder);
        } else {
            // A recycled row must have been made by this method, because the tag is cast to the
            // holder.
            holder = (AddlServiceViewHolder) convertView.getTag();
        }
        AddlService service = getItem(position);
        // A null item leaves the recycled row showing whatever it held before.
        if (service != null) {
            holder.name.setText(service.getName());
            holder.fee.setText(CurrencyUtils.roundNumber(currencyISO, service.getFee()));
        }
        return convertView;
    }

    static class AddlServiceViewHolder {
        TextView name, fee;
    }
}
