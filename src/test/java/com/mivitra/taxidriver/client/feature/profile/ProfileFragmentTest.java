/*
 * Robolectric tests that drive the profile screen of a signed-in driver and check the result both
 * on screen and on the dispatch server. Setup takes the server, application and Host from
 * SignedInDriver, opens the profile from the main screen's menu and pumps the Host so the
 * fragment's views exist before a test reads them. Screens the profile opens (crop, navigation
 * setting, password change) are reached with Host.waitForScreen. Their results are handed back to
 * the main activity by hand with receiveResult, as the system would. The server is stopped after
 * every test.
 */
package com.mivitra.taxidriver.client.feature.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;

import dispatch.DispatchServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.DeviceDatabase;
import unnamed.UserInfo;

/** The profile on the main screen, driven against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverApplication.class)
public class ProfileFragmentTest {

    /**
     * Dispatch server belonging to the signed-in driver; tests read the requests it received and
     * its driver record, and it is stopped after each test.
     */
    private DispatchServer server;
    private Application app;
    private Host host;
    /**
     * The activity the Host showed once setup finished; all view lookups go through it, so it must
     * still be the main screen when text() is called.
     */
    private QUpMainActivity main;

    /** Driver d1 signed in before with car v1; the app starts from its launcher and opens the profile. */
    @Before
    public void openProfile() throws Exception {
        SignedInDriver driver = new SignedInDriver(null);
        server = driver.server;
        app = driver.app;
        host = driver.host;
        main = (QUpMainActivity) host.current();
        // The menu click only posts work; pump runs it so the profile is laid out before the first
        // assertion.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        host.pump();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Reads the shown text of a TextView on the main screen; it throws if the id is absent or is
     * not a TextView, so it only works while the profile is showing.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredDriver() {
        // Each field must match the stored driver exactly, the phone number included in its full
        // international form.
        assertEquals("Alex", text(R.id.tvFirstNameProfile));
        assertEquals("Martin", text(R.id.tvLastNameProfile));
        assertEquals("+16135550123", text(R.id.tvPhoneProfile));
        assertEquals("DL-1001", text(R.id.tvNationalIC));
        assertEquals("Day", text(R.id.tvShiftProfile));
        assertEquals("TAXI 101", text(R.id.tvTaxiIDProfile));
        // The demo fleet rates by stars: 56 stars in all over 12 ratings.
        assertEquals("4.7", text(R.id.tvStars));
    }

    /** The picture chosen from the avatar's menu (0 camera, 1 gallery) goes through the crop screen to the server. */
    private void changeAvatar(int source, Intent asked, Intent picked) throws Exception {
        // The count of editProfile requests before this change; the final wait needs more than
        // this, so an earlier change in the same test is not taken for this one.
        int sent = server.received("editProfile").size();
        main.findViewById(R.id.imvAvatarEditProfile).performClick();
        host.pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        // Item source of the avatar menu has just been clicked. Only the camera path needs a real
        // file: the app picked where the camera should write, so a 300 by 200 PNG is written there
        // as the photo, while the gallery path gets its picture from the picked intent's Uri.
        if (source == 0) {
            // The camera writes its picture to the newest file the app made for it.
            File[] files = new File(app.getCacheDir(), "avatar").listFiles();
            // Sorting by name and taking the last entry depends on the app's file names sorting in
            // creation order; if the directory holds no file, files[files.length - 1] throws.
            Arrays.sort(files);
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", files[files.length - 1]);
        }
        // Delivers RESULT_OK for the intent the app started; asked must equal that intent or no
        // started activity matches, which is why callers build the exact chooser or capture
        // intent.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, picked);
        assertTrue(host.waitForScreen(CropActivity.class, 5000));

        // The crop screen's result is read from its shadow and passed back under the crop screen's
        // own intent, so the main activity takes it as the answer to the crop it started.
        CropActivity crop = (CropActivity) host.current();
        crop.findViewById(R.id.btnCropDone).performClick();
        Intent cropped = shadowOf(crop).getResultIntent();
        host.pump();
        shadowOf(main).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), cropped);
        // Waits until the server both received a new editProfile request and holds the same avatar
        // path the app stored, so the upload and the local update have both finished.
        assertTrue(host.waitFor(() -> server.received("editProfile").size() > sent && server.dispatcher().driver()
                .optString("avatar").equals(AppSettings.getInstance(app).getUserInfo().getAvatar()), 10000));
    }

    @Test
    public void newAvatarFromTheGalleryOrTheCameraReachesTheServerAndIsShown() throws Exception {
        // Both permissions are granted up front so neither the gallery nor the camera path stops
        // at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "picked.png");
        // A 300 by 200 PNG in the cache plays the gallery picture; its file Uri is the picked
        // result.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);

        ImageView avatar = main.findViewById(R.id.imvAvatarEditProfile);
        // The stored avatar, as loaded from the stand-in's image server.
        assertTrue(host.waitFor(() -> avatar.getDrawable() != null, 5000));
        // Kept to prove a new drawable replaces it once the change is done.
        Drawable before = avatar.getDrawable();
        changeAvatar(1, Intent.createChooser(new Intent(Intent.ACTION_PICK).setType("image/*"), "Select Picture"),
                new Intent().setData(Uri.fromFile(picture)));
        // The stored avatar is now a server path that carries the driver id d1.
        assertTrue(AppSettings.getInstance(app).getUserInfo().getAvatar().startsWith("/images/avatar/d1-"));
        assertNotSame(before, avatar.getDrawable());
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);

        String fromGallery = AppSettings.getInstance(app).getUserInfo().getAvatar();
        // Source 0 is the camera; its result has no data intent, since the picture was written to
        // the file the app supplied.
        changeAvatar(0, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), null);
        // A second upload yields a different stored path, so each change gets its own name.
        assertNotEquals(fromGallery, AppSettings.getInstance(app).getUserInfo().getAvatar());
    }

    @Test
    public void navigationSettingChangesWhatTheTripScreensRead() throws Exception {
        // The setting starts as manual; clicking its row opens SettingNavigatorActivity.
        assertEquals(app.getString(R.string.manual), text(R.id.tvInAppNavigation));
        main.findViewById(R.id.llInAppNavigation).performClick();
        assertTrue(host.waitForScreen(SettingNavigatorActivity.class, 5000));
        SettingNavigatorActivity setting = (SettingNavigatorActivity) host.current();
        setting.findViewById(R.id.rdbAuto).performClick();
        // Leaving with back is enough for the choice to take effect: no save button is pressed.
        setting.onBackPressed();
        assertTrue(host.waitForScreen(QUpMainActivity.class, 5000));

        // Mode 1 is what choosing auto stores in AppSettings, and back on the profile the row
        // shows the auto label.
        assertEquals(1, AppSettings.getInstance(app).getNavigationMode());
        assertEquals(app.getString(R.string.auto), text(R.id.tvInAppNavigation));
    }

    @Test
    public void passwordChangeIsSentOnlyWhenConfirmed() throws Exception {
        main.findViewById(R.id.btnChangePass).performClick();
        assertTrue(host.waitForScreen(ChangePasswordActivity.class, 5000));
        ChangePasswordActivity change = (ChangePasswordActivity) host.current();
        ((EditText) change.findViewById(R.id.edtOldPassword)).setText("secret1");
        ((EditText) change.findViewById(R.id.edtNewPassword)).setText("n3w-pass");
        ((EditText) change.findViewById(R.id.edtConfirmPassword)).setText("n3w-typo");
        // The confirmation differs from the new password, so saving must stop in the app with the
        // mismatch toast.
        change.findViewById(R.id.btnSavePassword).performClick();
        host.pump();
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        // No changePassword request at all shows the check runs before anything is sent.
        assertTrue(server.received("changePassword").isEmpty());

        ((EditText) change.findViewById(R.id.edtConfirmPassword)).setText("n3w-pass");
        // With matching fields the change is sent and the screen closes back to the main activity.
        change.findViewById(R.id.btnSavePassword).performClick();
        assertTrue(host.waitForScreen(QUpMainActivity.class, 10000));
        // The new password must reach all three places: the server's driver record, the device
        // database and the user info in AppSettings.
        assertEquals("n3w-pass", server.dispatcher().driver().optString("password"));
        assertEquals("n3w-pass", DeviceDatabase.getInstance(app).getPass());
        assertEquals("n3w-pass", AppSettings.getInstance(app).getUserInfo().getPassword());
    }
}
