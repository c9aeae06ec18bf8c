/*
 * Waits under a progress dialog for the server's answer to the "agreement" request sent by Accept,
 * and routes on it. A failure shows an error and leaves the driver here. A success with no plate
 * number stored leads to car selection; otherwise it opens the main screen. Decline returns to
 * sign-in without waiting for any response.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import android.os.Bundle;
import android.text.TextUtils;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.DialogUtils;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * The driver agreement, opened when a login answers that the driver has not accepted it yet.
 * Accepting sends it (mode 1), after which the service fetches the driver's info and answers
 * here as a completed login; declining ends the session and goes back to sign-in.
 */
public class AgreementActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.agreement);
        findById(R.id.btnAccept).setOnClickListener(v -> {
            DialogUtils.showProgress(this);
            SocketRequest request = new SocketRequest("agreement", this);
            // Mode 1 marks the request as an acceptance; the server's answer arrives in
            // onSocketResponse.
            request.setMode(1);
            callSocket(request);
        });
        findById(R.id.btnDecline).setOnClickListener(v -> {
            // The disconnect request is sent and then left; the info is cleared and the screen
            // finishes right away, so no answer is awaited here.
            callSocket(new SocketRequest("disconnect", 7, null));
            QUPService.clearAllUserInfo(this);
            openActivity(SignInActivity.class);
            finish();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.agreement_activity;
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // Closes the progress dialog for every response, whether it succeeded or not.
        DialogUtils.closeMessage();
        if (!response.isSuccess()) {
            // On failure the driver stays on this screen and can press Accept again.
            DialogUtils.showMessage(this, R.string.error_connection);
        } else if (TextUtils.isEmpty(AppSettings.getInstance(this).getPlateNumber())) {
            openActivity(SelectCarActivity.class);
            finish();
        } else {
            // ScreenEvent(1) makes the main screen show the trip under way, or home if there is
            // none.
            openActivity(QUpMainActivity.class, new ScreenEvent(1));
            finish();
        }
    }
}
