/*
 * Shows the driver's profile read from AppSettings and DeviceDatabase, and lets the driver replace
 * the avatar. Tapping the avatar offers camera or gallery. startAvatarIntent first requests any
 * missing CAMERA or storage permission, remembers the choice in pendingSource and retries from
 * onRequestPermissionsResult. Either image result goes to cropCapturedImage. The crop result is
 * PNG-compressed, Base64-encoded and sent as "editProfile", and handleAvatarResponse shows the
 * bitmap when the return code is 200. Tapping the plate opens PlateNumberActivity with source 2.
 * Its posted CarInfo updates the car fields here through onPlateNumberResult, and
 * NavigationModeEvent updates the navigation label.
 */
package com.mivitra.taxidriver.client.feature.profile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.control.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.DialogUtils;
import unnamed.CurrencyUtils;
import unnamed.ReceiptRequests;
import unnamed.PermissionUtils;
import unnamed.BaseFragment;
import unnamed.SocketRequest;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.NavigationModeEvent;
import unnamed.DriverStatusEvent;
import unnamed.CarInfo;
import unnamed.VehicleInfo;
import unnamed.UserInfo;
import unnamed.SocketResponse;
import unnamed.AvatarResponse;

public class ProfileFragment extends BaseFragment {

    //socket name
    private static final String EDIT_PROFILE = "editProfile";
    /**
     * Request codes that onActivityResult uses to tell the camera, crop and gallery results apart.
     * permissionRequest marks this fragment's permission callback.
     */
    private final int cameraRequest = 0;
    private final int cropRequest = 1;
    private final int galleryRequest = 2;
    private final int permissionRequest = 102;
    /**
     * Camera or gallery code waiting on a permission request; -1 when nothing is pending.
     */
    private int pendingSource = -1;
    /**
     * Kept from the crop result until the server answers, so that handleAvatarResponse can display
     * it on success.
     */
    private Bitmap avatarBitmap;
    /**
     * File handed to the camera as EXTRA_OUTPUT. The camera branch of onActivityResult crops this
     * file and ignores the returned intent.
     */
    private Uri captureUri;
    /**
     * Rebuilt on each startAvatarIntent call and read again in onRequestPermissionsResult, so only
     * the permissions actually requested are checked.
     */
    private ArrayList<String> pendingPermissions;

    @BindView(R.id.btnChangePass)
    Button btnChangePass;

    @BindView(R.id.imvAvatarEditProfile)
    RoundedImageView imgAvatar;

    @BindView(R.id.tvCarType)
    TextView tvCarType;

    @BindView(R.id.tvCarNumber)
    TextView tvCarNumber;

    @BindView(R.id.prgAvatar)
    View prgAvatar;

    @BindView(R.id.tvInAppNavigation)
    TextView tvInAppNavigation;

    @BindView(R.id.tvStars)
    TextView tvStars;

    @BindView(R.id.llButtonChangePass)
    LinearLayout llButtonChangePass;

    @BindView(R.id.tvShiftProfile)
    TextView tvShift;

    @BindView(R.id.tvTaxiIDProfile)
    TextView tvPlateNumber;

    @BindView(R.id.tvFirstNameProfile)
    TextView tvFirstName;

    @BindView(R.id.tvLastNameProfile)
    TextView tvLastName;

    @BindView(R.id.tvPhoneProfile)
    TextView tvPhone;

    @BindView(R.id.llThumbLike)
    LinearLayout llThumbLike;

    @BindView(R.id.tvLikePF)
    TextView tvLikePF;

    @BindView(R.id.tvDisLikePF)
    TextView tvDislike;

    @BindView(R.id.tvNationalIC)
    TextView tvNationalID;

    @BindView(R.id.tvEmailProfile)
    TextView tvEmailProfile;

    @BindView(R.id.imvMedal)
    ImageView imvMedal;

