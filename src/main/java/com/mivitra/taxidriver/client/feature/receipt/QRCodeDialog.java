/*
 * Builds a dialog that cannot be cancelled and that shows a receipt's QR name in brackets, loading
 * its QR image by URL with Glide. The constructor inflates the layout, binds three views, injects
 * itself through the activity and wires both buttons back to the fragment. The positive button
 * shows a progress indicator and calls completeReceipt with 9. The negative button calls
 * cancelDialog. The caller still has to create or show the dialog from this builder.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avisbudget.driverplus.generic.R;

import unnamed.AppState;
import unnamed.DialogUtils;
import unnamed.Receipt;

public class QRCodeDialog extends AlertDialog.Builder {

    private Activity activity;

    @BindView(R.id.tvQrName)
    TextView tvQrName;
    @BindView(R.id.imvQRcode)
    ImageView imvQRcode;
    @BindView(R.id.prg)
    View prg;


    public QRCodeDialog(PendingReceiptFragment fragment) {
        // The fragment must be attached, because its activity supplies the theme context and is
        // used for the layout, Glide and progress calls.
        super(fragment.getActivity(), R.style.AppCompat_AlertDialog);
        activity = fragment.getActivity();
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The layout is inflated with no parent because setView makes it the dialog's content. The
        // bind call must come before tvQrName is used.
        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.qrcode_dialog, null, false);
        ButterKnife.bind(this, dialogView);
        ((AppState) activity).inject(this);
        setView(dialogView);
        Receipt receipt = fragment.getReceipt();
        // A null QR name would print as [null].
        tvQrName.setText("[" + receipt.getQrName() + "]");
        setPositiveButton(R.string.text_complete, (dialog, which) -> {
            DialogUtils.showProgress(activity);
            fragment.completeReceipt(9);
        });
        setNegativeButton(R.string.cancel, (dialog, which) -> {
           fragment.cancelDialog();
        });
        // Back presses and outside taps do not dismiss the dialog, so only the two buttons close
        // it.
        this.setCancelable(false);

        String imageUrl = receipt.getQrImage();
        // TextUtils.isEmpty counts both a null URL and a zero-length URL as no image.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(activity)
                    .load(imageUrl)
                    .into(imvQRcode);
        } else {
            // With no image URL the spinner is hidden. With a URL the loaded image covers it.
            prg.setVisibility(View.GONE);
        }
    }
}
