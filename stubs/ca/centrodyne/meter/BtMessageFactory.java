package ca.centrodyne.meter;

import android.content.Context;

/**
 * Stand-in for the Centrodyne meter SDK (not served): the commands the app sends to the meter that
 * BtMeterApplication holds. A command to a meter that is not connected is dropped, as a write to a
 * closed Bluetooth link would be.
 */
public final class BtMessageFactory {

    private BtMessageFactory() {
    }

    /** Gives the meter a context to broadcast through, for an app that does not extend BtMeterApplication. */
    public static void init(Context context) {
        BtMeterApplication.getAppInstance().attach(context);
    }

    /** Lets the driver use the meter. */
    public static void enableMeter() {
        BtMeterApplication.getAppInstance().setEnabled(true);
    }

    /** Locks the meter: it refuses a hire until it is enabled again. */
    public static void disableMeter() {
        BtMeterApplication.getAppInstance().setEnabled(false);
    }

    /** The meter answers with "centrodyne.receivedMeterStatus", then its state. */
    public static void getMeterStatus() {
        BtMeterApplication.getAppInstance().reportStatus();
    }
}
