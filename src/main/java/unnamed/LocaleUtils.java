/*
 * Picks the locale for the app's texts from the configuration's locale. When that locale's
 * language is in SUPPORTED, the device locale itself is returned, region included.
 */
package unnamed;

import android.content.Context;

import java.util.Locale;

public final class LocaleUtils {
    /** Languages the app has texts for. */
    private static final String[] SUPPORTED = {"en"};

    private LocaleUtils() {
    }

    /** The device's language when the app has texts for it, else English. */
    public static Locale getSupportLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        for (String language : SUPPORTED) {
            // With a device locale of en_GB this returns en_GB; with fr_FR it returns
            // Locale.ENGLISH, which has no region.
            if (locale != null && language.equals(locale.getLanguage())) {
                return locale;
            }
        }
        return Locale.ENGLISH;
    }
}
