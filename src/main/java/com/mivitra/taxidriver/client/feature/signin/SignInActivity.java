/*
 * Signs the driver in to the stored fleet and routes the result to the next screen. onCreate reads
 * the fleet's login kind and password setting from DeviceDatabase, prefills the last login, and
 * binds one country list shared by the sign-in and forgot panels, with pickingForgot deciding
 * which panel a pick sets. onClickSend checks the input and sendRegister builds the login request;
 * each reply in onSocketResponse opens the next screen, stores credentials, asks for more input or
 * resends the login. The forgot panel uses the same login-kind switch and phone formatting but
 * sends its request over REST and returns to sign-in on success.
 */
package com.mivitra.taxidriver.client.feature.signin;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.avisbudget.driverplus.generic.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.AuthorizeResponse;
import unnamed.CountryAdapter;
import unnamed.CountryItem;
import unnamed.CurrencyUtils;
import unnamed.DeviceDatabase;
import unnamed.DialogUtils;
import unnamed.DriverApi;
import unnamed.MapApiClient;
import unnamed.ReceiptRequests;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.UserInfo;

/**
 * Sign-in for the stored fleet: phone number with its country (or user name when the fleet
 * registers drivers by name), password when the fleet asks for one, the SMS code when the server
 * asks for it, and the terms box. The login goes through QUPService (mode 4), with this screen as
 * the listener of its reply. The forgot-password panel asks the server for a reset over REST,
 * since there is no socket before login.
 */
public class SignInActivity extends AppState {

    /** Return code of a login that waits for the code the server sent by SMS. */
    private static final int SMS_CODE_SENT = 3;
    /** Return code of a driver who has to accept the agreement first. */
    private static final int AGREEMENT_NEEDED = 19;

    @BindView(R.id.tvCountryFlag)
    TextView tvCountryFlag;

    @BindView(R.id.tvCountryCode)
    TextView tvCountryCode;

    @BindView(R.id.phone)
    EditText mPhoneEdit;

    @BindView(R.id.edtVerifyCode)
    EditText mCodeVerify;

    @BindView(R.id.listCountryView)
    ListView listCountryView;

    @BindView(R.id.btn_send)
    Button btnSignIn;

    @BindView(R.id.tvCountryFlagForgot)
    TextView tvCountryFlagForgot;

    @BindView(R.id.tvCountryCodeForgot)
    TextView tvCountryCodeForgot;

    @BindView(R.id.edtPhoneForgot)
    EditText edtPhoneForgot;

    @BindView(R.id.edtPassword)
    EditText edtPassword;

    @BindView(R.id.tvForgotPass)
    TextView tvForgotPass;

    @BindView(R.id.cbTerm)
    CheckBox cbTerm;

    private View llSignIn;
    private View llForgot;
    private CountryAdapter countryAdapter;
    private CountryItem country;
    private CountryItem countryForgot;
    /** The open country list picks for the forgot-password panel rather than for sign-in. */
    private boolean pickingForgot;
    private boolean byUserName;
    private boolean passwordRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llSignIn = findById(R.id.llSignIn);
        llForgot = findById(R.id.llForgot);
        DeviceDatabase database = DeviceDatabase.getInstance(this);
        // getRegBy 1 switches the whole screen to user names: the country pickers are hidden and
        // no phone number is built.
        byUserName = database.getRegBy() == 1;
        // Either the opening intent or the stored fleet setting can require the password; return
        // code 11 also turns it on later.
        passwordRequired = getIntent().getBooleanExtra("password", false) || database.isPasswordRequire();

        countryAdapter = new CountryAdapter(this);
        List<CountryItem> countries = CountryItem.getList(getResources());
        countryAdapter.addAll(countries);
        listCountryView.setAdapter(countryAdapter);
        listCountryView.setOnItemClickListener((parent, view, position, id) -> {
            showCountry(countryAdapter.getItem(position), pickingForgot);
            listCountryView.setVisibility(View.GONE);
        });

