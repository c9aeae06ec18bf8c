/*
 * An immutable result handed to a SocketResponseListener, built only through the four static
 * factories.
 */
package unnamed;

import org.json.JSONObject;

/**
 * The outcome of one socket request. Only a success carries the server's reply as its model; an
 * error carries its message and a time-out the request's log info.
 */
public class SocketResponse {
    private final String event;
    private final boolean success;
    /**
     * The model's type depends on the factory: the reply object for success, a String for either
     * error, and a JSONObject for a time-out. Callers must check isSuccess before casting it.
     */
    private final Object model;

    private SocketResponse(String event, boolean success, Object model) {
        this.event = event;
        this.success = success;
        this.model = model;
    }

    public static SocketResponse success(Object model) {
        // A success carries no event name, so toString prints only "success " followed by the
        // model.
        return new SocketResponse(null, true, model);
    }

    public static SocketResponse error(String event, String message) {
        return new SocketResponse(event, false, message);
    }

    public static SocketResponse error(String event, Throwable error) {
        // The Throwable is kept only as its text, for example "java.io.IOException: closed".
        return new SocketResponse(event, false, String.valueOf(error));
    }

    public static SocketResponse timeout(String event, JSONObject info) {
        return new SocketResponse(event, false, info);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getModel() {
        return model;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failure " + event + " ") + model;
    }
}
