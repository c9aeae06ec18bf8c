/*
 * Collects card details from the form or from a MagSwiperBase reader, validates them in pay, and
 * sends them merged into the JSON of the "payment" extra. swipedCard links the two routes: a swipe
 * fills the fields and keeps the encrypted data, and pay sends its trackData instead of a number
 * and CVV only while the card field still shows the swiped number. The outcome comes back two
 * ways. onSocketResponse reports only a failed call, while the charge result arrives as a
 * PaymentCompleteEvent handled by onPaymentComplete. The swiper is created on the first scan and
 * stopped in onDestroy.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.payment.CardEditText;
import com.mivitra.taxidriver.client.core.payment.CardHolderEditText;
import com.mivitra.taxidriver.client.core.payment.CvvEditText;
import com.mivitra.taxidriver.client.core.payment.MonthYearEditText;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.CardInfo;
import unnamed.CountryAdapter;
import unnamed.CountryItem;
import unnamed.CurrencyUtils;
import unnamed.DialogUtils;
import unnamed.EncryptedCardInfo;
import unnamed.MagSwiperBase;
import unnamed.PaymentCompleteEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.SwiperState;

/**
 * Card payment of a pending receipt: the card typed in or swiped on the reader, sent with the
 * receipt's amounts (extra "payment") as "complete" with payment type 2. An approved result
 * closes the screen with RESULT_OK; a declined one is shown and the card can be tried again.
 */
public class InputCCActivity extends AppState implements MagSwiperBase.CardListener {

    CardHolderEditText mHolderEt;
    CardEditText mCardEt;
    MonthYearEditText mMonthYearEt;
    CvvEditText mCvvEt;
    EditText mZipEt;
    View mContainZipCode;
    EditText mAddressEt;
    EditText mCityEt;
    EditText mStateEt;
    AutoCompleteTextView mCountrySpin;
    TextView tvStatus;
    Spinner spnCreditType;
    LinearLayout llForUnion;
    EditText edtCreditCode;

