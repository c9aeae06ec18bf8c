/*
 * Static helpers that tie the display of money to each currency's fraction digits. getCurrency
 * resolves the code, fractionDigits and digits give the scale, and both formatting methods share
 * one private format step. Typed digits pass through getNumberOnly and formatText, and
 * indexOfDigit places the cursor after them. isOlderVersion compares app versions part by part.
 */
package unnamed;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money is shown with exactly the currency's own decimals, rounded half up, in US digits and
 * separators. A shown amount and its digits are thus one for one: getNumberOnly("$12.50") is
 * "1250", and 1250 / digits("USD") is 12.5 again.
 */
public final class CurrencyUtils {

    private CurrencyUtils() {
    }

    /** An unknown or missing code gives US dollars. */
    public static Currency getCurrency(String iso) {
        try {
            return Currency.getInstance(iso);
        } catch (RuntimeException e) {
            return Currency.getInstance("USD");
        }
    }

    private static int fractionDigits(String iso) {
        // getDefaultFractionDigits is -1 for pseudo-currencies, which max turns into 0.
        return Math.max(0, getCurrency(iso).getDefaultFractionDigits());
    }

    /** The factor from the smallest unit to one unit: 100 for USD, 1 for JPY. */
    public static int digits(String iso) {
        return (int) Math.pow(10, fractionDigits(iso));
    }

    /** With the currency symbol, e.g. "$1,234.50". */
    public static String roundNumber(String iso, double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(getCurrency(iso));
        return format(format, iso, amount);
    }

    /** Without the currency symbol, e.g. "1,234.50". */
    public static String roundNumberNoISO(String iso, double amount) {
        return format(NumberFormat.getNumberInstance(Locale.US), iso, amount);
    }

    private static String format(NumberFormat format, String iso, double amount) {
        int fraction = fractionDigits(iso);
        format.setMinimumFractionDigits(fraction);
        format.setMaximumFractionDigits(fraction);
        format.setRoundingMode(RoundingMode.HALF_UP);
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 rounds half up to
        // "2.68" rather than following its binary value.
        return format.format(BigDecimal.valueOf(amount));
    }

    /**
     * Formats typed digits as an amount in the smallest unit: "1250" in USD is "$12.50". Digits
     * that are empty or not a number throw NumberFormatException, an IllegalArgumentException.
     */
    public static String formatText(String digits, String iso) {
        // movePointLeft by the fraction digits turns "1250" into 12.50 with 2 digits and leaves it
        // 1250 with 0 digits.
        BigDecimal amount = new BigDecimal(digits).movePointLeft(fractionDigits(iso));
        return roundNumber(iso, amount.doubleValue());
    }

    /** Only the digits of the text, in order. */
    public static String getNumberOnly(CharSequence text) {
        return text.toString().replaceAll("[^0-9]", "");
    }

    /** The position just after the last digit, where typing continues the number. */
    public static int indexOfDigit(String text) {
        // Scans from the end, so "$12.50" gives 6 and text without digits gives 0.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (Character.isDigit(text.charAt(i))) {
                return i + 1;
            }
        }
        return 0;
    }

    public static double round(double value, int places) {
        // round(2.345, 2) gives 2.35, because valueOf keeps the decimal as written before
        // rounding.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True when current is an older version than version, comparing the dot-separated numbers in
     * turn ("4.6.2600" is older than "4.7" and than "4.6.2601"); a missing part counts as 0. An
     * empty version is older than nothing.
     */
    public static boolean isOlderVersion(String version, String current) {
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(current)) {
            return false;
        }
        String[] newer = version.trim().split("\\.");
        String[] older = current.trim().split("\\.");
        // Trace with version "4.7" and current "4.6.2600": part 0 is 4 against 4, part 1 is 7
        // against 6, and 6 < 7 returns true; versions equal through the longer one give false.
        for (int i = 0; i < Math.max(newer.length, older.length); i++) {
            long a = versionPart(newer, i);
            long b = versionPart(older, i);
            if (a != b) {
                return b < a;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Non-digits are dropped inside a part, so "2600b" counts as 2600 and "beta" as 0.
        String digits = parts[index].replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
