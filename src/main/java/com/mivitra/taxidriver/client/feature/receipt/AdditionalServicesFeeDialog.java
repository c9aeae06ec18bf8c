/*
 * Builds a dialog that lists additional service fees for PendingReceiptFragment and reports the
 * driver's choice back to it. OK passes the adapter's selected services and total fee to
 * onServicesConfirmed, and Cancel calls onServicesCancelled. show keeps the created AlertDialog so
 * the fragment can close it later with dismissDialog.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avisbudget.driverplus.generic.R;

import java.util.List;

import unnamed.AddlService;
import unnamed.AddlServiceAdapter;

public class AdditionalServicesFeeDialog extends AlertDialog.Builder {
    @BindView(R.id.lvAddiFees)
    ListView lvAddiFees;
    private AlertDialog alertDialog;

    /**
     * A saved list that is empty but not null still takes precedence, leaving the list blank
     * instead of showing the full set of services.
     */
    AdditionalServicesFeeDialog(PendingReceiptFragment pendingReceiptFragment, List<AddlService> addlServicesList, final List<AddlService> savedAddlServices, final String currencyISO) {
        super(pendingReceiptFragment.getActivity(), R.style.AppCompat_AlertDialog);
        Context context = pendingReceiptFragment.getContext();

        LayoutInflater inflater = pendingReceiptFragment.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_addl_services_fee, null, false);
        // Binding has to run before lvAddiFees is used below, otherwise that field is still null.
        ButterKnife.bind(this, dialogView);
        setView(dialogView);

        final AddlServiceAdapter addServiceAdapter = new AddlServiceAdapter(context);
        // previously saved selection takes precedence over the full list
        if (savedAddlServices != null) {
            addServiceAdapter.addAll(savedAddlServices);
        } else {
            addServiceAdapter.addAll(addlServicesList);
        }
        addServiceAdapter.setCurrencyISO(currencyISO);
        lvAddiFees.setAdapter(addServiceAdapter);
        // The selection and total are read from the adapter when OK is pressed, so they reflect
        // the driver's changes made in the list.
        setPositiveButton(R.string.ok, (dialog, which) -> pendingReceiptFragment.onServicesConfirmed(addServiceAdapter.getSelectedServices(), addServiceAdapter.getTotalFee()));

        setNegativeButton(R.string.cancel, (dialog, which) -> pendingReceiptFragment.onServicesCancelled());

    }

    @Override
    public AlertDialog show() {
        alertDialog = super.show();
        return alertDialog;
    }

    /**
     * Does nothing if show was never called or the dialog is no longer showing; cancel, unlike
     * dismiss, also fires any cancel listener set on the dialog.
     */
    void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
    }

}
