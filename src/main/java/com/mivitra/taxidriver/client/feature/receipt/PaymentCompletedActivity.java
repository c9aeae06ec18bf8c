/*
 * Shows the paid total of a finished booking and lets the driver open SignatureActivity for that
 * same booking or close the screen. Both values come from the starting intent, and socket replies
 * are ignored.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.SocketResponse;

/**
 * The screen after a receipt is paid: the total, the passenger's signature and back to the main
 * screen.
 */
public class PaymentCompletedActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is read once, and the click listener below reuses it. It is null when the intent
        // has no "bookID" extra.
        String bookId = getIntent().getStringExtra("bookID");
        ((TextView) findById(R.id.tvPaymentTotal)).setText(getIntent().getStringExtra("total"));
        findById(R.id.btnSignature).setOnClickListener(view -> {
            Intent intent = new Intent(this, SignatureActivity.class);
            intent.putExtra("bookID", bookId);
            startActivity(intent);
        });
        // Done only closes this screen. PendingReceiptFragment deletes the booking before it opens
        // this one.
        findById(R.id.btnDone).setOnClickListener(view -> finish());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_completed_activity;
    }

    /**
     * This screen sends no requests, so every reply is dropped.
     */
    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
