/*
 * Shows only its layout; it sends no socket requests, so its socket handler is left empty.
 */
package com.mivitra.taxidriver.client.feature.credit;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * The driver's credit history.
 */
public class CreditHistoryActivity extends AppState {

    @Override
    protected int getLayoutId() {
        return R.layout.credit_history_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
