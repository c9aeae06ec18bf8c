/*
 * Checks the result arrays of a permission request for a set of needed permissions.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when every one of wanted was granted in this permission result. */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String[] wanted) {
        for (String permission : wanted) {
            boolean granted = false;
            // Only the first entry naming the permission counts, and the scan stops at the end of
            // the shorter array; a permission missing from the result counts as denied.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i])) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    break;
                }
            }
            if (!granted) {
                // Example: results [A granted, B denied] give true for wanted [A] and false for
                // [A, B]; an empty wanted array gives true.
                return false;
            }
        }
        return true;
    }
}
