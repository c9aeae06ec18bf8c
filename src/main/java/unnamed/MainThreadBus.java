/*
 * Otto bus wrapper that delivers posts on the main thread. A post made on the main thread goes
 * straight to the wrapped bus; posts from other threads are queued on a main-looper Handler and
 * delivered later. Registration is forwarded unchanged.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {
    private final Bus bus;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainThreadBus(final Bus bus) {
        if (bus == null) {
            throw new NullPointerException("bus must not be null");
        }
        this.bus = bus;
    }

    @Override
    public void register(Object object) {
        bus.register(object);
    }

    @Override
    public void unregister(Object object) {
        try {
            // Otto throws IllegalArgumentException for an object that is not registered; it is
            // printed and ignored, so a repeated unregister does not crash.
            bus.unregister(object);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            mainHandler.post(new PostRunnable(event));
        }
    }

    class PostRunnable implements Runnable {
        final Object event;

        PostRunnable(final Object event) {
            this.event = event;
        }

        @Override
        public void run() {
            bus.post(event);
        }
    }
}
