/*
 * Wraps one socket emit. The payload, event name and listener are fixed, while the mode, retry
 * count and three timestamps change as the request is sent, acknowledged, answered and resent.
 * Each timestamp starts at 0 and is set to the current time when send, call or received runs.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Ack;

/**
 * One event to emit with its payload and the listener for its reply. The mode tells
 * QUPService.callSocketAbstract how to send it (0 is a plain callSocket). The request is also the
 * emit's acknowledgement, and it keeps its send, ack and reply times for the time-out log.
 *
 * Two requests are equal when they have the same action, the same payload text and the same
 * listener, so a resent request replaces its parked copy in pendingRequests while requests for
 * other data or other screens stay apart. Mode and retry count change while a request is parked,
 * so they take no part in equality.
 */
public class SocketRequest implements Ack {
    /** Resends after the first time-out before the caller is told. */
    private static final int MAX_RETRY = 2;
    /** Wait for the reply to a resent request. */
    private static final long TIME_RETRY = 10000;

    private final Object object;
    private final String action;
    private final SocketResponseListener listener;
    private int mode;
    /**
     * Counts resends and only ever goes up.
     */
    private int retry;
    private long sentTime;
    private long ackTime;
    private long receivedTime;

    public SocketRequest(Object object, String action, SocketResponseListener listener) {
        this.object = object;
        this.action = action;
        this.listener = listener;
    }

    public SocketRequest(String action, SocketResponseListener listener) {
        this(null, action, listener);
    }

    public SocketRequest(String action, int mode, SocketResponseListener listener) {
        this(null, action, listener);
        this.mode = mode;
    }

    public Object getObject() {
        return object;
    }

    public String getAction() {
        return action;
    }

    public SocketResponseListener getListener() {
        return listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean hasRetry() {
        return retry > 0;
    }

    public void setRetry() {
        retry++;
    }

    /**
     * With MAX_RETRY at 2: after the first setRetry, retry is 1, hasRetry is true and isOverRetry
     * is false. After the second, retry is 2 and isOverRetry turns true.
     */
    public boolean isOverRetry() {
        return retry >= MAX_RETRY;
    }

    public long getTimeRetry() {
        // Every request and every resend gets the same 10 seconds.
        return TIME_RETRY;
    }

    public void send() {
        sentTime = System.currentTimeMillis();
    }

    public void received(Object data) {
        // Only the arrival time is recorded; the reply data itself is not stored.
        receivedTime = System.currentTimeMillis();
    }

    /** The server acknowledged the emit. */
    @Override
    public void call(Object... args) {
        ackTime = System.currentTimeMillis();
    }

    /** Writes what is known of this request into the time-out log entry. */
    public void timeout(JSONObject info) {
        try {
            info.put("event", action);
            info.put("mode", mode);
            info.put("retry", retry);
            info.put("sentTime", sentTime);
            // A timestamp of 0 means that step never happened, so these two flags tell an
            // unacknowledged emit apart from one that was acknowledged but never answered.
            info.put("acknowledged", ackTime > 0);
            info.put("replied", receivedTime > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SocketRequest)) return false;
        SocketRequest other = (SocketRequest) o;
        // The listener is compared by identity, and the action and payload by their text. Two
        // JSONObject payloads with the same content in the same key order therefore count as
        // equal.
        return listener == other.listener
                && String.valueOf(action).equals(String.valueOf(other.action))
                && String.valueOf(object).equals(String.valueOf(other.object));
    }

    @Override
    public int hashCode() {
        // The listener is left out of the hash. This stays consistent with equals, because equal
        // requests still share the same action and payload text.
        return 31 * String.valueOf(action).hashCode() + String.valueOf(object).hashCode();
    }
}
