/*
 * Builds an update prompt whose message and Later button depend on the intent extra "from". Update
 * opens the store page for this package. Later records that the driver was reminded, picks the
 * next screen from the stored plate number, and then closes.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.DeviceDatabase;
import unnamed.ScreenEvent;
import unnamed.SocketResponse;

/**
 * Asks the driver to update the app. Opened from the splash with "from" 2 when a newer version
 * exists, the driver may go on once and is not reminded again; opened without it, this version is
 * no longer supported and updating is the only way on.
 */
public class UpdateActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only "from" equal to 2 makes the update optional. A missing extra defaults to 0, as does
        // any other value, and both make it required.
        boolean optional = getIntent().getIntExtra("from", 0) == 2;
        ((TextView) findById(R.id.tvUpdateMessage)).setText(optional ? R.string.update_available : R.string.update_required);
        findById(R.id.btnUpdate).setOnClickListener(v -> onUpdateClick());
        View btnLater = findById(R.id.btnLater);
        // GONE removes the Later button in the required case, so Update is the only way on, even
        // though the listener is still attached.
        btnLater.setVisibility(optional ? View.VISIBLE : View.GONE);
        btnLater.setOnClickListener(v -> onLaterClick());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.update_activity;
    }

    void onUpdateClick() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /** Goes on where the splash would have gone: car selection without a plate, else the main screen. */
    void onLaterClick() {
        // The reminder flag is written before the next screen opens, so the splash can skip this
        // prompt later.
        DeviceDatabase.getInstance(this).setAppUpdateReminded();
        if (TextUtils.isEmpty(AppSettings.getInstance(this).getPlateNumber())) {
            openActivity(SelectCarActivity.class);
        } else {
            openActivity(QUpMainActivity.class, new ScreenEvent(1));
        }
        // finish removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    /**
     * Left empty on purpose: no socket event changes this screen.
     */
    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }
}
