/*
 * Builds a vertical list of two text rows in code. A tap on a row calls the matching Listener
 * method, but only if a listener has been set. The No show row is always added, but it is dimmed
 * and disabled when the constructor's flag is false.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

/**
 * The pickup screen's drop-down menu: No show, enabled only when the booking allows it, and
 * Cancel.
 */
public class QuickActionView extends LinearLayout {

    public interface Listener {
        void onNoShow();

        void onCancel();
    }

    private Listener listener;

    public QuickActionView(Context context, boolean noShowEnabled) {
        super(context);
        setOrientation(VERTICAL);
        TextView noShow = addItem(R.string.noshow);
        noShow.setEnabled(noShowEnabled);
        // A disabled view receives no clicks, so onNoShow cannot fire; the alpha of 0.4 makes that
        // state visible.
        noShow.setAlpha(noShowEnabled ? 1f : 0.4f);
        noShow.setOnClickListener(v -> {
            if (listener != null) listener.onNoShow();
        });
        addItem(R.string.cancel).setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
    }

    private TextView addItem(int text) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 12 dp converted to pixels, for example 36 px at density 3. The left and right sides get
        // twice that, 72 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        item.setPadding(padding * 2, padding, padding * 2, padding);
        addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        return item;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
