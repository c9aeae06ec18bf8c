/*
 * Exercises the hardware-meter flow for a signed-in driver whose fleet settings turn on
 * hardwareMeter and forceMeter. Before each test, the device settings are cleared of any meter,
 * one paired device is registered with Robolectric's Bluetooth adapter, and the driver is left on
 * the main screen. Centrodyne tests drive the meter through BtMeterApplication.setMeter. Pulsar
 * tests reach into the service for its BluetoothSocket, then feed bytes to its input or read what
 * the app wrote. Checks cover the meter screen's texts, the server's recorded events and the
 * stored booking and receipt, waiting through driver.await.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.pickup.SignedInDriver;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;

import dispatch.DispatchServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppSettings;
import unnamed.DeviceDatabase;
import unnamed.DialogUtils;
import unnamed.MapApiClient;
import unnamed.Receipt;

/** The meter screen, a Centrodyne on the SDK stand-in and a Pulsar on Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class HardwareMeterFragmentTest {

    /**
     * Address of the one paired device, which the Pulsar and Centrodyne tests pass straight to
     * connectHardware.
     */
    private static final String METER = "00:11:22:33:44:55";

    private SignedInDriver driver;
    private DispatchServer server;
    private QUpMainActivity main;
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

    /** Driver d1 of a fleet whose trips the meter must drive is on the main screen; one meter is paired. */
    @Before
    public void signIn() throws Exception {
        // The device settings outlive a test: no meter was connected before this one.
        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication()).addHWAddress(null, false);
        // Starts at Centrodyne type 0; picking the 620 radio must turn it into 1, as the first
        // test checks.
        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication()).addCentrodyneType(0);
        driver = new SignedInDriver(new JSONObject().put("hardwareMeter", true).put("forceMeter", true));
        server = driver.server;
        MapApiClient.webServiceUrl = server.getBaseUrl();
        main = (QUpMainActivity) driver.host.current();
        BluetoothDevice meter = ShadowBluetoothDevice.newInstance(METER);
        shadowOf(meter).setName("Meter 1");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(meter));
        // Bluetooth starts enabled; the first test turns it off to go through the enable request.
        shadowOf(bluetooth).setEnabled(true);
    }

    @After
    public void stop() throws Exception {
        // Any message still showing is closed through DialogUtils before the driver stops.
        DialogUtils.closeMessage();
        driver.stop();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** The meter screen from the main screen's menu, which offers it to a fleet with a hardware meter. */
    private HardwareMeterFragment openMeterScreen() {
        // The options menu is built and prepared by hand. Prepare decides visibility, and the item
        // must be visible for this fleet.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_hardware_meter).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_hardware_meter);
        // Pumping lets the menu's fragment change run before main_frame is read.
        driver.host.pump();
        return (HardwareMeterFragment) shown();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String string(int id, Object... args) {
        return main.getString(id, args);
    }

    /** The list that the connect button opened shows the paired meter and one found nearby; the driver picks the first. */
    private void pickPairedMeter() {
        driver.host.pump();
        DeviceListActivity list = (DeviceListActivity) driver.host.current();
        ListView devices = list.findViewById(R.id.lvDevices);
        // A second device reported nearby after the list opened makes two rows; the driver picks
        // row 0.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        // The list's result is handed to the main screen as the answer to the list's own intent.
        Intent picked = shadowOf(list).getResultIntent();
        driver.host.pump();
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_OK, picked);
    }

    /** The Pulsar link as the service opened it. */
    private BluetoothSocket pulsarSocket() throws Exception {
        // Reads the service's private hardwareConnection and then its private socket, the
        // Robolectric socket the tests feed and read.
        Field connection = driver.host.service().getClass().getDeclaredField("hardwareConnection");
        connection.setAccessible(true);
        Object link = connection.get(driver.host.service());
        Field socket = link.getClass().getDeclaredField("socket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(link);
    }

    private void connectPulsar() throws Exception {
        driver.host.service().connectHardware(true, METER);
        // Waits until the service reports connection state 3. The tests pass true here for the
        // Pulsar and false for the Centrodyne.
        driver.await(() -> driver.host.service().getHardwareConnectionState() == 3);
    }

    @Test
    public void centrodyneConnectsAfterBluetoothIsTurnedOnAndDispatchHearsIt() throws Exception {
        // With Bluetooth off, Connect must first ask the system to enable it. The test then turns
        // the adapter on and answers RESULT_OK.
        shadowOf(bluetooth).setEnabled(false);
        HardwareMeterFragment screen = openMeterScreen();
        main.findViewById(R.id.radio_centrodyne620).performClick();
        main.findViewById(R.id.btnHWConnect).performClick();
        Intent askBluetooth = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, askBluetooth.getAction());
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(main).receiveResult(askBluetooth, Activity.RESULT_OK, null);
        pickPairedMeter();

        // The status must read hw_connected filled with the Centrodyne name, the button must read
        // Disconnect, and the Pulsar choice must be locked.
        driver.await(() -> text(R.id.tvHWStatus).equals(string(R.string.hw_connected, string(R.string.hw_centrodyne))));
        assertEquals(string(R.string.disconnect), text(R.id.btnHWConnect));
        assertFalse(screen.rdPulsar.isClickable());
        assertEquals(1, DeviceDatabase.getInstance(main).getCentrodyneType());
        driver.await(() -> ((JSONObject) server.lastPayload("hwMeterStatus")).optBoolean("status"));
        // Half a second of looper time lets the service finish. setMeter succeeding is taken as
        // the meter having been enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the service enabled the meter", BtMeterApplication.setMeter(MeterState.VACANT, 0, 0));
    }

    @Test
    public void centrodyneCarriesTheBookingWithTheMetersFareAndExtras() throws Exception {
        String bookId = server.offerBooking();
        main = driver.acceptOffer(bookId);
        driver.host.service().connectHardware(false, METER);
        driver.host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A fix is delivered before the meter starts the trip.
        driver.host.deliverLocation(45.4215, -75.6972);

        // HIRED must bring up drop-off and move the server's booking to status 3.
        assertTrue(BtMeterApplication.setMeter(MeterState.HIRED, 350, 0));
        driver.await(() -> shown() instanceof DropOffFragment);
        assertEquals(3, server.dispatcher().booking(bookId).getInt("status"));

        // VACANT with 1250 and 200 ends the trip. The receipt must show 12.5 and 2, each a
        // hundredth of the value given to the SDK.
        assertTrue(BtMeterApplication.setMeter(MeterState.VACANT, 1250, 200));
        meterFareIsPaid(bookId, 12.5, 2);
    }

    @Test
    public void pulsarCarriesTheBookingWithTheMetersFareAndExtras() throws Exception {
        connectPulsar();
        String bookId = server.offerBooking();
        main = driver.acceptOffer(bookId);
        driver.host.deliverLocation(45.4215, -75.6972);
        BluetoothSocket socket = pulsarSocket();

        // Meter frames are fed in as bytes; the second one's amounts must come out as fare 27.8
        // and extras 6.4.
        shadowOf(socket).getInputStreamFeeder().write("|MS,3,3.50,0,0".getBytes(StandardCharsets.US_ASCII));
        driver.await(() -> shown() instanceof DropOffFragment);
        shadowOf(socket).getInputStreamFeeder().write("|MS,5,27.80,6.40,12.3".getBytes(StandardCharsets.US_ASCII));
        meterFareIsPaid(bookId, 27.8, 6.4);
    }

    /**
     * The meter ended the trip: dispatch priced it from the meter's record (status 6), and the
     * driver's cash payment closes dispatch's receipt with the meter's fare.
     */
    private void meterFareIsPaid(String bookId, double fare, double extras) throws Exception {
        driver.await(() -> shown() instanceof PendingReceiptFragment);
        // A getFleetFareForHW for this booking shows dispatch was asked to price the trip.
        assertEquals(bookId, ((JSONObject) server.lastPayload("getFleetFareForHW")).getString("bookId"));
        assertEquals(6, AppSettings.getInstance(main).getBooking(bookId).getStatus());
        Receipt receipt = AppSettings.getInstance(main).getReceipt(bookId);
        assertEquals(fare, receipt.getFare(), 0.001);
        assertEquals(extras, receipt.getOtherFees(), 0.001);

        main.findViewById(R.id.btnCash).performClick();
        driver.await(() -> driver.host.current() instanceof PaymentCompletedActivity);
        assertEquals(bookId, ((JSONObject) server.lastPayload("payForHardWare")).getString("bookId"));
        // The first server receipt for this booking must be closed with status 1 and carry the
        // meter's amounts.
        JSONObject closed = server.dispatcher().receipts().stream().filter(r -> r.optString("bookId").equals(bookId)).findFirst().get();
        assertEquals(1, closed.getInt("status"));
        assertEquals(fare, closed.getDouble("fare"), 0.001);
        assertEquals(extras, closed.getDouble("otherFees"), 0.001);
    }

    @Test
    public void lostPulsarLinkOffersToTryAgain() throws Exception {
        connectPulsar();
        openMeterScreen();
        assertEquals(string(R.string.disconnect), text(R.id.btnHWConnect));

        // Closing the feeder ends the socket's input. The app must then show hw_lost_connection,
        // turn the button back to Connect, and report status false.
        shadowOf(pulsarSocket()).getInputStreamFeeder().close();
        driver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.hw_lost_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(string(R.string.connect), text(R.id.btnHWConnect));
        // optBoolean defaults to true here, so a payload without a status field also fails the
        // check.
        assertFalse(((JSONObject) server.lastPayload("hwMeterStatus")).optBoolean("status", true));

        // Choosing to try again must open the device list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.host.pump();
        assertTrue(driver.host.current() instanceof DeviceListActivity);
    }

    @Test
    public void inactiveKickOutDisablesThePulsarAndSignsOutOnce() throws Exception {
        connectPulsar();
        BluetoothSocket socket = pulsarSocket();
        // Whatever the app writes to the meter appears on this sink; the loop below collects it
        // across await's rounds.
        InputStream toMeter = shadowOf(socket).getOutputStreamSink();
        StringBuilder written = new StringBuilder();
        server.kickOut("inActive");
        driver.await(() -> {
            try {
                while (toMeter.available() > 0) {
                    written.append((char) toMeter.read());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Waits until the written text contains |CD; the bytes |AK are then fed back on the
            // socket's input.
            return written.indexOf("|CD") >= 0;
        });
        shadowOf(socket).getInputStreamFeeder().write("|AK".getBytes(StandardCharsets.US_ASCII));

        driver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // A short sleep and pump give any repeated disableMeter or kick-out message time to appear
        // before counting.
        Thread.sleep(300);
        driver.host.pump();
        assertEquals(1, server.received("disableMeter").size());
        assertTrue(((JSONObject) server.lastPayload("disableMeter")).getBoolean("status"));
        int kickOuts = 0;
        // Counts every dialog shown so far whose message is kicked_out; exactly one is allowed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(string(R.string.kicked_out))) {
                kickOuts++;
            }
        }
        assertEquals(1, kickOuts);
    }

    @Test
    public void disconnectReturnsToTheChoice() throws Exception {
        connectPulsar();
        HardwareMeterFragment screen = openMeterScreen();
        // The Pulsar radio must already be checked for the connected Pulsar.
        assertTrue(screen.rdPulsar.isChecked());
        main.findViewById(R.id.btnHWConnect).performClick();

        driver.await(() -> text(R.id.btnHWConnect).equals(string(R.string.connect)));
        // After disconnecting, the state is 0, the status shows the disconnect text, the other
        // radios are clickable again, and no dialog is showing.
        assertEquals(0, driver.host.service().getHardwareConnectionState());
        assertEquals(string(R.string.disconnect), text(R.id.tvHWStatus));
        assertTrue(screen.rdCentrodyne700.isClickable());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
