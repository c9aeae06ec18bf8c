/*
 * onCreate loads the booking's stored messages into an ArrayAdapter. sendMessage stores, shows and
 * sends a new message. onChatMessage, an Otto subscriber, either appends a passenger's message or
 * swaps in a new state for one the driver sent. MessageAdapter draws each row from the message's
 * direction and status.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.Booking;
import unnamed.ChatMessageEvent;
import unnamed.DateFormatUtils;
import unnamed.ReceiptRequests;
import unnamed.SocketRequest;
import unnamed.SocketResponse;

/**
 * Chat with the passenger of the booking whose id comes under "bookId". The history is the one
 * AppSettings keeps per booking. A sent message is stored as sending (-1) and goes out as "chat"
 * with the id "chat-bookId-time"; QUPService then marks it delivered (1) on the server's ack, or
 * not delivered (0) when no ack comes in time, and posts the change as a ChatMessageEvent.
 */
public class MessagesActivity extends AppState {

    /**
     * Status of a message not yet acknowledged. getView reads 1 as delivered and 0 as failed.
     */
    private static final int SENDING = -1;

    private String bookId;
    private MessageAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.messages_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getStringExtra("bookId");
        Booking book = getBook();
        // With no stored booking there is no passenger, so the screen closes before any view is
        // bound. adapter then stays null, which makes onChatMessage ignore every event.
        if (book == null) {
            finish();
            return;
        }
        setTitle(book.getPsgName());
        adapter = new MessageAdapter(this, AppSettings.getInstance(this).getMessages(bookId));
        ListView list = findById(R.id.lvMessages);
        list.setAdapter(adapter);
        findById(R.id.btnSend).setOnClickListener(v -> sendMessage());
    }

    /**
     * Looks the booking up again on every call, so a booking removed from AppSettings after the
     * screen opened stops sendMessage.
     */
    public Booking getBook() {
        return AppSettings.getInstance(this).getBooking(getIntent().getStringExtra("bookId"));
    }

    private void sendMessage() {
        EditText input = findById(R.id.edtMessage);
        String text = input.getText().toString().trim();
        Booking b = getBook();
        // Blank or whitespace-only text, or a booking that is no longer stored, sends nothing and
        // leaves the typed text in place.
        if (TextUtils.isEmpty(text) || b == null) {
            return;
        }
        // The id is what later ties a status change to this message; for example, booking B7 at
        // 1234 ms gives "chat-B7-1234".
        String id = "chat-" + bookId + "-" + System.currentTimeMillis();
        String time = DateFormatUtils.formatDate(DateFormatUtils.formatDatePickUpTime(new Date()), this);
        ChatMessageEvent message = new ChatMessageEvent(bookId, id, true, text, time, SENDING);
        // The message is stored and shown before the request goes out, so it appears as sending
        // even if the socket call never completes.
        AppSettings.getInstance(this).addMessageReceiver(message, bookId);
        adapter.add(message);
        input.setText(null);

        JSONObject json = ReceiptRequests.getJSONSendMessage(b.getPsgUserId(), b.getPsgFleetId(),
                bookId, b.getPsgPhone(), text, id, b.getBookFrom());
        SocketRequest request = new SocketRequest(json, "chat", null);
        request.setMode(15);
        callSocket(request);
    }

    /** A passenger's message is added; for the driver's own, only its state changes. */
    @Subscribe
    public void onChatMessage(ChatMessageEvent event) {
        // Events for other bookings are dropped, and so are all events when onCreate closed early
        // and left the adapter null.
        if (adapter == null || !TextUtils.equals(bookId, event.getBookId())) {
            return;
        }
        // A passenger's message is simply appended at the end of the list.
        if (!event.isFromDriver()) {
            adapter.add(event);
            return;
        }
        // A driver's message is found by id and removed, then a copy carrying the event's status
        // is inserted at the same index, so the row keeps its place. An id not found in the
        // adapter changes nothing.
        for (int i = 0; i < adapter.getCount(); i++) {
            ChatMessageEvent sent = adapter.getItem(i);
            if (sent != null && TextUtils.equals(sent.getId(), event.getId())) {
                adapter.remove(sent);
                adapter.insert(new ChatMessageEvent(bookId, sent.getId(), true, sent.getMessage(),
                        sent.getTime(), event.getStatus()), i);
                return;
            }
        }
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
    }

    /** The message on the first line, its time (and for the driver's own, its state) below. */
    private static class MessageAdapter extends ArrayAdapter<ChatMessageEvent> {

        MessageAdapter(Context context, List<ChatMessageEvent> messages) {
            // simple_list_item_2 has text1 and text2. ArrayAdapter fills text1 with toString(),
            // and getView then overwrites it.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ChatMessageEvent message = getItem(position);
            TextView text = view.findViewById(android.R.id.text1);
            TextView info = view.findViewById(android.R.id.text2);
            text.setText(message.getMessage());
            String time = message.getTime() == null ? "" : message.getTime();
            if (message.isFromDriver()) {
                // Status 1 shows as delivered and 0 as failed; any other value, SENDING among
                // them, shows as sending.
                int state = message.getStatus() == 1 ? R.string.message_delivered
                        : message.getStatus() == 0 ? R.string.message_failed : R.string.message_sending;
                info.setText(time + " · " + getContext().getString(state));
            } else {
                info.setText(time);
            }
            // Gravity is set on every call because recycled rows keep the alignment of the message
            // they showed before.
            int gravity = message.isFromDriver() ? Gravity.END : Gravity.START;
            text.setGravity(gravity);
            info.setGravity(gravity);
            return view;
        }
    }
}