    @Override
    protected int getLayoutResId() {
        return R.layout.profile_activity;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadProfile();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadProfile() {
        setTitleRes(R.string.menuProfile);
        // Any exception while filling the views is caught and printed, so the views after the
        // failing step keep their layout defaults.
        try {
            FragmentActivity activity = getActivity();
            AppSettings appSettings = AppSettings.getInstance(activity);
            UserInfo info = appSettings.getUserInfo();
            DriverStatusEvent event = appSettings.getOperation();
            tvFirstName.setText(info.getFirstName());
            tvLastName.setText(info.getLastName());
            tvPhone.setText(info.getPhoneFormat().getFull());
            updateNavigationMode(AppSettings.getInstance(activity).getNavigationMode());
            // The national ID view is written only when the id is non-empty.
            if (!TextUtils.isEmpty(info.getDriverInfo().getDrvId())) {
                tvNationalID.setText(info.getDriverInfo().getDrvId());
            }
            tvEmailProfile.setText(info.getEmail());
            //update rating info
            if (appSettings.isStarRating()) {
                // Star rating: hide thumbs, show stars.
                llThumbLike.setVisibility(View.GONE);
                tvStars.setVisibility(View.VISIBLE);
                // The average is stars divided by times, rounded to one decimal place, and the
                // double cast makes the division floating-point: stars 47 over times 10 gives 4.7,
                // not 4. When there is no rating or no stars, the text is blank.
                if (event.getRating() != null && event.getRating().getStars() > 0)
                    tvStars.setText(String.valueOf(CurrencyUtils.round((double) event.getRating().getStars() /
                                    event.getRating().getTimes(),
                            1)));
                else
                    tvStars.setText("");
            } else {
                llThumbLike.setVisibility(View.VISIBLE);
                tvStars.setVisibility(View.GONE);
                tvLikePF.setText(String.valueOf(event.getLiked()));
                tvDislike.setText(String.valueOf(event.getDisLiked()));
            }
            // The medal depends on likes in both rating modes. Below 300 it is hidden, 300 to 799
            // is bronze, 800 to 1599 silver, 1600 to 3199 gold, and 3200 or more platinum; for
            // example, 1000 likes gives silver.
            if (event.getLiked() < 300)
                imvMedal.setVisibility(View.GONE);
            else if (event.getLiked() < 800)
                imvMedal.setBackgroundResource(R.drawable.medal_bronze);
            else if (event.getLiked() < 1600)
                imvMedal.setBackgroundResource(R.drawable.medal_silver);
            else if (event.getLiked() < 3200)
                imvMedal.setBackgroundResource(R.drawable.medal_gold);
            else
                imvMedal.setBackgroundResource(R.drawable.medal_platinum);
            // Update the avatar.
            if (!TextUtils.isEmpty(info.getAvatar())) {
                prgAvatar.setVisibility(View.VISIBLE);
                // The full URL is the image base stored in DeviceDatabase followed by the user's
                // relative avatar path.
                String image = DeviceDatabase.getInstance(activity).getImageUrl() + info.getAvatar();
                Glide.with(this)
                        .load(image)
                        .asBitmap()
                        .listener(new RequestListener<String, Bitmap>() {
                            // The spinner is hidden on failure as well as on success. Returning
                            // false lets Glide continue its own handling of the result.
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                prgAvatar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                prgAvatar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(imgAvatar);
            } else {
                prgAvatar.setVisibility(View.GONE);
            }
            tvShift.setText(appSettings.getShift().getName());
            VehicleInfo vehicle = appSettings.getVehicle();
            tvCarType.setText(vehicle.getType());
            tvPlateNumber.setText(vehicle.getPlateNumber());
            // Should we require the user for password?
            if (DeviceDatabase.getInstance(activity).isPasswordRequire()) {
                llButtonChangePass.setVisibility(View.VISIBLE);
            }
            tvCarNumber.setText(vehicle.getVhcId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.llShiftProfile)
    void onShiftClick() {
        openActivity(ShiftActivity.class);
    }

    @OnClick(R.id.btnChangePass)
    void onChangePassClick() {
        openActivity(ChangePasswordActivity.class);
    }

    @OnClick(R.id.tbPlateNumber)
    void onPlateClick() {
        FragmentActivity activity = getActivity();
        AppSettings appSettings = AppSettings.getInstance(activity);
        // Taps do nothing unless the plate is marked clickable. While a booking is held, a
        // have_job toast is shown instead of opening the picker.
        if (appSettings.getPlateNumberClickable()) {
            // Do not allow user to change plate number while the book is ongoing.
            if (appSettings.getBook().isEmpty()) {
                startActivity(PlateNumberActivity.getIntent(activity, 2));
            } else {
                DialogUtils.showToast(activity, R.string.have_job, false);
            }
        }
    }

    @OnClick(R.id.llInAppNavigation)
    void onSettingNavigatorClick() {
        openActivity(SettingNavigatorActivity.class);
    }

    @Subscribe
    public void onPlateNumberResult(CarInfo event) {
        tvPlateNumber.setText(event.getPlateNumber());
        tvCarType.setText(event.getType().getName());
        tvCarNumber.setText(event.getVhcId());
    }

    @Subscribe
    public void onSettingNavigator(NavigationModeEvent event) {
        updateNavigationMode(event.getMode());
    }

    private void updateNavigationMode(int mode) {
        // Mode 0 shows "manual"; any other value shows "auto".
        if (mode == 0) {
            tvInAppNavigation.setText(getText(R.string.manual));
        } else {
            tvInAppNavigation.setText(getText(R.string.auto));
        }
    }

    @OnClick({R.id.rvImage, R.id.imvAvatarEditProfile})
    void onEditAvatarClick() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (AppSettings.getInstance(activity).getAvatarEditable()) {
                // Show a dialog for the user to select camera or gallery.
                AlertDialog.Builder builder = DialogUtils.getBuilder(activity);
                // Index 0 starts the camera, and any other index starts the gallery. The positive
                // button only cancels the dialog.
                builder.setItems(R.array.edit_avatar, (dialog, index) -> {
                    // Start the specified intent.
                    startAvatarIntent(index == 0 ? cameraRequest : galleryRequest);
                }).setPositiveButton(R.string.cancel, (dialog, i) -> dialog.cancel());
                builder.create().show();
            }
        }
    }

    /**
     * Starts the camera or the gallery picker for the avatar.
     *
     * @param requestCode Request code for the selected activity, {@link #cameraRequest} or {@link #galleryRequest}.
     */
    private void startAvatarIntent(int requestCode) {
        // Reset on every call, so entries from an earlier request don't leak into the permission
        // check.
        pendingPermissions = new ArrayList<>();

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Both permissions are checked for camera and gallery alike, so either choice is held
            // back until both are granted.
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.CAMERA);
            }

            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Request permission
            if (!pendingPermissions.isEmpty()) {
                String[] perms = pendingPermissions.toArray(new String[pendingPermissions.size()]);
                requestPermissions(perms, permissionRequest);
                pendingSource = requestCode;
                return;
            }

            Intent intent = new Intent();

            switch (requestCode) {
                case cameraRequest:
                    // If creating the file throws, the camera is not started.
                    try {
                        // If the empty output file can't be created, the method returns and the
                        // camera is not started.
                        captureUri = CropActivity.createNewEmptyFile(activity);
                    } catch (Throwable t) {
                        return;
                    }
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    break;
                case galleryRequest:
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    // The pick intent is wrapped in a chooser titled "Select Picture". The result
                    // still arrives under galleryRequest.
                    intent = Intent.createChooser(intent, "Select Picture");
                    break;
            }

            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == permissionRequest) {
            // The grant result is checked against the permissions this fragment requested. On
            // success pendingSource is cleared before the retry, which now passes the checks and
            // launches the intent. On denial nothing is launched and pendingSource keeps its
            // value.
            String[] perms = pendingPermissions.toArray(new String[pendingPermissions.size()]);

            boolean permitted = PermissionUtils.isPermissionGranted(
                    permissions, grantResults, perms);

            if (permitted) {
                int source = pendingSource;
                pendingSource = -1;
                startAvatarIntent(source);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case cameraRequest:
                    if (captureUri != null) {
                        cropCapturedImage(captureUri);
                    }
                    break;
                case galleryRequest:
                    if (data != null && data.getData() != null) {
                        // Google Photos content URIs are parsed again from their string form
                        // before cropping; other URIs are cropped as returned.
                        if (data.getData().toString().startsWith("content://com.google.android.apps.photos.content")) {
                            Uri uri = Uri.parse(data.getData().toString());
                            cropCapturedImage(uri);
                        } else {
                            cropCapturedImage(data.getData());
                        }
                    }
                    break;
                case cropRequest:
                    // The crop result carries an image URI in its "data" extra, loaded through the
                    // content resolver. On an IOException the bitmap becomes null and nothing is
                    // sent.
                    if (data != null && data.hasExtra("data")) {
                        try {
                            avatarBitmap = MediaStore.Images.Media.getBitmap(
                                    getActivity().getContentResolver(),
                                    data.getParcelableExtra("data"));
                        } catch (IOException e) {
                            e.printStackTrace();
                            avatarBitmap = null;
                        }
                        if (avatarBitmap != null) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP
                            // keeps the Base64 text on one line before it is placed in the JSON
                            // request body.
                            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            String encodedImage = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                            // Update the avatar.
                            DialogUtils.showProgress(getActivity());
                            JSONObject object = ReceiptRequests
                                    .getJSONUpdatePassengerInfo(encodedImage);
                            SocketRequest request = new SocketRequest(object, EDIT_PROFILE,
                                    this);
                            sendSocketRequest(request);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onSocketResponse(String method, SocketResponse response) {
        // Invalid response: only the progress dialog is closed.
        if (!response.isSuccess()) {
            DialogUtils.closeMessage();
            return;
        }

        switch (method) {
            case EDIT_PROFILE:
                // The progress dialog is closed on every successful reply before the return code
                // is checked.
                DialogUtils.closeMessage();
                handleAvatarResponse(response.getModel());
                break;
        }
    }

    /**
     * Handles the response being returned by server for avatar response.
     *
     * @param model The object from server.
     */
    private void handleAvatarResponse(Object model) {
        AvatarResponse avatar = AvatarResponse.get(model);

        // Any return code other than 200 shows the failure toast and leaves the displayed avatar
        // and the stored settings unchanged.
        if (avatar.getReturnCode() != 200) {
            DialogUtils.showToast(getActivity(),
                    R.string.update_profile_fail, false);
        } else {
            // The locally cropped bitmap is shown instead of a reload from the server. The
            // server's avatar value is saved for the next loadProfile.
            imgAvatar.setImageBitmap(avatarBitmap);
            // Store the new avatar.
            AppSettings.getInstance(getActivity())
                    .updateAvatar(avatar.getAvatar());
        }
    }

    public void cropCapturedImage(Uri source) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                // If building or starting the crop intent throws, the error is printed and no crop
                // result, and so no upload, follows.
                Intent intent = CropActivity.callingIntent(activity, source);
                startActivityForResult(intent, cropRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
