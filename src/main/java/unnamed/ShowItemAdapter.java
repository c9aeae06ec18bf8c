/*
 * Lists ShowItem entries by show name in a caller-given layout that must contain a TextView with
 * id spinnerTextCab. The view found there is cached in a holder kept as the row's tag, and only
 * getView is overridden.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

public class ShowItemAdapter extends ArrayAdapter<ShowItem> {

    class ShowItemViewHolder {
        TextView textView;
    }

    private int layoutResId;
    private final Context context;

    public ShowItemAdapter(@NonNull Context context, int resource, List<ShowItem> list) {
        // The resource also goes to ArrayAdapter, but getView inflates it itself and sets the text
        // by id.
        super(context, resource, list);
        this.context = context;
        layoutResId = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ShowItemViewHolder holder;
        if (convertView == null) {
            holder = new ShowItemViewHolder();
            // Inflating from the stored context works with any Context, with no cast to Activity.
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder.textView = convertView.findViewById(R.id.spinnerTextCab);
            convertView.setTag(holder);
        } else {
            holder = (ShowItemViewHolder) convertView.getTag();
        }
        ShowItem item = getItem(position);
        assert item != null;
        holder.textView.setText(item.getShowName());
        return convertView;
    }
}
