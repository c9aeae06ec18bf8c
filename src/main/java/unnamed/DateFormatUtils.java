/*
 * Converts between the server's UTC ISO 8601 text and the strings the app shows or sends.
 * parseServerTime is the single way in for server times. The private format step applies a display
 * pattern and time zone to its result, and timePattern adds the 12- or 24-hour part from
 * AppSettings. Every call builds its own SimpleDateFormat, because instances are not safe to share
 * across threads.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.avisbudget.driverplus.generic.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server writes times in UTC as ISO 8601 ("2024-05-01T13:45:00.000Z", milliseconds optional).
 * Shown times follow the fleet's 24-hour setting. A time that does not parse is shown as it came.
 */
public final class DateFormatUtils {
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateFormatUtils() {
    }

    /** The server's form of a time. */
    public static String formatDatePickUpTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        // Without the UTC zone, the 'Z' literal would be written next to a local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date parseServerTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(
                time.indexOf('.') > 0 ? SERVER_PATTERN : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    private static String format(String time, String pattern, String timezone) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            // An empty or null zone id means the device zone; an id that TimeZone does not know
            // falls back to GMT.
            format.setTimeZone(TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
            return format.format(parseServerTime(time));
        } catch (ParseException | RuntimeException e) {
            return time;
        }
    }

    private static String timePattern(Context context) {
        return AppSettings.getInstance(context).is24h() ? "HH:mm" : "h:mm a";
    }

    /** Time and date in the given time zone (an id such as "Asia/Ho_Chi_Minh"), e.g. "1:45 PM, May 01 2024". */
    public static String formatDate(String time, String timezone, Context context) {
        return format(time, timePattern(context) + ", MMM dd yyyy", timezone);
    }

    /** Time and date in the device's time zone. */
    public static String formatDate(String time, Context context) {
        return formatDate(time, null, context);
    }

    public static String formatDateReport(String time, Context context) {
        return format(time, "MM/dd/yyyy " + timePattern(context), null);
    }

    public static String formatDateSettlement(String time, Context context) {
        return format(time, "MM/dd/yyyy", null);
    }

    /** A report date typed as "yyyy/MM/dd HH:mm", in the form "yyyy-MM-dd HH:mm:ss". */
    public static String parseDateReport(String text) {
        try {
            // Parsed and written in the same default zone, so the clock time stays as typed and
            // only the separators and the added seconds change.
            Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).parse(text);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
        } catch (ParseException e) {
            return text;
        }
    }

    /** A count-down as minutes and seconds, e.g. "04:05". */
    public static String getMin(long millis) {
        // Negative remaining time shows as "00:00"; 245000 ms is 245 s, shown as "04:05".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A duration in seconds as whole minutes, rounded up and at least minimum, e.g. "15 min". */
    public static String getMin(long seconds, int minimum, Context context) {
        // Adding 59 rounds up, so 61 s gives 2 minutes, and 0 s gives 0, which is raised to
        // minimum when minimum is larger.
        long minutes = Math.max(minimum, (seconds + 59) / 60);
        return context.getString(R.string.minutes_short, minutes);
    }
}
