/*
 * Robolectric tests that take a dropped-off booking through its pending receipt and each way of
 * paying it, then check the card form, the signature and the receipt history. dropOff puts the
 * same receipt on the dispatch server and in AppSettings, with the booking it belongs to.
 * openReceipt then posts the drop's ScreenEvent so the main screen shows PendingReceiptFragment.
 * Each test works the UI, waits on the Host with await and checks what the server received and
 * what the app kept. The server is stopped after every test.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.google.gson.Gson;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;

import dispatch.DispatchServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.Booking;
import unnamed.CurrencyUtils;
import unnamed.MagSwiperDevice;
import unnamed.Receipt;
import unnamed.ScreenEvent;
import unnamed.SwiperState;

/** Pending receipt and payment, card entry, signature and the receipt history. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {

    /**
     * Booking id shared by the receipt, the stored booking and every payment request checked
     * below.
     */
    private static final String BOOK = "B100";
    /**
     * A card number that passes validation; the invalid-number test changes only its last digit.
     */
    private static final String VISA = "4111111111111111";

    /**
     * The Robolectric application, taken at construction; AppSettings is read through this
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DispatchServer server;
    private Host host;
    private QUpMainActivity main;

    /** A driver with a stored login and plate, logged in on the main screen. */
    @Before
    public void logIn() throws Exception {
        SignedInDriver driver = new SignedInDriver(null);
        server = driver.server;
        host = driver.host;
        main = (QUpMainActivity) host.current();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Polls condition for up to 10 seconds; on timeout the assertion message is host.describe(),
     * so the failure carries the Host's own account of its state.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(host.describe(), host.waitFor(condition, 10000));
    }

    /** A dropped-off booking with its receipt, on the server and in the app, as the drop leaves them. */
    private void dropOff() throws Exception {
        // The amounts add up: fare 20 plus techFee 0.3 plus tax 2.64 gives total 22.94, the total
        // the receipt shows before any edit.
        JSONObject receipt = new JSONObject("{\"bookId\":\"" + BOOK + "\",\"userId\":\"d1\",\"fleetId\":\"demo\","
                + "\"currencyISO\":\"CAD\",\"fare\":20,\"techFee\":0.3,\"tax\":2.64,\"total\":22.94,\"minimum\":5,"
                + "\"editBasicFare\":true,\"editOtherFees\":true,\"otherFeeActive\":true,\"status\":0,\"qrName\":\"Demo Taxi Pay\","
                + "\"qrImage\":\"" + server.getBaseUrl() + "/images/qr/demo.png\"}");
        // The server needs this receipt so that completing a payment can change its status.
        server.dispatcher().addReceipt(receipt);
        AppSettings settings = AppSettings.getInstance(app);
        // The booking has status 4 and one inactive service with fee 7, the one the subtotal test
        // turns on.
        settings.addBook(Booking.get("{\"bookId\":\"" + BOOK + "\",\"status\":4,\"serviceActive\":true,"
                + "\"services\":[{\"name\":\"Child seat\",\"fee\":7,\"active\":false}],"
                + "\"pickup\":{\"address\":\"Central Station\"},\"destination\":{\"address\":\"City Airport\"}}"));
        // The app's copy is parsed from the same JSON with Gson, so both sides start with
        // identical amounts.
        settings.addReceipt(new Gson().fromJson(receipt.toString(), Receipt.class));
    }

    /** The drop's ScreenEvent: the main screen shows the booking's pending receipt. */
    private View openReceipt() throws Exception {
        dropOff();
        // Posted straight to the main activity, so no trip screens are involved; the wait ends
        // once main_frame holds PendingReceiptFragment.
        main.postEvent(new ScreenEvent(1, BOOK));
        await(() -> shown() instanceof PendingReceiptFragment);
        return shown().getView();
    }

    /**
     * The fragment filling main_frame on the main screen, or null if there is none.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /**
     * Formats an amount as the app formats CAD, so expected strings follow the app's own rounding
     * and layout.
     */
    private String money(double amount) {
        return CurrencyUtils.roundNumber("CAD", amount);
    }

    @Test
    public void cashPaymentSendsTheChangedTipAndReturnsHome() throws Exception {
        View receipt = openReceipt();
        assertEquals(money(22.94), ((TextView) receipt.findViewById(R.id.tvTotalReceipt)).getText().toString());

        ((EditText) receipt.findViewById(R.id.editTip)).setText("500");
        // The tip field reads typed digits as cents: 500 becomes money(5), and the total rises
        // from 22.94 to 27.94.
        assertEquals(money(5), ((EditText) receipt.findViewById(R.id.editTip)).getText().toString());
        assertEquals(money(27.94), ((TextView) receipt.findViewById(R.id.tvTotalReceipt)).getText().toString());
        receipt.findViewById(R.id.btnCash).performClick();

        await(() -> host.current() instanceof PaymentCompletedActivity);
        JSONObject sent = (JSONObject) server.lastPayload("complete");
        // paymentType 1 is cash; the request carries the edited tip and total, the server marks
        // the receipt status 1 and the app drops its booking.
        assertEquals(1, sent.getInt("paymentType"));
        assertEquals(5, sent.getDouble("tip"), 0.001);
        assertEquals(27.94, sent.getDouble("total"), 0.001);
        assertEquals(money(27.94), ((TextView) host.current().findViewById(R.id.tvPaymentTotal)).getText().toString());
        assertEquals(1, server.dispatcher().receipts().stream().filter(r -> r.optString("bookId").equals(BOOK)).findFirst().get().optInt("status"));
        assertNull(AppSettings.getInstance(app).getBooking(BOOK));

        // Done returns to the same main activity, now showing HomeFragment.
        host.current().findViewById(R.id.btnDone).performClick();
        await(() -> host.current() == main && shown() instanceof HomeFragment);
    }

    @Test
    public void qrCodeDialogPaysByQrCode() throws Exception {
        // The QR dialog shows the receipt's qrName in square brackets.
        openReceipt().findViewById(R.id.btnQRcode).performClick();
        host.pump();
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Demo Taxi Pay]", ((TextView) qr.findViewById(R.id.tvQrName)).getText().toString());
        // Confirming the dialog pays with paymentType 9.
        qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> host.current() instanceof PaymentCompletedActivity);
        assertEquals(9, ((JSONObject) server.lastPayload("complete")).getInt("paymentType"));
    }

    @Test
    public void declinedPaymentKeepsTheReceiptOpen() throws Exception {
        // This button sends a complete request the server declines.
        openReceipt().findViewById(R.id.btnApplePay).performClick();

        // Once the request is seen, the short sleep and pump give the app time to handle the
        // reply; the receipt must still be showing and the booking still stored.
        await(() -> server.lastPayload("complete") != null);
        Thread.sleep(300);
        host.pump();
        assertTrue(shown() instanceof PendingReceiptFragment);
        assertEquals(main, host.current());
        assertNotNull(AppSettings.getInstance(app).getBooking(BOOK));
    }

    @Test
    public void subtotalDialogAddsAChosenServiceAndCountsAnEmptiedFareAsZero() throws Exception {
        View receipt = openReceipt();
        // The edit icon opens the subtotal dialog; its services row opens a second dialog listing
        // the booking's services.
        receipt.findViewById(R.id.imEdiSubTotal).performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.llAddlServices).performClick();
        host.pump();

        AlertDialog services = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = services.findViewById(R.id.lvAddiFees);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.addl_name)).setChecked(true);
        // Row 0 is the fee-7 service, ticked above. Confirming closes only the services dialog:
        // the subtotal dialog stays open and now shows the fee 7.
        services.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(dialog.isShowing());
        assertEquals(money(7), ((TextView) dialog.findViewById(R.id.tvAddlServicesFee)).getText().toString());

        EditText fare = dialog.findViewById(R.id.edtFare);
        // The fare is focused and emptied; on confirm an empty fare counts as 0.
        fare.requestFocus();
        fare.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Subtotal is fare 0 plus service 7; the total adds techFee 0.3 and the unchanged tax
        // 2.64, giving 9.94.
        assertEquals(money(7), ((TextView) receipt.findViewById(R.id.tvSubTotal)).getText().toString());
        assertEquals(money(7 + 0.3 + 2.64), ((TextView) receipt.findViewById(R.id.tvTotalReceipt)).getText().toString());
    }

    /**
     * Opens a fresh receipt and presses its card entry button, returning the InputCCActivity the
     * Host then shows.
     */
    private InputCCActivity openCardForm() throws Exception {
        openReceipt().findViewById(R.id.btnInput).performClick();
        await(() -> host.current() instanceof InputCCActivity);
        return (InputCCActivity) host.current();
    }

    /**
     * Fills holder, number, expiry 12/30 and CVV 123; only the number differs between tests.
     */
    private void fill(InputCCActivity form, String number) {
        ((EditText) form.findViewById(R.id.edtCardHolder)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.edtCardNumber)).setText(number);
        ((EditText) form.findViewById(R.id.edtExpDate)).setText("12/30");
        ((EditText) form.findViewById(R.id.edtCVV)).setText("123");
    }

    @Test
    public void cardIsDeclinedUntilTheBillingServiceApprovesIt() throws Exception {
        InputCCActivity form = openCardForm();
        fill(form, VISA);
        shadowOf(form).clickMenuItem(R.id.action_pay);
        // The server declines cards until setCardApproved(true), so the first pay leaves the form
        // open with the decline text.
        await(() -> "The card was declined.".equals(((TextView) form.findViewById(R.id.tvStatus)).getText().toString()));
        JSONObject sent = (JSONObject) server.lastPayload("complete");
        // paymentType 2 is the keyed card; the full number and the booking id are sent.
        assertEquals(2, sent.getInt("paymentType"));
        assertEquals(VISA, sent.getString("creditNumber"));
        assertEquals(BOOK, sent.getString("bookId"));
        assertEquals(form, host.current());

        server.setCardApproved(true);
        shadowOf(form).clickMenuItem(R.id.action_pay);
        // After approval the form finishes with RESULT_OK and shows the approved text.
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(app.getString(R.string.payment_approved), ((TextView) form.findViewById(R.id.tvStatus)).getText().toString());
        // The system hands the card screen's result back to the receipt.
        shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        await(() -> host.current() instanceof PaymentCompletedActivity);
        // Paying by card also drops the stored booking.
        assertNull(AppSettings.getInstance(app).getBooking(BOOK));
    }

    @Test
    public void invalidCardNumberIsRefusedBeforeSending() throws Exception {
        InputCCActivity form = openCardForm();
        // Differs from VISA only in its last digit, so the number fails validation.
        fill(form, "4111111111111112");
        shadowOf(form).clickMenuItem(R.id.action_pay);
        // Sleep and pump give a request time to show up; instead the number field carries an error
        // and the server has received no complete call.
        Thread.sleep(200);
        host.pump();
        assertNotNull(((EditText) form.findViewById(R.id.edtCardNumber)).getError());
        assertTrue(server.received("complete").isEmpty());
    }

    @Test
    public void swipedCardFillsTheFormAndAnEncryptedOnePaysWithItsTrack() throws Exception {
        InputCCActivity form = openCardForm();
        // Each swipe needs the scan button pressed first; swipe returns true once the track is
        // delivered, and its second argument marks the read as encrypted.
        form.findViewById(R.id.btnScanCard).performClick();
        // A bad read, a track without its separators, is reported and fills nothing.
        assertTrue(MagSwiperDevice.swipe("%B" + VISA + " LEE ANN 3012?", false));
        host.pump();
        // The status is the swiper_states entry at ERROR's ordinal, so the array must stay in the
        // enum's order.
        assertEquals(form.getResources().getStringArray(R.array.swiper_states)[SwiperState.ERROR.ordinal()],
                ((TextView) form.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.edtCardNumber)).getText().toString());

        form.findViewById(R.id.btnScanCard).performClick();
        // A well-formed track: the name field, surname then given name split by '/', is shown
        // given name first, and expiry 3012, year then month, becomes 12/30.
        assertTrue(MagSwiperDevice.swipe("%B" + VISA + "^LEE/ANN^3012101000000000?", false));
        host.pump();
        assertEquals(VISA, ((EditText) form.findViewById(R.id.edtCardNumber)).getText().toString());
        assertEquals("ANN LEE", ((EditText) form.findViewById(R.id.edtCardHolder)).getText().toString());
        assertEquals("12/30", ((EditText) form.findViewById(R.id.edtExpDate)).getText().toString());

        form.findViewById(R.id.btnScanCard).performClick();
        assertTrue(MagSwiperDevice.swipe("%B" + VISA + "^LEE/ANN^3012101000000000?", true));
        host.pump();
        // With the encrypted flag the form shows only the first six and last four digits.
        assertEquals("411111******1111", ((EditText) form.findViewById(R.id.edtCardNumber)).getText().toString());
        shadowOf(form).clickMenuItem(R.id.action_pay);
        await(() -> server.lastPayload("complete") != null);
        JSONObject sent = (JSONObject) server.lastPayload("complete");
        // Paying then sends the track data, with the asserted prefix, instead of a card number.
        assertTrue(sent.getString("trackData").startsWith("Shuttle:MagSwipe:"));
        assertFalse(sent.has("creditNumber"));
    }

    @Test
    public void savedSignatureReachesTheServer() throws Exception {
        dropOff();
        // Opens the completion screen straight for BOOK; dropOff ran first so the booking and
        // receipt exist.
        host.open(PaymentCompletedActivity.class, new Intent().putExtra("bookID", BOOK))
                .findViewById(R.id.btnSignature).performClick();
        await(() -> host.current() instanceof SignatureActivity);
        SignatureActivity signature = (SignatureActivity) host.current();
        long now = SystemClock.uptimeMillis();
        // A down at (10,10) and an up at (80,60) draw one stroke, so the signature is not blank
        // when saved.
        signature.viewSignature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.viewSignature.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 80, 60, 0));
        signature.findViewById(R.id.btnSave).performClick();

        await(() -> server.lastPayload("addSignature") != null);
        JSONObject sent = (JSONObject) server.lastPayload("addSignature");
        assertEquals(BOOK, sent.getString("bookId"));
        // The encoded signature must be longer than 100 characters, and the app goes back to the
        // completion screen once it is sent.
        assertTrue(sent.getString("signature").length() > 100);
        await(() -> host.current() instanceof PaymentCompletedActivity);
    }

    @Test
    public void historyListsReceiptsPageByPageAndOpensOne() throws Exception {
        // 25 paid receipts H1 to H25 for d1, with fare 10 + i and total 12 + i.
        for (int i = 1; i <= 25; i++) {
            server.dispatcher().addReceipt(new JSONObject("{\"bookId\":\"H" + i + "\",\"userId\":\"d1\",\"status\":1,"
                    + "\"currencyISO\":\"CAD\",\"fare\":" + (10 + i) + ",\"total\":" + (12 + i) + ",\"time\":\"2024-06-01T10:00:00Z\"}"));
        }
        shadowOf(main).clickMenuItem(R.id.action_receipts);
        await(() -> host.current() instanceof ReceiptActivity);
        ListView list = host.current().findViewById(R.id.lvReceipts);
        // The first page holds 20; selecting row 19, the last loaded, makes the list fetch the
        // next page, after which it holds 28.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        list.setSelection(19);
        await(() -> list.getAdapter().getCount() == 28);

        // Row 0 is H25, the last one added, so its total is 12 + 25 = 37.
        shadowOf(list).performItemClick(0);
        await(() -> host.current() instanceof ReceiptDetailActivity);
        assertEquals("H25", ((TextView) host.current().findViewById(R.id.tvDetailBookId)).getText().toString());
        assertEquals(money(37), ((TextView) host.current().findViewById(R.id.tvDetailTotal)).getText().toString());
    }
}
