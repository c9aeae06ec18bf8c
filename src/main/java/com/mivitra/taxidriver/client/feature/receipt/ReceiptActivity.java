/*
 * Hosts the receipt screen. It gives its layout id to the AppState base, puts a new
 * ReceiptFragment into R.id.receipt_frame on first creation and sets the title. Socket events
 * reaching onSocketResponse are ignored.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

public class ReceiptActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ReceiptFragment restored after recreation keeps its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.receipt_frame, new ReceiptFragment())
                    .commit();
        }
        setTitle(R.string.menuReceipts);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse socketResponse) {

    }
}
