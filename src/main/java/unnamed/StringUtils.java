/*
 * Small string helpers.
 */
package unnamed;

import android.text.TextUtils;

public final class StringUtils {

    private StringUtils() {
    }

    /** The text with its first letter in upper case; the rest is left as it is. */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // toUpperCase uses the default locale. Null or empty text comes back unchanged.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}
