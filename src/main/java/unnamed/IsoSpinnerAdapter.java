/*
 * Spinner adapter that shows only each CurrencyItem's ISO text, in the closed view and in the
 * drop-down alike. Both methods inflate the layout given to the constructor, which must contain a
 * TextView with id spinnerTextCab, and cache that view in a holder kept as the row's tag.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

public class IsoSpinnerAdapter extends ArrayAdapter<CurrencyItem> implements SpinnerAdapter {
    private Activity activity;
    private int layoutResId;

    public IsoSpinnerAdapter(Activity activity, int textViewResourceId) {
        // The layout id also goes to ArrayAdapter, but both overrides inflate it themselves; the
        // list starts empty until items are added.
        super(activity, textViewResourceId);
        this.activity = activity;
        layoutResId = textViewResourceId;
    }

    public class IsoViewHolder {
        TextView textView;

    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        IsoViewHolder holder;
        if (convertView == null) {
            holder = new IsoViewHolder();
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            holder.textView = convertView.findViewById(R.id.spinnerTextCab);
            convertView.setTag(holder);
        } else {
            holder = (IsoViewHolder) convertView.getTag();
        }
        // getItem is not null-checked here, so every position must hold an item.
        String iso = getItem(position).getIso();
        holder.textView.setText(iso);
        return convertView;
    }

    /**
     * Mirrors getDropDownView, so the selected entry also reads as its ISO code.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        IsoViewHolder holder;
        if (convertView == null) {
            holder = new IsoViewHolder();
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            holder.textView = convertView.findViewById(R.id.spinnerTextCab);
            convertView.setTag(holder);
        } else {
            holder = (IsoViewHolder) convertView.getTag();
        }
        String iso = getItem(position).getIso();
        holder.textView.setText(iso);
        return convertView;
    }
}
