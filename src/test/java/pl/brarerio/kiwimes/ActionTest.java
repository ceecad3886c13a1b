package pl.brarerio.kiwimes;

import static org.junit.Assert.*;

import android.app.Notification;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The buttons of the notifications, through ActionReceiver. */
public class ActionTest extends AppTest {
    @Test public void replyFromTheNotification() throws Exception {
        press(message(), "Odpisz", "Dzięki!");
        JSONObject sent = new JSONObject(sent("send").get(0).body);
        assertEquals("Ola", sent.getString("to"));
        assertEquals("Dzięki!", sent.getString("text"));
        assertEquals("Ola", new JSONObject(sent("read").get(0).body).getString("with"));
        assertNull(shown("m:ola"));
    }

    @Test public void emptyAndFailedReplies() throws Exception {
        press(message(), "Odpisz", "  ");
        assertNull(shown("m:ola"));   // an empty reply only closes it
        assertTrue(sent("send").isEmpty());

        answer("send", "{'ok':false,'message':'Ola nie jest Twoją znajomą.'}");
        press(message(), "Odpisz", "Hej");
        assertEquals("Nie udało się wysłać: Ola nie jest Twoją znajomą.", text(shown("m:ola"), Notification.EXTRA_TEXT));
        assertTrue(sent("read").isEmpty());

        answer("send", "500 <html>");
        press(message(), "Odpisz", "Hej");
        assertEquals("Nie udało się wysłać: brak połączenia z BrareRio.", text(shown("m:ola"), Notification.EXTRA_TEXT));
    }

    @Test public void readAcceptAndReject() throws Exception {
        answer("read", "{'ok':true}");
        press(message(), "Przeczytane", null);
        assertEquals(1, sent("read").size());
        assertNull(shown("m:ola"));

        answer("respond", "{'ok':true}");
        for (String b : new String[]{"Akceptuj", "Odrzuć"}) {
            Notifs.request(app, "Jan", "cat", 100);
            press(shown("r:jan"), b, null);
            assertNull(shown("r:jan"));
        }
        assertTrue(new JSONObject(sent("respond").get(0).body).getBoolean("accept"));
        assertFalse(new JSONObject(sent("respond").get(1).body).getBoolean("accept"));
        assertEquals("Jan", new JSONObject(sent("respond").get(1).body).getString("nick"));
    }

    /** A message from Ola: the first time signed in and shown by two syncs, then posted again. */
    private Notification message() throws Exception {
        if (device.service == null) {
            signedIn();
            answer("send", "{'ok':true}");
            answer("read", "{'ok':true}");
            answer("sync", msg(1, 0, "stare", 100), msg(2, 1, "Cześć", 200));
            SyncService.start(app);
            settle();
            later(15);
        } else {
            Notifs.message(app, "Ola", "lemon", false, List.of("Cześć"), 1, 200);
        }
        return shown("m:ola");
    }

    /** Taps a notification's button, with the text typed for Odpisz. */
    private void press(Notification n, String label, String typed) throws Exception {
        device.press(n, label, typed);
        settle();
    }
}
