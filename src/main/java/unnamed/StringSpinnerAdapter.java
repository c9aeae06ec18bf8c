/*
 * Spinner adapter for a fixed string array, shown in the closed view and in the drop-down with the
 * same caller-given layout, which must contain a TextView with id spinnerTextCab. Both methods
 * read text straight from the array kept at construction rather than through getItem. Each caches
 * the TextView in a holder kept as the row's tag.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

public class StringSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private Activity activity;
    private String[] items;
    private int layoutResId;

    public StringSpinnerAdapter(Activity activity, int textViewResourceId, String[] objects) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        // Text is read from this array by position, so every position must be below its length.
        items = objects;
        layoutResId = textViewResourceId;
    }

    public class StringViewHolder {
        TextView textView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        StringViewHolder holder;
        if (convertView == null) {
            holder = new StringViewHolder();
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            holder.textView = convertView.findViewById(R.id.spinnerTextCab);
            convertView.setTag(holder);
        } else {
            holder = (StringViewHolder) convertView.getTag();
        }
        // A position past the array's end throws ArrayIndexOutOfBoundsException.
        String text = items[position];
        holder.textView.setText(text);
        return convertView;
    }

    /**
     * Same binding as the drop-down, so the selected string shows in the same layout.
     */
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        StringViewHolder holder;
        if (convertView == null) {
            holder = new StringViewHolder();
            convertView = activity.getLayoutInflater().inflate(layoutResId, parent, false);
            holder.textView = convertView.findViewById(R.id.spinnerTextCab);
            convertView.setTag(holder);
        } else {
            holder = (StringViewHolder) convertView.getTag();
        }
        String text = items[position];
        holder.textView.setText(text);
        return convertView;
    }
}
