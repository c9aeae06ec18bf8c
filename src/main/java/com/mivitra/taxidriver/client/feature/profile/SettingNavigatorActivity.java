/*
 * Lets the driver pick manual or automatic navigation. onCreate checks the radio button that
 * matches the mode stored in AppSettings. Leaving the screen by the toolbar home button or back
 * writes the choice, posts a NavigationModeEvent on the event bus and closes with a slide
 * animation. The mode is stored as an int where 0 is manual and 1 is auto.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.NavigationModeEvent;
import unnamed.SocketResponse;

public class SettingNavigatorActivity extends AppState {

    @BindView(R.id.rdgMode)
    RadioGroup rdgMode;
    @BindView(R.id.rdbManual)    RadioButton rdbManual;
    @BindView(R.id.rdbAuto) RadioButton rdbAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The radio buttons are read right after this call, so they must already be bound by then.
        super.onCreate(savedInstanceState);

        // navigation mode: 0 = manual, 1 = auto
        if (AppSettings.getInstance(this).getNavigationMode() == 0) {
            rdbManual.setChecked(true);
        } else {
            // Any stored value other than 0, not only 1, is shown as auto.
            rdbAuto.setChecked(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_navigator_activity;
    }

    @Override
    protected void onSocketResponse(String method, SocketResponse response) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveAndFinish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving and posting come before finish, so the new mode is stored and announced before the
     * activity closes. If no button is checked, the default branch stores manual (0), the same as
     * an explicit manual choice.
     */
    private void saveAndFinish() {
        NavigationModeEvent event;
        switch(rdgMode.getCheckedRadioButtonId()) {
            case R.id.rdbAuto:
                AppSettings.getInstance(this).setNavigationMode(1);
                event = new NavigationModeEvent(1);
                break;

            case R.id.rdbManual:
                AppSettings.getInstance(this).setNavigationMode(0);
                event = new NavigationModeEvent(0);
                break;

            default:
                AppSettings.getInstance(this).setNavigationMode(0);
                event = new NavigationModeEvent(0);
                break;
        }

        eventBus.post(event);
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }

    /**
     * super is not called, so back never closes the screen without saving; saveAndFinish does the
     * finish itself.
     */
    @Override
    public void onBackPressed() {
        saveAndFinish();
    }
}
