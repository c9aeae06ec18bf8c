/*
 * Shows the closed_receipt_activity layout through AppState and ignores every socket response; it
 * holds no other logic.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * A closed receipt's screen. No screen opens it yet; the history opens ReceiptDetailActivity.
 */
public class ClosedReceiptActivity extends AppState {

    @Override
    protected int getLayoutId() {
        return R.layout.closed_receipt_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
