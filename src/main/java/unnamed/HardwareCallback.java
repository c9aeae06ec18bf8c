/*
 * Turns each HardwareConnection event into a Message on the given Handler. Callbacks raised on the
 * connection's own thread are therefore handled on the handler's thread, in the order they were
 * sent. The what codes and obj payloads are the whole contract with that handler.
 */
package unnamed;

import android.os.Handler;

/**
 * Hands what a HardwareConnection reports to the service's handler, as messages: 11 connecting and
 * 12 connected (obj: the device name), 13 connect failed, 14 connection lost, 21 a reply read
 * (obj: such as "|AK"), 22 a command written (obj: its bytes), 23 a meter reading (obj: MeterData,
 * posted on the bus as it is).
 */
public class HardwareCallback {
    private final Handler handler;

    public HardwareCallback(Handler handler) {
        this.handler = handler;
    }

    void onConnecting(String name) {
        handler.obtainMessage(11, name).sendToTarget();
    }

    void onConnected(String name) {
        handler.obtainMessage(12, name).sendToTarget();
    }

    void onConnectFailed() {
        handler.obtainMessage(13).sendToTarget();
    }

    void onConnectionLost() {
        handler.obtainMessage(14).sendToTarget();
    }

    void onRead(String reply) {
        handler.obtainMessage(21, reply).sendToTarget();
    }

    /**
     * The buffer array itself becomes the message's obj.
     */
    void onWrite(byte[] buffer) {
        handler.obtainMessage(22, buffer).sendToTarget();
    }

    void onMeterData(MeterData data) {
        handler.obtainMessage(23, data).sendToTarget();
    }
}
