/*
 * Screen where a driver enters or picks a fleet code before sign-in. onCreate fills the code field
 * from stored testing info and opens the keyboard. Two dialogs then let the user pick a fleet from
 * a fixed list or pick a city, and each choice writes a code into the same field. Continue sends
 * that code to the server; for an active fleet it stores the returned settings in the device
 * database, opens SignInActivity and closes this screen. fleetId and fleetName carry the fleet
 * dialog's current choice from the list tap to the Select button.
 */
package com.mivitra.taxidriver.client.feature.signin;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import unnamed.DialogUtils;
import unnamed.MapApiClient;
import unnamed.ShowItemAdapter;
import unnamed.AppState;
import unnamed.DeviceDatabase;
import unnamed.ShowItem;
import unnamed.DriverApi;
import unnamed.SocketResponse;

public class FleetCodeActivity extends AppState {

    /**
     * Assigned by FleetCodeActivity_ViewBinding and set back to null by its unbind.
     */
    @BindView(R.id.edtFleetCode)
    EditText edtFleetCode;

    @BindView(R.id.llMain)
    LinearLayout llMain;

    @BindView(R.id.tvCitySelected)
    TextView tvCitySelected;

    @BindView(R.id.tvSelectCity)
    RelativeLayout tvSelectCity;

    @BindView(R.id.tvSelectFleet)
    TextView tvSelectFleet;

    /**
     * Filled by FleetCodeActivity$$InjectAdapter, and it must be set before onCreate reaches the
     * title call.
     */
    @Inject
    ActionBar actionBar;

    /**
     * Both start empty, so pressing Select in the fleet dialog without tapping a row writes empty
     * text into both views.
     */
    private String fleetId = "";
    private String fleetName = "";
    private boolean fleetSelected = false;

