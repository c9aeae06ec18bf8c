/*
 * Adds an on/off switch to GestureLayout: isGestureEnabled reports the flag that setGestureEnabled
 * sets, and the flag starts false, so gesture handling stays off until it is enabled.
 */
package unnamed;

import android.content.Context;

/**
 * The touch layer over a map view. While gestures are enabled, GestureLayout moves double taps,
 * long presses and pinches onto the focus point (setCenterCoordinates), so the map zooms around
 * that point rather than around the fingers.
 */
class ChinaBoundaryTouchView extends GestureLayout {
    private boolean gestureEnabled;

    ChinaBoundaryTouchView(Context context) {
        super(context);
    }

    void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }

    @Override
    boolean isGestureEnabled() {
        return gestureEnabled;
    }

    /**
     * Distance in pixels between two points.
     */
    static float distance(float x1, float y1, float x2, float y2) {
        // Math.hypot of the differences, so (0,0) to (3,4) gives 5.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
