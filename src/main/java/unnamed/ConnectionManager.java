/*
 * Every method, the constructor included, has an empty body, so creating, starting, resuming or
 * destroying it has no effect and the listener is never called.
 */
package unnamed;

import android.content.Context;

/**
 * The link to a partner's in-car system, which reports to a RideCarListener. QUPService opens it
 * only for the partner builds; this build is none of them, so no job starts it and it holds no
 * connection.
 */
public class ConnectionManager {

    public ConnectionManager(Context context, RideCarListener listener) {
    }

    public void startConnection() {
    }

    public void resumeConnection() {
    }

    public void destroyConnection() {
    }
}
