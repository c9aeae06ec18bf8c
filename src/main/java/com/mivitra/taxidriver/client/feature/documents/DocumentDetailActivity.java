/*
 * Shows only its layout; it makes no socket requests, so its socket handler does nothing.
 */
package com.mivitra.taxidriver.client.feature.documents;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * One of the driver's documents.
 */
public class DocumentDetailActivity extends AppState {

    @Override
    protected int getLayoutId() {
        return R.layout.document_detail_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
