/*
 * Checks the chat screen of a booking the driver has accepted through SignedInDriver. A sent
 * message reaches the server as a "chat" payload, and its row's status line turns to delivered
 * once acknowledged. A message pushed by the server appears as a new row and is acked back.
 * Reopening the screen shows both rows again. A second test stops the server so no ack can arrive,
 * and checks that the row moves from sending to failed.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avisbudget.driverplus.generic.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat with the passenger of an accepted job, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private SignedInDriver driver;
    private String bookId;

    @Before
    public void acceptAJob() throws Exception {
        // Null leaves the fleet settings as the server has them.
        driver = new SignedInDriver(null);
        // The returned id is passed to the chat screen and matched in the ids of chat and ack
        // payloads.
        bookId = driver.server.offerBooking();
        driver.acceptOffer(bookId);
    }

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    private MessagesActivity openChat() {
        return driver.host.open(MessagesActivity.class, new Intent().putExtra("bookId", bookId));
    }

    private void send(MessagesActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    /** The text (line android.R.id.text1) or time and state (text2) of a row of the chat. */
    private static String row(MessagesActivity chat, int position, int line) {
        ListView list = chat.findViewById(R.id.lvMessages);
        // Returning "" for a missing row keeps the await conditions that use equals or endsWith
        // false, instead of throwing while the row has yet to appear.
        if (list.getAdapter().getCount() <= position) {
            return "";
        }
        // A null convertView makes the adapter build a fresh row, so the text reflects its current
        // data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
    }

    @Test
    public void sentMessageIsAckedAndReceivedOneIsShownAndKept() throws Exception {
        MessagesActivity chat = openChat();
        send(chat, "On my way");
        driver.await(() -> driver.server.lastPayload("chat") != null);
        JSONObject sent = (JSONObject) driver.server.lastPayload("chat");
        assertEquals("On my way", sent.getString("body"));
        // Message ids start with "chat-", the booking id and a dash; only that prefix is checked.
        assertTrue(sent.getString("id").startsWith("chat-" + bookId + "-"));
        String delivered = driver.app.getString(R.string.message_delivered);
        // The status line starts with the time, so only its ending is compared with the delivered
        // text.
        driver.await(() -> row(chat, 0, android.R.id.text2).endsWith(delivered));

        driver.server.sendChat(bookId, "I am at the door");
        driver.await(() -> row(chat, 1, android.R.id.text1).equals("I am at the door"));
        // The received message is acknowledged to the server with an id of the same form.
        driver.await(() -> driver.server.lastPayload("ack") != null);
        assertTrue(((JSONObject) driver.server.lastPayload("ack")).getString("id").startsWith("chat-" + bookId + "-"));

        // A new activity instance, so these rows come from what was kept, not from the first
        // screen's adapter.
        MessagesActivity again = openChat();
        assertEquals("On my way", row(again, 0, android.R.id.text1));
        assertTrue(row(again, 0, android.R.id.text2).endsWith(delivered));
        assertEquals("I am at the door", row(again, 1, android.R.id.text1));
    }

    @Test
    public void messageWithoutAckIsMarkedNotDelivered() throws Exception {
        MessagesActivity chat = openChat();
        // Stopped before sending, so nothing can acknowledge the message.
        driver.server.stop();
        send(chat, "Are you there?");
        // Right after the send, with no wait, the row already shows sending.
        assertTrue(row(chat, 0, android.R.id.text2).endsWith(driver.app.getString(R.string.message_sending)));
        // QUPService gives an ack 8 s.
        Thread.sleep(8000);
        // After the real sleep, await allows up to 10 s more for the failed state to be shown.
        String failed = driver.app.getString(R.string.message_failed);
        driver.await(() -> row(chat, 0, android.R.id.text2).endsWith(failed));
    }
}
