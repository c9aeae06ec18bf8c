/*
 * Posts and cancels the driver's notifications on one high-importance channel. Each public push
 * method builds an Intent for the screen to open and hands it to push, which wraps it in a
 * PendingIntent and posts it under an id. That same id is also the PendingIntent request code, so
 * notices with different ids keep their own extras. Connection notices share one fixed id and
 * replace each other, while booking and chat notices take their ids from hashes of the booking id.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;

import unnamed.Booking;
import unnamed.ScreenEvent;

/**
 * The driver's notifications: the connection state, changes to a booking and chat messages.
 * A tap opens the screen that belongs to it.
 */
public class QUpNotificationManager {

    static final String CHANNEL_ID = "channel_01";
    private static final int CONNECTION_ID = 1001;

    private final Context context;
    private final NotificationManager manager;

    public QUpNotificationManager(Context context) {
        // The application context is kept so that this manager never holds on to the Activity that
        // created it.
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; before that NotificationCompat ignores the channel
        // id given in push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notification",
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void pushNotificationConnection(String text) {
        push(CONNECTION_ID, text, new Intent(context, QUpMainActivity.class));
    }

    public void cancelConnection() {
        cancel(CONNECTION_ID);
    }

    /** Opens the booking on the main screen. */
    public void pushNotificationBook(String content, Booking booking) {
        Intent intent = new Intent(context, QUpMainActivity.class);
        intent.putExtra("event", new ScreenEvent(1, booking.getBookId()));
        // The booking id's hash is the notification id, so a later change to the same booking
        // replaces its notice instead of adding a second one.
        push(booking.getBookId().hashCode(), content, intent);
    }

    /** Opens the chat of the booking. */
    public void pushNotificationMessage(String message, String bookId) {
        Intent intent = new Intent(context, MessagesActivity.class);
        intent.putExtra("bookId", bookId);
        // The "chat" prefix keeps a booking's chat notice apart from its booking notice, whose id
        // is the hash of the bare booking id.
        push(("chat" + bookId).hashCode(), message, intent);
    }

    public void push(int id, String text, Intent intent) {
        // Without a NotificationManager nothing is posted and the intent is left unchanged.
        if (manager == null) {
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT puts the new intent's extras into an existing PendingIntent with the
        // same request code, so a tap opens the latest booking or chat. FLAG_IMMUTABLE stops the
        // target from changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }

    public Context getContext() {
        return context;
    }

    public void cancel(int id) {
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
