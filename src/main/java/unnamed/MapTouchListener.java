/*
 * Listener for map touch down, move and up; only move receives the event.
 */
package unnamed;

import android.view.MotionEvent;

interface MapTouchListener {
    void onMapTouchDown();

    void onMapTouchMove(MotionEvent event);

    void onMapTouchUp();
}
