/*
 * Reads the picture at the Uri in the "source" extra, cuts the largest centred square from it,
 * scales that down to SIZE when it is larger, and shows it. Cancel closes with no result. Done
 * writes the square as a PNG to a new file in the cache's avatar folder and returns its Uri.
 * createNewEmptyFile and callingIntent are what callers use: the first gives the camera a file to
 * write into, the second starts this screen on a picture.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.avisbudget.driverplus.generic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops a captured or picked picture to the centred square that the round avatar shows, at most
 * {@link #SIZE} pixels wide. Done returns the PNG file's Uri in the "data" extra.
 */
public class CropActivity extends AppCompatActivity {

    private static final String EXTRA_SOURCE = "source";
    private static final int SIZE = 512;
    /**
     * Set in onCreate and read by saveAndFinish. Done is only wired after decoding has succeeded,
     * so cropped is never null when saveAndFinish runs.
     */
    private Bitmap cropped;

    /**
     * An empty file for the camera to write into, shared through the app's FileProvider.
     */
    public static Uri createNewEmptyFile(Context context) throws IOException {
        File file = newFile(context);
        // createNewFile returns false when a file of that name already exists, and this is
        // reported as an IOException.
        if (!file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
        // FileProvider with that authority covers the file.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Intent callingIntent(Context context, Uri source) {
        return new Intent(context, CropActivity.class).putExtra(EXTRA_SOURCE, source);
    }

    private static File newFile(Context context) {
        File dir = new File(context.getCacheDir(), "avatar");
        // The result of mkdirs is ignored; it returns false when the folder already exists, and
        // nothing changes.
        dir.mkdirs();
        return new File(dir, "avatar_" + System.currentTimeMillis() + ".png");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);

        Uri source = getIntent().getParcelableExtra(EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // decodeStream returns null for data it cannot decode; the getWidth call that follows
            // then throws, and the broad catch closes the screen.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // For a 3000×2000 picture, side is 2000 and the square starts at x 500, y 0; since
            // that is over 512 it is scaled to 512×512. A 400×300 picture stays a 300×300 square.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            cropped = side > SIZE ? Bitmap.createScaledBitmap(square, SIZE, SIZE, true) : square;
        } catch (Exception e) {
            // Unreadable picture: nothing to crop.
            e.printStackTrace();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.imvCrop)).setImageBitmap(cropped);
        findViewById(R.id.btnCropCancel).setOnClickListener(view -> finish());
        findViewById(R.id.btnCropDone).setOnClickListener(view -> saveAndFinish());
    }

    private void saveAndFinish() {
        File file = newFile(this);
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            // RESULT_OK is set only once compress has returned without an IOException. On failure
            // the screen still closes, with the default cancelled result.
            setResult(RESULT_OK, new Intent().putExtra("data", Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
