/*
 * Fills a read-only screen from the Receipt passed as a serializable extra. Fare, tip, tax and
 * total are formatted with the receipt's own currency, and a missing pickup or destination shows
 * as empty text. It sends no requests and ignores socket replies.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import unnamed.Address;
import unnamed.AppState;
import unnamed.CurrencyUtils;
import unnamed.Receipt;
import unnamed.SocketResponse;

/**
 * One receipt of the history (extra "receipt"): booking, time, route and amounts.
 */
public class ReceiptDetailActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menuReceipts);
        // Every line below reads this extra, so the starting intent must carry it.
        Receipt receipt = (Receipt) getIntent().getSerializableExtra("receipt");
        String iso = receipt.getCurrencyISO();
        setText(R.id.tvDetailBookId, receipt.getBookId());
        setText(R.id.tvDetailTime, receipt.getTime());
        setText(R.id.tvDetailPickup, address(receipt.getPickup()));
        setText(R.id.tvDetailDestination, address(receipt.getDestination()));
        setText(R.id.tvDetailFare, CurrencyUtils.roundNumber(iso, receipt.getFare()));
        setText(R.id.tvDetailTip, CurrencyUtils.roundNumber(iso, receipt.getTip()));
        setText(R.id.tvDetailTax, CurrencyUtils.roundNumber(iso, receipt.getTax()));
        setText(R.id.tvDetailTotal, CurrencyUtils.roundNumber(iso, receipt.getTotal()));
    }

    /**
     * An absent address shows as an empty string.
     */
    private static String address(Address address) {
        return address == null ? "" : address.getAddress();
    }

    /**
     * Each id given here must name a TextView in receipt_detail_activity, as the cast requires.
     */
    private void setText(int id, String text) {
        ((TextView) findById(id)).setText(text);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_detail_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
