/*
 * Keeps one selected index, 0 at start, and draws each queue's name in a checked row whose check
 * mark follows that index; setSelectedIndex redraws the list so the mark moves.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

/**
 * Taxi-stand queues for the single-choice "join queue" dialog. The first queue starts selected,
 * as the dialog preselects it.
 */
public class QueueAdapter extends ArrayAdapter<QueueItem> {

    /**
     * Not checked against the list: -1 or an index past the end leaves every row unchecked.
     */
    private int selectedIndex;

    public QueueAdapter(Context context, List<QueueItem> queues) {
        super(context, 0, queues);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_queue, parent, false);
        }
        // The row is its own checked text view.
        CheckedTextView row = (CheckedTextView) convertView;
        QueueItem queue = getItem(position);
        if (queue != null) {
            row.setText(queue.getName());
        }
        // Set on every bind, so a recycled row never keeps the check of the row it showed before.
        row.setChecked(position == selectedIndex);
        return convertView;
    }
}
