/*
 * Robolectric tests of the report area: the earnings summary on the main screen, the booking
 * report with its paging and e-mail, the settlement history, and the balance screen. Setup signs
 * in driver d1 and keeps the server, application, Host and main activity in fields. Tests add
 * closed trips to the server with addTrips before opening a screen, since the screens load from
 * the server when shown. showReport opens the report from the main menu, and queryReport goes on
 * to the report form. Paging is driven by calling onScroll by hand and checking the offset or
 * number of server requests.
 */
package com.mivitra.taxidriver.client.feature.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.Host;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;
import com.mivitra.taxidriver.client.feature.credit.TopUpActivity;

import dispatch.DispatchServer;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.DateFormatUtils;
import unnamed.ScreenEvent;

/** The earnings summary, the booking report, the settlement history and the balance on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverApplication.class)
public class ReportFragmentTest {

    private DispatchServer server;
    private Application app;
    private Host host;
    private QUpMainActivity main;

    /** Driver d1 signed in before with car v1; the app starts from its launcher and opens the report. */
    @Before
    public void openReport() throws Exception {
        SignedInDriver driver = new SignedInDriver(null);
        server = driver.server;
        app = driver.app;
        host = driver.host;
        main = (QUpMainActivity) host.current();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Closed trips of d1, one a day from the given day of July 2024. */
    private void addTrips(int count, int paymentType) throws Exception {
        // bookId is T, the payment type, then i in two digits, so type 1 and type 2 trips never
        // collide: type 1 with i 3 gives T103. The day is i % 28 + 1, so a 29th trip wraps back to
        // day 1; every trip has fare and total 10.
        for (int i = 0; i < count; i++) {
            server.dispatcher().addReceipt(new JSONObject(String.format(Locale.US, "{\"bookId\":\"T%d%02d\",\"userId\":\"d1\","
                    + "\"status\":1,\"fare\":10,\"total\":10,\"currencyISO\":\"CAD\",\"paymentType\":%d,"
                    + "\"time\":\"2024-07-%02dT10:00:00Z\"}", paymentType, i, paymentType, i % 28 + 1)));
        }
    }

    private void showReport() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_report);
        // The tests take the cab spinner reading CAD as the sign the summary has loaded; waiting
        // on it keeps them from reading empty views.
        assertTrue(host.waitFor(() -> main.findViewById(R.id.spinnerTextCab) != null
                && "CAD".equals(((TextView) main.findViewById(R.id.spinnerTextCab)).getText().toString()), 10000));
    }

    /**
     * Start and end are typed in the form's yyyy/MM/dd HH:mm layout before the view button is
     * pressed; the caller waits for whichever outcome it expects.
     */
    private ReportActivity queryReport(String from, String to) throws Exception {
        showReport();
        main.findViewById(R.id.tvBookingDetails).performClick();
        assertTrue(host.waitForScreen(ReportActivity.class, 5000));
        ReportActivity report = (ReportActivity) host.current();
        ((TextView) report.findViewById(R.id.tvStartDate)).setText(from);
        ((TextView) report.findViewById(R.id.tvEndDate)).setText(to);
        report.findViewById(R.id.btnViewReport).performClick();
        return report;
    }

    @Test
    public void summaryShowsTodaysTrips() throws Exception {
        // The trip is stamped with today's time in the app's pickup format, so it counts in the
        // summary; paymentType 1 is cash, so its total 22, fare 20 plus tip 2, shows as 22.00 cash
        // received.
        server.dispatcher().addReceipt(new JSONObject("{\"bookId\":\"T1\",\"userId\":\"d1\",\"status\":1,\"fare\":20,\"tip\":2,"
                + "\"total\":22,\"currencyISO\":\"CAD\",\"paymentType\":1,\"time\":\"" + DateFormatUtils.formatDatePickUpTime(new Date()) + "\"}"));
        showReport();
        assertEquals("1", ((TextView) main.findViewById(R.id.tvTotalRides)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tvCashReceived)).getText().toString().contains("22.00"));
    }

    @Test
    public void reportQueryListsItsBookingsAndPagesOn() throws Exception {
        // 25 trips on days 1 to 25, all inside the queried range.
        addTrips(25, 1);
        queryReport("2024/07/01 00:00", "2024/07/28 23:59");
        assertTrue(host.waitForScreen(ReportDetailActivity.class, 10000));
        ReportDetailActivity detail = (ReportDetailActivity) host.current();
        ListView list = detail.findViewById(R.id.lvAllReport);
        // The first page holds 20; onScroll with first 0, visible 20 and total 20 reads as
        // reaching the end, so the next page is requested at offset 20 and brings the other 5.
        assertEquals(20, list.getAdapter().getCount());

        detail.onScroll(list, 0, 20, 20);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 25, 10000));
        assertEquals(20, new JSONObject(server.lastPayload("listTicketsReport").toString()).getInt("offset"));
    }

    @Test
    public void emptyPeriodSaysNoResult() throws Exception {
        // A range with no trips gives the no-result toast and the form stays on screen.
        ReportActivity report = queryReport("2023/01/01 00:00", "2023/01/02 23:59");
        assertTrue(host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() == report);
    }

    @Test
    public void reportIsMailedOnlyToAValidAddress() throws Exception {
        // The range covers the day of the stored trips, so the detail screen opens with results.
        queryReport("2024/05/02 00:00", "2024/05/03 23:59");
        assertTrue(host.waitForScreen(ReportDetailActivity.class, 10000));
        ReportDetailActivity detail = (ReportDetailActivity) host.current();

        shadowOf(detail).clickMenuItem(R.id.action_email);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText("alex.example.com");
        // An address with no @ is refused with the invalid e-mail toast and nothing is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(app.getString(R.string.invalidate_email), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastPayload("sendMailApp"));

        shadowOf(detail).clickMenuItem(R.id.action_email);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtEmailTo)).setText("alex@example.com");
        // A valid address sends sendMailApp with it and shows the confirmation toast naming it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> app.getString(R.string.send_report_ok, "alex@example.com").equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("alex@example.com", new JSONObject(server.lastPayload("sendMailApp").toString()).getString("email"));
    }

    @Test
    public void balanceScreenShowsTheDeposit() throws Exception {
        // ScreenEvent 10 opens the balance screen, which must show a balance containing 25.50 once
        // loaded.
        main.postEvent(new ScreenEvent(10));
        assertTrue(host.waitForScreen(TopUpActivity.class, 5000));
        TextView balance = host.current().findViewById(R.id.tvBalance);
        assertTrue(host.waitFor(() -> balance.getText().toString().contains("25.50"), 10000));
    }

    /** With a trip of payment type 2 on each first day of July, opens the settlements and scrolls past 20. */
    private SettlementActivity scrollSettlements(int days) throws Exception {
        // Type 2 trips feed the settlements; the first page must hold exactly 20, and the
        // hand-called onScroll then asks for the next.
        addTrips(days, 2);
        showReport();
        main.findViewById(R.id.tvSettlement).performClick();
        assertTrue(host.waitForScreen(SettlementActivity.class, 10000));
        SettlementActivity settlement = (SettlementActivity) host.current();
        ListView list = settlement.findViewById(R.id.lvAllSettlement);
        assertEquals(20, list.getAdapter().getCount());
        settlement.onScroll(list, 0, 20, 20);
        return settlement;
    }

    @Test
    public void settlementsPageOn() throws Exception {
        ListView list = scrollSettlements(25).findViewById(R.id.lvAllSettlement);
        // One settlement a day: the 25 days above and 2024-05-02 from the stored trips.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 26, 10000));
    }

    @Test
    public void settlementsEndOnAnEmptyPage() throws Exception {
        // With 2024-05-02 from the stored trips, 20 settlements: a full page, then an empty one.
        SettlementActivity settlement = scrollSettlements(19);
        // The progress bar going away marks the second request as done: two settlementHistory
        // calls, and the count stays 20 because the second page was empty.
        assertTrue(host.waitFor(() -> settlement.findViewById(R.id.pbSettlement).getVisibility() == View.GONE, 10000));
        assertEquals(2, server.received("settlementHistory").size());
        assertEquals(20, ((ListView) settlement.findViewById(R.id.lvAllSettlement)).getAdapter().getCount());
    }
}
