/*
 * Turns touch events into gesture codes from the action, pointer count, the newest timestamp per
 * action and two-pointer distances, keeping that state across calls until a lift or cancel resets
 * it.
 */
package unnamed;

import android.util.SparseArray;
import android.view.MotionEvent;

class MultiTouchDetector {

    /**
     * Keyed by masked action; only the newest time per action is kept.
     */
    private SparseArray<Long> actionTimes = new SparseArray<>();
    private Long lastTapTime;
    private float pinchDistance;
    private float previousPinchDistance;

    // Returns the gesture type: 0 ignore, 2 double tap, 3 swipe, 4 long touch, 5 pinch, 6 drag
    int detectGesture(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int numPointers = motionEvent.getPointerCount();

        // Stored before the switch, so an ACTION_UP's own time is what reset copies into
        // lastTapTime.
        actionTimes.put(action, System.currentTimeMillis());
        int type = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                // With no earlier lift lastTap is 0, so the gap is far above 150 and a first tap
                // never counts as double. Example: previous lift at 1000 ms, this press at 1120
                // ms, gap 120, type 2.
                long lastTap = 0;
                if (lastTapTime != null) {
                    lastTap = lastTapTime;
                }

                // A second pointer went down and up since the last reset: 3 when the two-pointer
                // distance changed by under 10 between those events, else 6.
                if ((actionTimes.get(MotionEvent.ACTION_POINTER_DOWN) != null) &&
                        (actionTimes.get(MotionEvent.ACTION_POINTER_UP) != null)) {
                    type = Math.abs(previousPinchDistance - pinchDistance) < 10 ?
                            3 : 6;
                } else if (actionTimes.get(MotionEvent.ACTION_DOWN) - lastTap <= 150) {
                    type = 2;
                }
                reset();
                break;

            case MotionEvent.ACTION_MOVE:
                if (numPointers > 1) type = 5;
                break;

            case MotionEvent.ACTION_CANCEL:
                // lastTapTime becomes null because any lift already reset the map, so a cancel
                // breaks a double-tap sequence.
                reset();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = ChinaBoundaryTouchView.distance(motionEvent.getX(0),
                        motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                type = 4;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                previousPinchDistance = ChinaBoundaryTouchView.distance(motionEvent.getX(0),
                        motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                break;

            default:
                break;
        }

        return type;
    }

    private void reset() {
        lastTapTime = actionTimes.get(MotionEvent.ACTION_UP);
        actionTimes.clear();
        pinchDistance = 0;
        previousPinchDistance = 0;
    }
}
