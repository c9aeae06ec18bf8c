/*
 * The save button sends the old and new passwords over the socket once the new one matches its
 * confirmation, and onSocketResponse handles the reply. newPassword carries the value between the
 * two, so what gets stored is the password that was sent, not whatever the field holds when the
 * reply arrives. On returnCode 200 it is written to DeviceDatabase and to the saved UserInfo and
 * the screen closes. Otherwise the server's msg, or a default text, is shown.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import com.avisbudget.driverplus.generic.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.DeviceDatabase;
import unnamed.DialogUtils;
import unnamed.SocketRequest;
import unnamed.SocketResponse;
import unnamed.UserInfo;

/**
 * Changes the driver's password with "changePassword". Once the server accepts it, the new
 * password is stored where the next login reads it.
 */
public class ChangePasswordActivity extends AppState {

    private static final String CHANGE_PASSWORD = "changePassword";
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findById(R.id.btnSavePassword).setOnClickListener(view -> sendChange());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.change_password_activity;
    }

    private String text(int id) {
        return ((EditText) findById(id)).getText().toString();
    }

    private void sendChange() {
        newPassword = text(R.id.edtNewPassword);
        // Only equality is checked here; two empty fields match and go on to the request.
        if (!newPassword.equals(text(R.id.edtConfirmPassword))) {
            DialogUtils.showToast(this, R.string.password_not_match, false);
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("oldPassword", text(R.id.edtOldPassword))
                    .put("newPassword", newPassword);
            // The progress dialog opened here is closed at the start of onSocketResponse, whatever
            // the reply.
            DialogUtils.showProgress(this);
            callSocket(new SocketRequest(json, CHANGE_PASSWORD, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        DialogUtils.closeMessage();
        if (!response.isSuccess()) {
            DialogUtils.showToast(this, R.string.error_connection, false);
            return;
        }
        // Any other event arriving through this callback closes the dialog and changes nothing
        // else.
        if (CHANGE_PASSWORD.equals(event)) {
            JSONObject result = (JSONObject) response.getModel();
            // A missing returnCode reads as 0 and is handled as a refusal.
            if (result.optInt("returnCode") == 200) {
                DeviceDatabase.getInstance(this).editPassword(newPassword);
                // The UserInfo kept by AppSettings is updated too and saved back through
                // addDriverInfo, so both stores hold the new password.
                AppSettings appSettings = AppSettings.getInstance(this);
                UserInfo userInfo = appSettings.getUserInfo();
                userInfo.setPassword(newPassword);
                appSettings.addDriverInfo(userInfo);
                DialogUtils.showToast(this, R.string.password_changed, false);
                finish();
            } else {
                DialogUtils.showMessage(this, result.optString("msg", getString(R.string.password_change_fail)));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
