/*
 * Owns one Bluetooth socket and one worker thread per connect call. run opens the socket, then
 * loops reading: each read is split into messages, and each message is either parsed into
 * MeterData or passed on as a raw reply. The volatile state field is shared between the caller's
 * thread and the worker. disconnect sets state to 0 before closing the socket, which makes a
 * connect in progress fail and a blocked read end. Writes run on the caller's thread against the
 * same socket.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The link to a Pulsar meter: a Bluetooth serial port (RFCOMM, SPP) carrying ASCII messages that
 * each start with "|", such as the commands "|CE" and "|CD" and the reply "|AK". The meter reports
 * its state as "|MS,status,fare,extra,distance", with status as in MeterData. State 0 is none,
 * 2 connecting, 3 connected. Connecting and reading run on one thread of their own; what happens is
 * reported through the HardwareCallback.
 */
public class HardwareConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final HardwareCallback callback;
    private final String address;
    /**
     * Set only from outside; the device name read from the adapter goes to the callback, not into
     * this field.
     */
    private String name;
    private volatile int state;
    private volatile BluetoothSocket socket;
    private Thread thread;

    public HardwareConnection(HardwareCallback callback, String address) {
        this.callback = callback;
        this.address = address;
    }

    public void connect() {
        // State becomes 2 before the thread starts, so run can detect a disconnect during
        // connecting by state no longer being 2.
        state = 2;
        thread = new Thread(this::run, "HardwareConnection");
        thread.start();
    }

    /**
     * A link that was up is reported lost (14) when its read ends, whether the meter dropped it or
     * disconnect closed it.
     */
    public void disconnect() {
        state = 0;
        // Closing the socket is what ends a blocked connect or read in run.
        close();
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Writes only while connected; a failed write is left to the read, which then ends too.
     */
    public void sendAsciiMessage(String message) {
        if (state != 3) {
            return;
        }
        // Characters outside ASCII are sent as '?'.
        byte[] buffer = message.getBytes(StandardCharsets.US_ASCII);
        try {
            socket.getOutputStream().write(buffer);
            callback.onWrite(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void run() {
        try {
            // Without Bluetooth the adapter is null, and a bad address makes getRemoteDevice
            // throw. Both are caught below as RuntimeException and reported as a failed connect.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            callback.onConnecting(device.getName());
            // Discovery slows a connection down.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            // disconnect ran while connect was blocking, so the link is treated as failed and the
            // socket is closed.
            if (state != 2) {
                throw new IOException("disconnected while connecting");
            }
            state = 3;
            callback.onConnected(device.getName());
        } catch (IOException | RuntimeException e) {
            state = 0;
            close();
            callback.onConnectFailed();
            return;
        }
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at end of stream.
            while ((length = in.read(buffer)) > 0) {
                // One read may hold several messages: each starts at a "|".
                for (String reply : new String(buffer, 0, length, StandardCharsets.US_ASCII).split("(?=\\|)")) {
                    onReply(reply.trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            // The meter dropped the link, disconnect closed it, or a reply could not be read.
        }
        state = 0;
        close();
        callback.onConnectionLost();
    }

    private void onReply(String reply) {
        if (reply.startsWith("|MS,")) {
            // For example, "|MS,1,5.50,0.80,2.3" gives status 1, money 5.50, extra 0.80 and
            // distance 2.3. Missing fields or non-numbers throw, which ends the read loop and is
            // reported as a lost link.
            String[] fields = reply.split(",");
            MeterData data = new MeterData();
            data.setCarStatus(Integer.parseInt(fields[1]));
            data.setMoney(Double.parseDouble(fields[2]));
            data.setExtra(Double.parseDouble(fields[3]));
            data.setDistance(Double.parseDouble(fields[4]));
            callback.onMeterData(data);
        } else if (!reply.isEmpty()) {
            callback.onRead(reply);
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
