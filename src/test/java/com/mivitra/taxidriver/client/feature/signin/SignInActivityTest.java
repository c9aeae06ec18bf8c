/*
 * Tests SignInActivity against a fresh local DispatchServer in each test. open() points Host at
 * the server with the test's fleet and password flag, stores regBy in DeviceDatabase, then opens
 * the activity directly. Input goes through type() and click(); click() pumps the looper after
 * every tap. Assertions cover the next screen, the payloads the server recorded, and what
 * AppSettings and DeviceDatabase hold afterwards.
 */
package com.mivitra.taxidriver.client.feature.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;

import dispatch.DispatchServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.DeviceDatabase;

/** Sign-in and forgot password, through QUPService and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;
    /**
     * The screen opened by open(). type() and click() use it rather than host.current(), so they
     * keep reaching sign-in even while another screen starts.
     */
    private SignInActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer();
        // No Host is made here, because useServer needs each test's own fleet settings first;
        // open() creates it.
        server.start(0);
    }

    @After
    public void stopServer() throws Exception {
        // The Host stays null when a test fails before calling open(); in that case only the
        // server is stopped.
        if (host != null) {
            host.service().disconnect();
        }
        server.stop();
    }

    /** The sign-in screen as a fleet check of this fleet leaves it. */
    private void open(String fleetId, boolean passwordRequired, int regBy) {
        Host.useServer(server.getBaseUrl(), fleetId, passwordRequired);
        // Stored before the activity is created so the screen starts in the matching mode. With
        // the "names" fleet, regBy 1 hides tvCountryCode and sends registerUsername; regBy 0 sends
        // register.
        DeviceDatabase.getInstance(app).addRegBy(regBy);
        host = new Host();
        activity = host.open(SignInActivity.class, new Intent());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A tap; ButterKnife takes the next one only after the main looper has run. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Polls describe() for up to 10 s and returns false on timeout instead of throwing. Callers
     * wrap it in assertTrue so that a failure prints the screen.
     */
    private boolean shows(String text) throws InterruptedException {
        return host.waitFor(() -> host.describe().contains(text), 10000);
    }

    @Test
    public void phoneAndPasswordReachTheNextScreen() throws Exception {
        open("demo", true, 0);
        type(R.id.phone, "613 555 0123");
        type(R.id.edtPassword, "secret1");
        // Ticks the terms. Sending without this is refused on the device, as the empty-phone test
        // shows.
        click(R.id.llTOU);
        click(R.id.btn_send);
        assertTrue(host.describe(), host.waitForScreen(SelectCarActivity.class, 15000));
        assertEquals("d1", AppSettings.getInstance(app).getUserInfo().getUserId());
        // The server gets the typed "613 555 0123" in E.164 form, +16135550123, while
        // DeviceDatabase keeps the number exactly as typed.
        assertEquals("+16135550123", ((JSONObject) server.lastPayload("register")).getString("phone"));
        assertEquals("613 555 0123", DeviceDatabase.getInstance(app).getPhoneNumberAndCountry()[0]);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        open("demo", true, 0);
        type(R.id.phone, "6135550123");
        type(R.id.edtPassword, "wrong");
        click(R.id.llTOU);
        click(R.id.btn_send);
        assertTrue(host.describe(), shows("Incorrect password."));
        assertTrue(host.current() instanceof SignInActivity);
        assertNull(AppSettings.getInstance(app).getUserInfo());
    }

    @Test
    public void emptyPhoneOrUntickedTermsAreRefusedBeforeSending() throws Exception {
        open("demo", true, 0);
        type(R.id.edtPassword, "secret1");
        // First round: the terms are ticked but the phone is empty, so the phone error shows.
        click(R.id.llTOU);
        click(R.id.btn_send);
        assertEquals(app.getString(R.string.input_phone_error), ShadowToast.getTextOfLatestToast());
        type(R.id.phone, "6135550123");
        // A second tap on llTOU unticks the terms, so this time the phone check passes and the
        // terms error shows.
        click(R.id.llTOU);
        click(R.id.btn_send);
        assertEquals(app.getString(R.string.accept_terms_error), ShadowToast.getTextOfLatestToast());
        // The predicate is never true, so this only waits 300 ms, giving any stray request time to
        // reach the server before the empty check.
        host.waitFor(() -> false, 300);
        assertTrue(server.received("register").isEmpty());
    }

    @Test
    public void userNameFleetAsksForTheSmsCodeThenSignsIn() throws Exception {
        open("names", true, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tvCountryCode).getVisibility());
        type(R.id.phone, "kim");
        type(R.id.edtPassword, "secret3");
        click(R.id.llTOU);
        click(R.id.btn_send);
        // The first send with regBy 1 posts registerUsername and reveals the SMS code field. The
        // code is then read from the server's dispatcher and submitted with a second tap on
        // btn_send.
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.edtVerifyCode).getVisibility() == View.VISIBLE, 10000));
        assertEquals("kim", ((JSONObject) server.lastPayload("registerUsername")).getString("username"));
        type(R.id.edtVerifyCode, server.dispatcher().smsCode());
        click(R.id.btn_send);
        assertTrue(host.describe(), host.waitFor(() -> !(host.current() instanceof SignInActivity), 15000));
        assertEquals("d3", AppSettings.getInstance(app).getUserInfo().getUserId());
    }

    @Test
    public void passwordAskedByTheServerIsShown() throws Exception {
        open("demo", false, 0);
        // With the password flag off, the field starts hidden. The server's reply shows it and
        // also sets the flag in DeviceDatabase.
        assertEquals(View.GONE, activity.findViewById(R.id.edtPassword).getVisibility());
        type(R.id.phone, "6135550123");
        click(R.id.llTOU);
        click(R.id.btn_send);
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.edtPassword).getVisibility() == View.VISIBLE, 10000));
        assertTrue(DeviceDatabase.getInstance(app).isPasswordRequire());
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        open("demo", true, 0);
        click(R.id.tvForgotPass);
        // tvForgotPass swaps the sign-in form for the llForgot panel. Once the reset reply
        // arrives, llSignIn is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llForgot).getVisibility());
        type(R.id.edtPhoneForgot, "6135550123");
        click(R.id.btnSubmitForgot);
        assertTrue(host.describe(), shows("Password reset instructions were sent to +16135550123"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSignIn).getVisibility());
    }

    @Test
    public void privacyLinkOpensThePolicy() throws Exception {
        open("demo", true, 0);
        click(R.id.tvPrivacy);
        assertTrue(host.waitForScreen(TermOfUseActivity.class, 5000));
        assertTrue(host.describe(), host.describe().contains(app.getString(R.string.privacy_policy_text)));
    }
}
