package com.mivitra.taxidriver.client.feature.about;

import android.os.Bundle;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * Terms of use, or the privacy policy when opened with "type" 1 (the sign-in screen's two links).
 */
public class TermOfUseActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, and any value other than 1 shows the terms of use.
        boolean privacy = getIntent().getIntExtra("type", 0) == 1;
        setTitle(privacy ? R.string.privacy_policy : R.string.term_of_use);
        // Both title and text are resource ids fixed at build time; nothing is loaded from the
        // server.
        TextView tvContent = findById(R.id.tvContent);
        tvContent.setText(privacy ? R.string.privacy_policy_text : R.string.term_of_use_text);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.term_of_use_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
