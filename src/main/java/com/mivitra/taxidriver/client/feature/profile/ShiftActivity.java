/*
 * Shows the driver's weekly shift read from AppSettings, one text per weekday from Monday to
 * Sunday, with no editing. The toolbar home button and back both just close the screen with a
 * slide animation.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Shift;
import unnamed.SocketResponse;

public class ShiftActivity extends AppState {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindShift();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shift_activity;
    }

    @Override
    protected void onSocketResponse(String method, SocketResponse response) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeShift();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the Shift once and writes each day's value into its TextView found by id; getShift
     * must not return null here, and the layout must hold all seven ids as TextViews for the casts
     * to succeed.
     */
    private void bindShift() {
        Shift shift = AppSettings.getInstance(this).getShift();
        ((TextView)findById(R.id.tvMon)).setText(shift.getMon());
        ((TextView)findById(R.id.tvTue)).setText(shift.getTue());
        ((TextView)findById(R.id.tvWed)).setText(shift.getWed());
        ((TextView)findById(R.id.tvThu)).setText(shift.getThu());
        ((TextView)findById(R.id.tvFri)).setText(shift.getFri());
        ((TextView)findById(R.id.tvSat)).setText(shift.getSat());
        ((TextView)findById(R.id.tvSun)).setText(shift.getSun());
    }

    private void closeShift() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }

    /**
     * super is not called, so the exit always goes through closeShift and its custom animation.
     */
    @Override
    public void onBackPressed() {
        closeShift();
    }
}