    /**
     * Posted rather than called directly, so the keyboard request runs on a later pass of the UI
     * thread after the current setup work finishes; the null check covers a missing input service.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(edtFleetCode, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(getString(R.string.fleet_code));
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Index 1 of the stored testing info becomes the prefilled code, and the cursor is then
        // moved to the end of that text.
        edtFleetCode.setText(DeviceDatabase.getInstance(this).getTestingInfo()[1]);
        edtFleetCode.setSelection(edtFleetCode.length());
        focusAndShowKeyboard(edtFleetCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fleet_code_activity;
    }

    @OnClick(R.id.tvSelectFleet)
    void onSelectFleetClick() {
        AlertDialog.Builder builder = DialogUtils.getBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.fleet_code_dialog, null, false);
        builder.setView(view);

        ListView lv = (ListView) view.findViewById(R.id.lvFleetCode);
        // The list is fixed in code, and each item pairs a display name with the fleet id that
        // gets written into the code field.
        List<ShowItem> items = new ArrayList<>();

        ShowItem firstFleet = new ShowItem("Example Rentals One", "avisbudget");
        ShowItem secondFleet = new ShowItem("Example Rentals Two", "avisindia");
        ShowItem thirdFleet = new ShowItem("Example Rentals Three", "avissingapore");
        ShowItem fourthFleet = new ShowItem("Example Rentals Four", "avissa");
        ShowItem fifthFleet = new ShowItem("Example Rentals Five", "avisjordan");

        items.add(firstFleet);
        items.add(secondFleet);
        items.add(thirdFleet);
        items.add(fourthFleet);
        items.add(fifthFleet);

        ShowItemAdapter adapter = new ShowItemAdapter(this, R.layout.item_spinner_cab, items);
        lv.setAdapter(adapter);

        // Only the rows on screen are children: child m shows list position
        // getFirstVisiblePosition() + m.
        lv.setOnItemClickListener((adapterView, itemView, i, l) -> {
            // Mark only the tapped row with the check icon
            for (int m = 0; m < lv.getChildCount(); m++) {
                // For example, with first visible position 3 and a tap on position 5, child 2 gets
                // the check icon and every other visible child has its drawables cleared.
                if (lv.getFirstVisiblePosition() + m == i) {
                    ((TextView)lv.getChildAt(m)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.message_sent, 0);
                }
                else {
                    ((TextView)lv.getChildAt(m)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
            // A tap only updates fleetId and fleetName; the screen's views change only when Select
            // is pressed.
            ShowItem selectedFleet = adapter.getItem(i);
            assert selectedFleet != null;

            fleetId = selectedFleet.getFleetId();
            fleetName = selectedFleet.getShowName();
        });

        builder.setNegativeButton(getString(R.string.close), (dialog, i) -> dialog.dismiss());

        // Select copies the last tapped fleet, and the id is trimmed before it becomes the code.
        builder.setPositiveButton(getString(R.string.select), (dialog, i) -> {
            tvSelectFleet.setText(fleetName);
            edtFleetCode.setText(fleetId.trim());
        });
        // With cancel disabled, the back key does not close the dialog, so it closes only through
        // Close or Select.
        builder.setCancelable(false);
        builder.show();
    }

    @OnClick(R.id.tvSelectCity)
    void onSelectCityClick() {
        AlertDialog.Builder builder = DialogUtils.getBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_select_city, null, false);
        builder.setView(view);

        NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.np);

        final String[] values = { "Edmonton", "Calgary" };

        // The picker spans indices 0 to values.length - 1, labelled by values, so getValue doubles
        // as an index into values.
        numberPicker.setMaxValue(values.length - 1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(values);

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        builder.setPositiveButton(getString(R.string.set), (dialog, which) -> {
            tvCitySelected.setText(values[numberPicker.getValue()]);
            // Only indices 0 and 1 map to codes, so an extra city added to values would change the
            // label but leave the code field as it was.
            if (numberPicker.getValue() == 0) {
                edtFleetCode.setText("tappcar");
            } else if (numberPicker.getValue() == 1) {
                edtFleetCode.setText("tappcar-calgary");
            }
        });

        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it, but the back key still can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @OnClick(R.id.btnContinueFleet)
    void OnContinueClick() {
        // Only an empty field is rejected here; whitespace-only text passes and is sent as it is.
        if (TextUtils.isEmpty(edtFleetCode.getText().toString())) {
            DialogUtils.showToast(this, R.string.input_fleet_code_error, false);
        }
        else {
            // The progress shown here is followed by closeMessage in both the success and the
            // error callback.
            DialogUtils.showProgress(this);

            hideKeyboard(edtFleetCode);

            HashMap<String, String> params = new HashMap<>();
            // The untrimmed field text is sent under the key fleetId.
            params.put("fleetId", edtFleetCode.getText().toString());

            DriverApi driverApi = QUpRestAdapter.createApi(this, DriverApi.class);

            // Results are observed on the main thread because the callbacks touch views and start
            // activities.
            addSubscription(driverApi.checkFleetCode(params)
                    .compose(MapApiClient.apply())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((fc) -> {
                        DialogUtils.closeMessage();
                        // A null response or any return code other than 200 counts as an invalid
                        // code; an inactive fleet shows a toast and the user stays on this screen.
                        if (fc != null && fc.getReturnCode() == 200) {
                            if (!fc.isActive()) {
                                DialogUtils.showToast(this, R.string.fleet_inactive, true);
                            }
                            else {
                                // The code is read from the field again here, not from params, so
                                // it is whatever the field holds when the response arrives.
                                DeviceDatabase.getInstance(this).addRegBy(fc.getRegBy());
                                DeviceDatabase.getInstance(this).addFleetCodeAndPasswordSetting(edtFleetCode.getText().toString(), fc.isPassword(), fc.isSmsVerifyDriver());

                                openActivity(SignInActivity.class);
                                // finish removes this screen, so pressing back from sign-in does
                                // not return here.
                                finish();
                            }
                        }
                        else {
                            DialogUtils.showToast(this, R.string.error_input_fleet_code_invalid, false);
                        }
                    }, (err) -> {
                        // On a failed check the entered code is kept and sign-in continues
                        DialogUtils.closeMessage();
                        // Only the code is stored on this path, without the registration, password
                        // or SMS settings saved on success.
                        DeviceDatabase.getInstance(this).addFleetCode(edtFleetCode.getText().toString());

                        openActivity(SignInActivity.class);
                        finish();
                    }));
        }
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse socketResponse) {

    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window's keyboard to hide, so the view must be
        // attached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void focusAndShowKeyboard(View view) {
        // Focus is set at once, while the keyboard request waits in the view's message queue.
        view.requestFocus();
        view.post(showKeyboardRunnable);
    }
}
