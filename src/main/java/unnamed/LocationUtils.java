/*
 * Offers two static location helpers. The first runs an action once GPS is on, or else asks Play
 * services to prompt the driver. The second ranks a new fix against the current best. The prompt's
 * answer goes to the activity, and nothing here calls onEnabled after the driver accepts.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public final class LocationUtils {
    /**
     * In milliseconds, to compare with differences of Location.getTime values.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private LocationUtils() {
    }

    /**
     * Runs onEnabled when the GPS provider is on. Otherwise Play services asks the driver to turn
     * location on, and the answer comes back to the activity's onActivityResult with requestCode;
     * when Play services can neither check nor ask, nothing happens.
     */
    public static void isProviderEnabled(Activity activity, int requestCode, Action onEnabled) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; with network location alone switched on, the code still
        // goes on to the settings check.
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onEnabled.call();
            return;
        }
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .build();
        // Both listeners are bound to the activity, so they are removed when it stops. A
        // successful check also runs onEnabled.
        LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                .addOnSuccessListener(activity, response -> onEnabled.call())
                .addOnFailureListener(activity, error -> {
                    // Failures that cannot be resolved, such as settings that cannot be changed,
                    // are ignored.
                    if (error instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) error).startResolutionForResult(activity, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Whether a new fix should replace the current one: any fix beats none; a fix more than two
     * minutes newer wins and one more than two minutes older loses; otherwise the more accurate
     * wins, a newer one of equal accuracy wins, and a newer, slightly less accurate one (by at most
     * 200 m) wins when it comes from the same provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        // For example, a new fix 150000 ms after the current one is over two minutes newer, so it
        // wins without looking at accuracy.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;
        // Accuracy is a radius in meters, so smaller is better. The difference is truncated toward
        // zero, so 10.0 against 10.9 gives 0 and counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Null providers count as the same only when both are null.
        boolean sameProvider = location.getProvider() == null
                ? currentBestLocation.getProvider() == null
                : location.getProvider().equals(currentBestLocation.getProvider());
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        // For example, a fix 30 s newer, 150 m less accurate and with both providers "gps" wins.
        // The same fix from different providers, or 250 m worse, loses. An older fix that is not
        // more accurate always loses.
        return isNewer && accuracyDelta <= 200 && sameProvider;
    }
}
