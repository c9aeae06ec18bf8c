/*
 * Static handlers, one per push type, each taking the push's JSON, a context and the notification
 * manager. They update the bookings stored in AppSettings, drop or set the pickup reminder alarm,
 * and post a notification through push. Notification ids come from the booking id's hash, so a
 * newer notice about the same booking replaces the older one, while flight changes get an id of
 * their own. push remembers the last manager so that clear can cancel a notification later; before
 * the first push, clear does nothing.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;

import org.json.JSONObject;

/**
 * What the service does with dispatch's pushes about bookings: keeps the stored bookings in step
 * and tells the driver. An assigned job gets a reminder that opens it on the main screen before
 * its pickup time.
 */
public final class NotificationHelper {

    /** The completed-payment notification; the receipt list clears it. */
    public static final int COMPLETE_ID = 8721;
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private static final long REMIND_BEFORE = 15 * 60 * 1000;

    private static QUpNotificationManager lastManager;

    private NotificationHelper() {
    }

    public static void onCancelJob(JSONObject info, Context context, QUpNotificationManager manager) {
        String bookId = info.optString("bookId");
        // Only a booking that is still stored is deleted and announced, so a repeated cancel push
        // posts nothing.
        if (AppSettings.getInstance(context).hasBook(bookId)) {
            AppSettings.getInstance(context).deleteBook(bookId);
            deleteRemind(context, bookId);
            push(manager, bookId.hashCode(), context.getString(R.string.cancel_by_dispatch) + ": " + bookId, null);
        }
    }

    public static void onCompleteCC(JSONObject info, Context context, QUpNotificationManager manager) {
        push(manager, COMPLETE_ID, context.getString(R.string.complete) + ": " + info.optString("bookId"), null);
    }

    public static void onIncident(JSONObject info, Context context, QUpNotificationManager manager) {
        String bookId = info.optString("bookId");
        // Unlike a cancel, an incident deletes and notifies whether or not the booking was stored.
        AppSettings.getInstance(context).deleteBook(bookId);
        deleteRemind(context, bookId);
        push(manager, bookId.hashCode(), context.getString(R.string.incident) + ": " + bookId, null);
    }

    public static void handlePushNewInbox(Object data, Context context, QUpNotificationManager manager) {
        // The push data must be a JSONObject. The text is the info's body if that key is present,
        // otherwise its title; an empty result or a missing info falls back to the generic
        // new-inbox string.
        JSONObject json = (JSONObject) data;
        JSONObject info = json.optJSONObject("info");
        String text = info != null ? info.optString("body", info.optString("title")) : "";
        push(manager, json.optString("id").hashCode(), TextUtils.isEmpty(text) ? context.getString(R.string.new_inbox) : text, null);
    }

    public static void onContinueBook(JSONObject json, Context context, QUpNotificationManager manager) {
        JSONObject info = json.optJSONObject("info");
        // Without info the booking id is empty, and the notification is posted all the same.
        String bookId = info != null ? info.optString("bookId") : "";
        push(manager, bookId.hashCode(), context.getString(R.string.continue_ride) + ": " + bookId, bookId);
    }

    public static void onWrongPax(JSONObject info, Context context, QUpNotificationManager manager) {
        String bookId = info.optString("bookId");
        push(manager, bookId.hashCode(), context.getString(R.string.wrong_passenger, bookId), bookId);
    }

    public static void onNotificationFlight(JSONObject info, Context context, QUpNotificationManager manager) {
        String bookId = info.optString("bookId");
        // The "flight" prefix gives this notice a different id from the booking's other notices,
        // so it does not replace them.
        push(manager, ("flight" + bookId).hashCode(), context.getString(R.string.flight_changed, bookId), bookId);
    }

    /** Another driver took the offer: it leaves the stored bookings. */
    public static void onAccepted(JSONObject object, Context context, QUpNotificationManager manager) {
        String bookId = object.optString("bookId");
        Booking booking = AppSettings.getInstance(context).getBooking(bookId);
        // Only a stored booking with status 0 is dropped; a booking with any other status is kept
        // and nothing is posted.
        if (booking != null && booking.getStatus() == 0) {
            AppSettings.getInstance(context).deleteBook(bookId);
            push(manager, bookId.hashCode(), context.getString(R.string.job_taken, bookId), null);
        }
    }

    public static void addRemind(Context context, Booking booking) {
        // A booking without a pickup time gets no reminder.
        if (TextUtils.isEmpty(booking.getPickUpTime())) {
            return;
        }
        try {
            // Example: a pickup at 10:30 gives an alarm at 10:15. A time already past sets
            // nothing, and a parse failure is caught below and also sets nothing.
            long at = DateFormatUtils.parseServerTime(booking.getPickUpTime()).getTime() - REMIND_BEFORE;
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null && at > System.currentTimeMillis()) {
                // RTC_WAKEUP fires even while the device sleeps. Setting it again for the same
                // booking replaces the earlier alarm, because the PendingIntent matches.
                alarm.set(AlarmManager.RTC_WAKEUP, at, remindIntent(context, booking.getBookId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteRemind(Context context, String bookId) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            // The cancel finds the alarm because remindIntent rebuilds a PendingIntent with the
            // same request code and target activity as the one addRemind set; the extras play no
            // part in the match.
            alarm.cancel(remindIntent(context, bookId));
        }
    }

    public static void clear(int id) {
        if (lastManager != null) {
            lastManager.cancel(id);
        }
    }

    private static PendingIntent remindIntent(Context context, String bookId) {
        Intent intent = new Intent(context, QUpMainActivity.class);
        // The same ScreenEvent that push attaches when it is given a booking id, so a reminder and
        // a notification tap open the main screen the same way.
        intent.putExtra("event", new ScreenEvent(1, bookId));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the hash of "remind" plus the id, one per booking, so reminders for
        // different bookings don't overwrite each other. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing one.
        return PendingIntent.getActivity(context, ("remind" + bookId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** With a booking id the tap opens that booking, otherwise the main screen. */
    private static void push(QUpNotificationManager manager, int id, String text, String bookId) {
        // Kept for clear, which has no manager of its own.
        lastManager = manager;
        // The manager must not be null: its context builds the tap intent.
        Intent intent = new Intent(manager.getContext(), QUpMainActivity.class);
        if (bookId != null) {
            intent.putExtra("event", new ScreenEvent(1, bookId));
        }
        manager.push(id, text, intent);
    }
}
