/*
 * Stateless helpers that ask the system, through the given Context, for the device id, the lock
 * screen state and whether a given package is installed.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public final class AppUtils {

    private AppUtils() {
    }

    /** The device's Android id, which the server uses to tell devices apart. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** True while the lock screen shows. */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // False when no keyguard service is returned.
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    public static boolean isWazeInstalled(Context context) {
        try {
            // A missing package throws NameNotFoundException, which becomes false.
            context.getPackageManager().getPackageInfo("com.waze", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
