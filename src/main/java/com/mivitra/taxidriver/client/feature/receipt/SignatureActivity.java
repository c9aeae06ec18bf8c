/*
 * Shows a drawing surface for a signature tied to the booking id passed in the intent extra
 * "bookID". If a cached PNG with that id as its name exists in the cache directory, it is
 * preloaded into the view. Save renders the view to a PNG, overwrites that cache file, and sends
 * the image as Base64 in an "addSignature" socket request. The activity finishes only when the
 * response carries returnCode 200.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;
import unnamed.DialogUtils;
import unnamed.ReceiptRequests;
import unnamed.SignatureView;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

public class SignatureActivity extends AppState {

    @BindView(R.id.llSignature) LinearLayout llSignature;

    /**
     * onCreate dereferences this field, so injection must have set it by then.
     */
    @Inject ActionBar actionBar;

    public SignatureView viewSignature;

    /**
     * Used both as the id sent with the request and as the cache file name for reading and
     * writing.
     */
    private String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // llSignature is dereferenced below, so it must already be bound when super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(false);
        viewSignature = new SignatureView(this);
        llSignature.addView(viewSignature, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        bookId = getIntent().getStringExtra("bookID");
        try {
            // With no cached file yet, FileInputStream throws FileNotFoundException, an
            // IOException. It is caught below and the view simply starts empty.
            byte[] data = readBytesFromFile(bookId);
            if (data != null) {
                // Decodes the PNG bytes written earlier by saveToCache for the same booking id.
                Bitmap signatureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                viewSignature.setBitmap(signatureBitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.signature_activity;
    }

    @OnClick(R.id.btnClear)
    void onClearClick() {
        viewSignature.clear();
    }

    @OnClick(R.id.btnSave)
    void onSaveClick() {
        // getSignature writes the cache file as a side effect, so the local copy changes even if
        // the request later fails.
        JSONObject jsonRequest = ReceiptRequests.getJSONAddSignature(getSignature(), bookId);
        callSocket(new SocketRequest(jsonRequest, "addSignature", this));
        // The progress dialog is dismissed by DialogUtils.closeMessage at the top of
        // onSocketResponse.
        DialogUtils.showProgress(this);
    }

    @OnClick(R.id.btnCancel)
    void onCancelClick() {
        finish();
    }

    @Override
    public void onSocketResponse(String event, SocketResponse response) {
        DialogUtils.closeMessage();
        // On an unsuccessful response only the dialog is closed; the activity stays open so the
        // user can retry.
        if (response.isSuccess()) {
            switch (event) {
                case "addSignature":
                    JSONObject responseData = (JSONObject) response.getModel();
                    try {
                        int code = responseData.getInt("returnCode");
                        // Any other code, or a missing or non-integer returnCode (the
                        // JSONException path), shows a connection-error toast and keeps the screen
                        // open.
                        if (200 == code) {
                            onCancelClick();
                        } else {
                            DialogUtils.showToast(SignatureActivity.this, R.string.error_connection, true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DialogUtils.showToast(SignatureActivity.this, R.string.error_connection, true);
                    }
                    break;
            }
        }
    }

    public String getSignature() {
        // The view must already be laid out with nonzero size, since Bitmap.createBitmap rejects a
        // width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(viewSignature.getWidth(), viewSignature.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view is laid out again at its current bounds so that draw renders into the bitmap at
        // that exact size.
        viewSignature.layout(viewSignature.getLeft(), viewSignature.getTop(), viewSignature.getRight(), viewSignature.getBottom());
        viewSignature.draw(canvas);
        ByteArrayOutputStream baos=new  ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        saveToCache(byteArray);
        // NO_WRAP yields a single-line Base64 string with no inserted line breaks, ready to embed
        // in the JSON request.
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }


    private void saveToCache(byte[] data) {
        // Same file name that readBytesFromFile opens, so each save replaces the previous
        // signature for this booking.
        File file = new File(getCacheDir(), bookId);
        try {
            FileOutputStream output = new FileOutputStream(file);
            output.write(data);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the whole named cache file into a single array, or throws IOException if it is
     * missing, longer than an int can index, or ends early.
     */
    public byte[] readBytesFromFile(String id) throws IOException {
        File file = new File(getCacheDir(), id);
        InputStream is = new FileInputStream(file);
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Could not completely read file "+file.getName()+" as it is too long ("+length+" bytes, max supported "+Integer.MAX_VALUE+")");
        }
        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so it loops. For example, a 10-byte file read as
        // 6 then 4 reaches offset 10; if the stream ends after 6, read returns -1 and the loop
        // stops at offset 6.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        // A short read leaves offset below the expected length, as in the 6 of 10 case, and is
        // reported instead of returning a partly filled array.
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
        is.close();
        return bytes;
    }
}
