/*
 * Slides a drawn marker to a target point by having an ObjectAnimator call the marker's
 * setPosition with linearly interpolated points. The start is the position the marker reports when
 * the animation starts. Only the provider marker moves: the MarkerSpec that holds it keeps its old
 * lat and lon.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map's marker (Google's or Tencent's, as MarkerSpec.getObject gives it) to a new
 * position in a straight line over one second. A marker that is not drawn (null) stays as it is.
 */
public class MarkerAnimator {
    private static final long DURATION = 1000;

    private final Object marker;

    public MarkerAnimator(Object marker) {
        this.marker = marker;
    }

    public void animate(LatLng to) {
        ObjectAnimator animator;
        if (marker instanceof Marker) {
            // Interpolates each coordinate on its own: from (10, 20) to (12, 24) at fraction 0.25
            // gives (10.5, 21).
            TypeEvaluator<LatLng> evaluator = (fraction, a, b) -> new LatLng(
                    a.latitude + (b.latitude - a.latitude) * fraction,
                    a.longitude + (b.longitude - a.longitude) * fraction);
            // With only one value given, the animator reads the start value from the marker's
            // position getter when it starts, so a marker moved in the meantime still starts from
            // where it is.
            animator = ObjectAnimator.ofObject(marker, "position", evaluator, to);
        } else if (marker instanceof com.tencent.mapsdk.raster.model.Marker) {
            TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> evaluator = (fraction, a, b) ->
                    new com.tencent.mapsdk.raster.model.LatLng(
                            a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction,
                            a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction);
            // The target is turned into the Tencent type because the animated property's setter
            // takes that type, not Google's LatLng.
            animator = ObjectAnimator.ofObject(marker, "position", evaluator,
                    new com.tencent.mapsdk.raster.model.LatLng(to.latitude, to.longitude));
        } else {
            return;
        }
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
}
