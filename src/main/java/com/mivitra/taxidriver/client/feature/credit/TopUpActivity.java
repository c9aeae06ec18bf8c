/*
 * Sends one "checkDriverBalance" request when created. On a successful response to that event, it
 * reads driverDeposit.valueByCurrencies from the model and writes each currency's rounded amount
 * on its own line in tvBalance. Nothing is retried, so a failed or unrelated response leaves the
 * field as the layout set it.
 */
package com.mivitra.taxidriver.client.feature.credit;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.CurrencyUtils;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * The driver's credit balance, one line a currency, as "checkDriverBalance" answers it. The main
 * screen opens it for ScreenEvent(10), the low-balance warning's "check balance".
 */
public class TopUpActivity extends AppState {

    private static final String CHECK_BALANCE = "checkDriverBalance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sent on every creation, including after a configuration change, so the balance is always
        // fetched again.
        callSocket(new SocketRequest(CHECK_BALANCE, this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.top_up_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // Responses for any other event that reach this screen are ignored.
        if (!response.isSuccess() || !CHECK_BALANCE.equals(event)) {
            return;
        }
        try {
            // The model is cast to a JSONObject. A missing driverDeposit or valueByCurrencies
            // throws JSONException, which is only logged, and tvBalance keeps its earlier text.
            JSONArray values = ((JSONObject) response.getModel()).getJSONObject("driverDeposit")
                    .getJSONArray("valueByCurrencies");
            StringBuilder balance = new StringBuilder();
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                // optString returns "" for a missing value, which is counted as 0 below.
                String amount = value.optString("value");
                // A newline goes before every entry except the first, so two currencies give
                // exactly two lines with no trailing break.
                if (balance.length() > 0) {
                    balance.append('\n');
                }
                // Example: an entry {"currencyISO":"USD","value":"12.5"} becomes
                // CurrencyUtils.roundNumber("USD", 12.5), which decides how the amount is
                // formatted.
                balance.append(CurrencyUtils.roundNumber(value.getString("currencyISO"),
                        amount.isEmpty() ? 0 : Double.parseDouble(amount)));
            }
            ((TextView) findById(R.id.tvBalance)).setText(balance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
