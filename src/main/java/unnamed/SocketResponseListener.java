/*
 * A single callback for every outcome; the response's isSuccess tells the outcomes apart.
 */
package unnamed;

/**
 * Receives the outcome of a SocketRequest: the event name and its reply, error or time-out.
 */
public interface SocketResponseListener {
    void onSocketAbstractResponse(String event, SocketResponse response);
}
