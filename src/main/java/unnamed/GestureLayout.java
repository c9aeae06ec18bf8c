package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * All hooks return false and gestures are disabled by default; behaviour comes from overriding
 * them. The constructor is package-private.
 */
public class GestureLayout extends RelativeLayout  {

    private MultiTouchDetector touchDetector;
    private Point centerCoordinates;

    GestureLayout(Context context) {
        super(context);
        initTouchDetector();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The preview sees every event, even when gestures are disabled.
        boolean wasHandled = onTouchPreview(ev);
        if (isGestureEnabled()) {
            int type = touchDetector.detectGesture(ev);
                // translateMotionEventToCenter shifts ev in place, so the default dispatch below
                // receives the shifted coordinates.
                if (isMultiPointerAction(type)) {
                    // Move the event so that its pointers are centered on the center coordinates
                    ev = translateMotionEventToCenter(ev, centerCoordinates);
                }
            // handleGestureType is evaluated first, so the gesture hook runs even when the preview
            // already handled the event.
            wasHandled = handleGestureType(type) || wasHandled;
        }
        // Falls back to the default dispatch when the event was not handled.
        return wasHandled || super.dispatchTouchEvent(ev);
    }

    /**
     * Set the center coordinates. Multi touch events are translated so that their
     * pointers are centered on this point.
     *
     * @param centerPoint The central pinch point on the map.
     */
    public void setCenterCoordinates(Point centerPoint) {
        this.centerCoordinates = centerPoint;
    }

    /**
     * Indicates whether gestures are detected and handled by this class.
     *
     * @return a boolean indicating if gestures are enabled.
     */
    boolean isGestureEnabled() {
        // While this returns false, the detector never sees any event.
        return false;
    }

    /**
     * Allows previewing the touch event before it is dispatched.
     *
     * @param motionEvent The current motionEvent fired from the system.
     * @return a boolean indicating if the motion event was handled by the listener.
     */
    boolean onTouchPreview(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Gesture type handlers
     */

    /**
     * A tap gesture occurred.
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onTap() {
        return false;
    }

    /**
     * A quick double tap gesture occurred.
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onDoubleTap() {
        return false;
    }

    /**
     * A pinch zoom gesture occurred
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onPinch() {
        return false;
    }

    /**
     * A long press gesture occurred
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onLongPress() {
        return false;
    }

    /**
     * A swipe gesture occurred
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onSwipe() {
        return false;
    }

    /**
     * A drag gesture occurred
     *
     * @return a boolean indicating if the event was handled
     */
    boolean onDrag() {
        return false;
    }

    /**
     * Shifts the event so the average of its pointers lands on centerCoordinates. Example:
     * pointers (100,200) and (300,400) average to (200,300); a center of (540,960) offsets the
     * event by (340,660). A null center leaves it unchanged. The same instance is returned.
     */
    public static MotionEvent translateMotionEventToCenter(MotionEvent motionEvent, Point centerCoordinates) {
        int pointerCount = motionEvent.getPointerCount();

        float sumX = 0;
        float sumY = 0;
        for (int i = 0; i < pointerCount; i++) {
            sumX += motionEvent.getX(i);
            sumY += motionEvent.getY(i);
        }
        float currentX = sumX / pointerCount;
        float currentY = sumY / pointerCount;

		if (centerCoordinates != null) {
		    float newX = centerCoordinates.x - currentX;
		    float newY = centerCoordinates.y - currentY;
		    motionEvent.offsetLocation(newX, newY);
		}
        return motionEvent;
    }

    // Gesture types as returned by MultiTouchDetector.detectGesture
    private boolean handleGestureType(int type) {
        // The codes match MultiTouchDetector.detectGesture; any other value is unhandled.
        switch (type) {
            case 1:
                return onTap();

            case 2:
                return onDoubleTap();

            case 3:
                return onSwipe();

            case 4:
                return onLongPress();

            case 5:
                return onPinch();

            case 6:
                return onDrag();

            default:
                return false;
        }
    }

    /**
     * Double tap, long press and pinch are the types whose events are recentred.
     */
    static boolean isMultiPointerAction(int type) {
        switch (type) {
            case 2:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }

    private void initTouchDetector() {
        touchDetector = new MultiTouchDetector();
    }
}