        // The last login's phone or user name, country and password are offered again.
        String[] phoneAndCountry = database.getPhoneNumberAndCountry();
        // Falls back to the device locale's country when no login was stored or it had no country.
        String storedIso = phoneAndCountry != null && phoneAndCountry[1] != null ? phoneAndCountry[1] : Locale.getDefault().getCountry();
        // The first list entry is the default when no ISO matches; the comparison ignores case.
        CountryItem found = countries.get(0);
        for (CountryItem item : countries) {
            if (item.getIso().equalsIgnoreCase(storedIso)) {
                found = item;
            }
        }
        // Both panels start on the same country; the forgot one is reset to the sign-in country
        // each time that panel opens.
        showCountry(found, false);
        showCountry(found, true);
        // Null clears the field when nothing was stored.
        String login = byUserName ? database.getUserName() : phoneAndCountry == null ? null : phoneAndCountry[0];
        mPhoneEdit.setText(login);

        if (byUserName) {
            tvCountryFlag.setVisibility(View.GONE);
            tvCountryCode.setVisibility(View.GONE);
            tvCountryFlagForgot.setVisibility(View.GONE);
            tvCountryCodeForgot.setVisibility(View.GONE);
            mPhoneEdit.setHint(R.string.user_name);
            mPhoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            edtPhoneForgot.setHint(R.string.user_name);
            edtPhoneForgot.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        showPassword(passwordRequired);
        if (passwordRequired) {
            // The password saved at the last successful login, filled in only when one is
            // required.
            edtPassword.setText(database.getPass());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sign_in_activity;
    }

    /**
     * Keeps the chosen item in the field the login or reset phone is built from, so the flag and
     * code shown match what is sent.
     */
    private void showCountry(CountryItem item, boolean forgot) {
        if (forgot) {
            countryForgot = item;
            tvCountryFlagForgot.setText(item.getFlag());
            tvCountryCodeForgot.setText(item.getCountryCodeStr());
        } else {
            country = item;
            tvCountryFlag.setText(item.getFlag());
            tvCountryCode.setText(item.getCountryCodeStr());
        }
    }

    private void showPassword(boolean show) {
        edtPassword.setVisibility(show ? View.VISIBLE : View.GONE);
        tvForgotPass.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @OnClick({R.id.tvCountryFlag, R.id.tvCountryCode})
    void onClickCountry() {
        // The list's click listener reads this flag to decide which panel the pick goes to.
        pickingForgot = false;
        listCountryView.setVisibility(View.VISIBLE);
    }

    @OnClick({R.id.tvCountryFlagForgot, R.id.tvCountryCodeForgot})
    void onCountryCodeClickForgot() {
        pickingForgot = true;
        listCountryView.setVisibility(View.VISIBLE);
    }

    @OnEditorAction(R.id.phone)
    boolean onEditorActionPhone(int actionId) {
        // Done on the keyboard goes through the same checks as the button; returning false leaves
        // any other action to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClickSend();
            return true;
        }
        return false;
    }

    /** While the SMS code is asked for, the login is sent only with a code. */
    @OnTextChanged(R.id.edtVerifyCode)
    void onTextChangeVerifyCode(CharSequence code) {
        // While the code field is hidden, typing here leaves the button alone.
        if (mCodeVerify.getVisibility() == View.VISIBLE) {
            btnSignIn.setEnabled(code.length() > 0);
        }
    }

    @OnClick(R.id.llTOU)
    void onCheckBox() {
        // The whole row toggles the box, so a tap anywhere on it checks or clears the terms.
        cbTerm.setChecked(!cbTerm.isChecked());
    }

    @OnClick(R.id.tvTermOfUseSignup)
    void onClickTermOfUse() {
        openTerms(0);
    }

    @OnClick(R.id.tvPrivacy)
    void onClickPrivacy() {
        openTerms(1);
    }

    private void openTerms(int type) {
        Intent intent = new Intent(this, TermOfUseActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @OnClick(R.id.btn_send)
    void onClickSend() {
        String login = mPhoneEdit.getText().toString().trim();
        // Checks run in order and stop at the first failure: login, then password if required,
        // then terms; a request is sent only after all pass.
        if (TextUtils.isEmpty(login)) {
            DialogUtils.showToast(this, byUserName ? R.string.input_user_name_error : R.string.input_phone_error, false);
        } else if (passwordRequired && TextUtils.isEmpty(edtPassword.getText().toString())) {
            DialogUtils.showToast(this, R.string.input_password_error, false);
        } else if (!cbTerm.isChecked()) {
            DialogUtils.showToast(this, R.string.accept_terms_error, false);
        } else {
            hideKeyboard(mPhoneEdit);
            DialogUtils.showProgress(this);
            sendRegister();
        }
    }

    private String fullPhone(CountryItem item, String number) {
        // Everything but digits is removed first. Example: "(020) 7946" gives "0207946", the
        // leading 0 is dropped, and "207946" is appended to the country code string.
        String digits = number.replaceAll("[^0-9]", "");
        // A national number's trunk 0 is left out after the country code.
        return item.getCountryCodeStr() + (digits.startsWith("0") ? digits.substring(1) : digits);
    }

    private void sendRegister() {
        String login = mPhoneEdit.getText().toString().trim();
        UserInfo userInfo = new UserInfo();
        if (byUserName) {
            userInfo.setUserName(login);
        }
        if (passwordRequired) {
            userInfo.setPassword(edtPassword.getText().toString());
        }
        userInfo.setDeviceToken(deviceToken());
        // Written to the service's static field before every send, so it always matches the login
        // kind of the latest request.
        QUPService.ACTION_REGISTER = byUserName ? "registerUsername" : "register";
        // The phone and code are added on top of the authorise object; a JSONException skips the
        // remaining keys, and the request is still sent.
        JSONObject req = ReceiptRequests.getJSONAuthorise(userInfo, byUserName, this);
        try {
            if (!byUserName) {
                req.put("phone", fullPhone(country, login));
            }
            // The code is sent only after return code 3 has shown the field, and from then on with
            // every retry.
            if (mCodeVerify.getVisibility() == View.VISIBLE) {
                req.put("verifyCode", mCodeVerify.getText().toString().trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketRequest request = new SocketRequest(req, QUPService.ACTION_REGISTER, this);
        // Mode 4 hands the login to the service; this screen is passed as the listener and gets
        // the reply in onSocketResponse.
        request.setMode(4);
        callSocket(request);
    }

    /** The push token, empty where push messaging is not set up. */
    private String deviceToken() {
        try {
            return FirebaseInstanceId.getInstance().getToken();
        } catch (Throwable t) {
            return "";
        }
    }

    @OnClick(R.id.tvForgotPass)
    void onForgotClick() {
        // The forgot panel starts with the sign-in login and country, replacing any earlier edits
        // there.
        edtPhoneForgot.setText(mPhoneEdit.getText());
        showCountry(country, true);
        llSignIn.setVisibility(View.GONE);
        llForgot.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnSubmitForgot)
    void onSubmitForgotClick() {
        hideKeyboard(edtPhoneForgot);
    }

    @OnClick(R.id.btnSubmitForgot)
    void onResetPassword() {
        String login = edtPhoneForgot.getText().toString().trim();
        if (TextUtils.isEmpty(login)) {
            DialogUtils.showToast(this, byUserName ? R.string.input_user_name_error : R.string.input_phone_error, false);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("fleetId", DeviceDatabase.getInstance(this).getFleetId());
        // The same key switch as the login: the user name as typed, or the phone built from the
        // forgot panel's own country.
        params.put(byUserName ? "username" : "phone", byUserName ? login : fullPhone(countryForgot, login));
        DialogUtils.showProgress(this);
        // The call is added as a subscription of the screen, transformed by MapApiClient, and its
        // reply is handled on the main thread.
        addSubscription(QUpRestAdapter.createApi(this, DriverApi.class).resetPassword(params)
                .compose(MapApiClient.apply())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reply -> {
                    DialogUtils.closeMessage();
                    // Return code 1 shows the server's message or a default notice and goes back
                    // to sign-in; any other code shows the server's message as it is.
                    if (reply.getReturnCode() == 1) {
                        DialogUtils.showMessage(this, TextUtils.isEmpty(reply.getMsg())
                                ? getString(R.string.reset_password_sent) : reply.getMsg());
                        showSignIn();
                    } else {
                        DialogUtils.showMessage(this, reply.getMsg());
                    }
                }, error -> {
                    // A network or parsing error only shows a connection message and leaves the
                    // forgot panel open.
                    DialogUtils.closeMessage();
                    DialogUtils.showMessage(this, R.string.error_connection);
                }));
    }

    private void showSignIn() {
        llForgot.setVisibility(View.GONE);
        llSignIn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the country list, then the forgot panel, and
        // only then the screen.
        if (listCountryView.getVisibility() == View.VISIBLE) {
            listCountryView.setVisibility(View.GONE);
        } else if (llForgot.getVisibility() == View.VISIBLE) {
            showSignIn();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The reply to the login: an AuthorizeResponse, from "getDriverInfo" once a login is
     * complete. Its return codes are handled as the splash handles them, except that this screen
     * stays open where the driver can correct the input.
     */
    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        DialogUtils.closeMessage();
        if (!response.isSuccess()) {
            DialogUtils.showMessage(this, R.string.error_connection);
            return;
        }
        // Cast without a check: a successful reply is expected to carry an AuthorizeResponse.
        AuthorizeResponse reply = (AuthorizeResponse) response.getModel();
        switch (reply.getReturnCode()) {
            case 1:
                // Credentials are stored before leaving, both here and before the agreement
                // screen.
                storeCredentials();
                // The update screen comes first when isOlderVersion holds for the reply's current
                // revision against the fixed one and the update reminder is not marked as given;
                // otherwise a driver with no plate number picks a car before the main screen
                // opens.
                if (CurrencyUtils.isOlderVersion(reply.getCurrentRev(), "4.6.2600") && !DeviceDatabase.getInstance(this).isUpdateAppReminded()) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("from", 2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (TextUtils.isEmpty(AppSettings.getInstance(this).getPlateNumber())) {
                    openActivity(SelectCarActivity.class);
                } else {
                    openActivity(QUpMainActivity.class, new ScreenEvent(1));
                }
                finish();
                break;
            case AGREEMENT_NEEDED:
                storeCredentials();
                openActivity(AgreementActivity.class);
                finish();
                break;
            case SMS_CODE_SENT:
                // The field is cleared and the button disabled, so the next send has to wait for a
                // newly typed code.
                mCodeVerify.setText(null);
                mCodeVerify.setVisibility(View.VISIBLE);
                btnSignIn.setEnabled(false);
                mCodeVerify.requestFocus();
                DialogUtils.showMessage(this, TextUtils.isEmpty(reply.getMsg()) ? getString(R.string.verify_code_sent) : reply.getMsg());
                break;
            case 0:
                DialogUtils.showMessage(this, R.string.server_unavailable);
                break;
            case 6:
                DialogUtils.showMessage(this, R.string.server_maintenance);
                break;
            case 7:
                // Disconnects through the service with mode 7 before the update screen replaces
                // this one.
                callSocket(new SocketRequest("disconnect", 7, null));
                openActivity(UpdateActivity.class);
                finish();
                break;
            case 11:
                // Stored so that later launches also ask for the password, and shown now so the
                // driver can retry at once.
                DeviceDatabase.getInstance(this).addPasswordSetting(true);
                passwordRequired = true;
                showPassword(true);
                DialogUtils.showMessage(this, R.string.password_required);
                break;
            case 14:
                UserInfo userInfo = reply.getUserInfo();
                // The reply's dispatch and map settings are stored and the login is sent again at
                // once with the same input.
                DeviceDatabase.getInstance(this).addTestingInfo(userInfo.getDispatch(), userInfo.getMap());
                DialogUtils.showProgress(this);
                sendRegister();
                break;
            case -1:
                // Cancel leaves the input as it is; try again resends the same login.
                DialogUtils.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again, () -> {
                    DialogUtils.showProgress(this);
                    sendRegister();
                });
                break;
            default:
                // 10 carries the server's message, e.g. a wrong password.
                DialogUtils.showMessage(this, TextUtils.isEmpty(reply.getMsg()) ? getString(R.string.error_connection) : reply.getMsg());
                break;
        }
    }

    /** Kept for the next sign-in and read back when this screen opens. */
    private void storeCredentials() {
        String login = mPhoneEdit.getText().toString().trim();
        // Empty when no password is required, which replaces any stored one.
        String password = passwordRequired ? edtPassword.getText().toString() : "";
        if (byUserName) {
            DeviceDatabase.getInstance(this).addUserName(login, password);
        } else {
            // The sign-in country is saved, and onCreate matches it by ISO the next time this
            // screen opens.
            DeviceDatabase.getInstance(this).addPhoneNumberAndCountry(login, country.getIso(), password);
        }
    }

    protected void hideKeyboard(View view) {
        // The service can be missing, in which case nothing is hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
