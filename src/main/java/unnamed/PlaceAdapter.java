/*
 * Suggestions live in the ArrayAdapter's own list, which is empty at start. The adapter passes
 * resource 0 because getView inflates item_place itself instead of using a default row.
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
 * Autocomplete suggestions of the place search, one description a row. Starts empty.
 */
public class PlaceAdapter extends ArrayAdapter<PlaceItem> {

    public PlaceAdapter(Context context) {
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is, and only its text is replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_place, parent, false);
        }
        PlaceItem item = getItem(position);
        if (item != null) {
            // The row is its own text view.
            ((TextView) convertView).setText(item.description);
        }
        return convertView;
    }
}
