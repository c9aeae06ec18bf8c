/*
 * Provides a layout that inflates its own content and forwards clicks on the track-log button to a
 * registered TrackLogListener. setListener must be called before the button can be clicked,
 * because onTrackLogClick calls the listener without a null check.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;

public class TrackLogView extends LinearLayout {

    private TrackLogListener listener;

    public TrackLogView(Context context) {
        super(context);
        init(context);
    }

    public interface TrackLogListener {
        void onTrackLog();
    }

    public void setListener(TrackLogListener listener) {
        this.listener = listener;
    }

    private void init(Context context) {
        inflate(context, R.layout.track_log_view, this);
        // This view is both the binding target and the root searched for btnTrackLog.
        ButterKnife.bind(this, this);
    }

    @OnClick(R.id.btnTrackLog)
    void onTrackLogClick() {
        listener.onTrackLog();
    }
}