    private MagSwiperBase swiper;
    /** The last encrypted swipe: its track data pays while the masked number stays in the field. */
    private EncryptedCardInfo swipedCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CountryAdapter countries = new CountryAdapter(this);
        countries.addAll(CountryItem.getList(getResources()));
        mCountrySpin.setAdapter(countries);
        ArrayAdapter<CharSequence> creditTypes = ArrayAdapter.createFromResource(this, R.array.credit_types,
                android.R.layout.simple_spinner_item);
        creditTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCreditType.setAdapter(creditTypes);
        // The second type, UnionPay, asks for its own code.
        spnCreditType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // pay sends creditCode only while this row is visible, and null otherwise.
                llForUnion.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.input_cc_activity;
    }

    @Override
    protected void onDestroy() {
        // swiper exists only after a scan was started, because it is created lazily in
        // onScanCardClick.
        if (swiper != null) {
            swiper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_pay, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_pay) {
            pay();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void onScanCardClick() {
        // One swiper is reused for repeated scans, with this activity as its CardListener.
        if (swiper == null) {
            swiper = MagSwiperBase.create(this);
        }
        swiper.startSwipe();
    }

    @Override
    public void onSwiperState(SwiperState state) {
        // Reader callbacks may arrive off the UI thread, hence runOnUiThread. The text is the
        // swiper_states entry at the state's ordinal, so that array must follow the order of
        // SwiperState.
        runOnUiThread(() -> tvStatus.setText(getResources().getStringArray(R.array.swiper_states)[state.ordinal()]));
    }

    @Override
    public void onCardData(CardInfo info) {
        runOnUiThread(() -> {
            // A card that is not encrypted clears swipedCard, so pay then validates a typed number
            // and CVV for it.
            swipedCard = info instanceof EncryptedCardInfo ? (EncryptedCardInfo) info : null;
            mCardEt.setText(info.getCardNumber());
            if (info.getAddress() != null) {
                mHolderEt.setText((info.getAddress().getFirstName() + " " + info.getAddress().getLastName()).trim());
            }
            String expiration = info.getCardExpiration();
            if (expiration != null) {
                // The first two characters go before the slash and the rest after, for example
                // "1225" becomes "12/25". pay later reads the first two digits as the month.
                mMonthYearEt.setText(expiration.substring(0, 2) + "/" + expiration.substring(2));
            }
        });
    }

    /** Luhn check over 12 to 19 digits. */
    static boolean isValidNumber(String number) {
        // Lengths outside 12 to 19 fail before any checksum is computed.
        if (number.length() < 12 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        // Walks from the rightmost digit, doubling every second one and taking 9 off any two-digit
        // result. For "4111111111111111", the doubled 4 gives 8, the seven doubled 1s give 14 and
        // the eight plain 1s give 8, for a total of 30, which passes.
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The form is checked here and nothing is sent while a field is wrong. */
    void pay() {
        // The swipe counts only while the card field holds exactly the number the reader gave. Any
        // edit switches pay to the typed-number checks and fields.
        boolean swiped = swipedCard != null && TextUtils.equals(swipedCard.getCardNumber(), mCardEt.getText());
        String number = CurrencyUtils.getNumberOnly(mCardEt.getText());
        String expiry = CurrencyUtils.getNumberOnly(mMonthYearEt.getText());
        String cvv = CurrencyUtils.getNumberOnly(mCvvEt.getText());
        if (!swiped && !isValidNumber(number)) {
            mCardEt.setError(getString(R.string.invalid_card_number));
            return;
        }
        // Expiry must be four digits with a month from 01 to 12 in the first two, so "13/25" gives
        // "1325" and is rejected. This check applies to swiped cards as well.
        if (expiry.length() != 4 || Integer.parseInt(expiry.substring(0, 2)) < 1 || Integer.parseInt(expiry.substring(0, 2)) > 12) {
            mMonthYearEt.setError(getString(R.string.invalid_expiry));
            return;
        }
        // A swiped card needs no CVV, because its track data is sent instead.
        if (!swiped && (cvv.length() < 3 || cvv.length() > 4)) {
            mCvvEt.setError(getString(R.string.invalid_cvv));
            return;
        }
        if (TextUtils.isEmpty(mHolderEt.getText().toString().trim())) {
            mHolderEt.setError(getString(R.string.invalid_card_holder));
            return;
        }
        try {
            // The "payment" extra must be a JSON object string; a malformed one throws
            // JSONException and nothing is sent.
            JSONObject payment = new JSONObject(getIntent().getStringExtra("payment"));
            // The card fields are added to the receipt's amounts already in the extra. Putting a
            // null creditCode removes that key.
            payment.put("paymentType", 2)
                    .put("cardHolder", mHolderEt.getText().toString().trim())
                    .put("expiredDate", expiry)
                    .put("postalCode", mZipEt.getText().toString())
                    .put("address", mAddressEt.getText().toString())
                    .put("city", mCityEt.getText().toString())
                    .put("state", mStateEt.getText().toString())
                    .put("country", mCountrySpin.getText().toString())
                    .put("creditType", spnCreditType.getSelectedItemPosition())
                    .put("creditCode", llForUnion.getVisibility() == View.VISIBLE ? edtCreditCode.getText().toString() : null);
            if (swiped) {
                payment.put("trackData", swipedCard.getTrackData());
            } else {
                payment.put("creditNumber", number).put("cvv", cvv);
            }
            SocketRequest request = new SocketRequest(payment, "complete", this);
            request.setMode(15);
            // This status and the progress dialog stay until onPaymentComplete or a failed
            // onSocketResponse replaces them.
            tvStatus.setText(R.string.payment_sending);
            DialogUtils.showProgress(this);
            callSocket(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The result of the charge: completeResult while this screen is in front, or the 3-D Secure completion. */
    @Subscribe
    public void onPaymentComplete(PaymentCompleteEvent event) {
        runOnUiThread(() -> {
            DialogUtils.closeMessage();
            JSONObject result = (JSONObject) event.getObject();
            // Any returnCode other than 200, including a missing one that reads as 0, leaves the
            // screen open. It then shows the server's msg or the default declined text, so the
            // card can be tried again.
            if (result.optInt("returnCode") == 200) {
                tvStatus.setText(R.string.payment_approved);
                setResult(RESULT_OK);
                finish();
            } else {
                String message = result.optString("msg");
                tvStatus.setText(TextUtils.isEmpty(message) ? getString(R.string.payment_declined) : message);
            }
        });
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // A successful response is left alone, because the charge result arrives through
        // onPaymentComplete.
        if (!response.isSuccess()) {
            DialogUtils.closeMessage();
            tvStatus.setText(R.string.error_connection);
        }
    }
}
