/*
 * Feeds SyncService scripted sync replies and checks the notifications and poll timing that
 * result. Each reply's rev is sent back on the next request, and the first sync only records
 * state. Later syncs raise notifications for messages (m:), friend requests (r:), accepted invites
 * (a:) and duel challenges (d:), and cancel them once a later reply no longer supports them. The
 * tests also trace the back-off after failures, the backup alarm that restarts a killed service,
 * and the ongoing foreground notification.
 */
package pl.brarerio.kiwimes;

import static android.app.Notification.EXTRA_SUMMARY_TEXT;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TEXT_LINES;
import static android.app.Notification.EXTRA_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** What SyncService makes of the server's sync answers. */
public class SyncTest extends AppTest {
    @Test public void messagesBecomeNotifications() throws Exception {
        signedIn();
        // The second reply has Ola with 2 unread and a system account, BrareRio, with 3 unread.
        answer("sync", msg(1, 1, "stare", 100),
                "{'ok':true,'rev':2,'friends':[{'nick':'Ola','avatar':'lemon','unread':2,'last':{'text':'Cześć','time':200}},"
                        + "{'nick':'BrareRio','system':true,'avatar':'team','unread':3,'last':{'text':'Nowość','time':200}}]}");
        SyncService.start(app);
        settle();
        assertNull(shown("m:ola"));   // the first sync only records what is there
        later(15);
        Notification n = shown("m:ola");
        assertEquals("Ola", text(n, EXTRA_TITLE));
        assertEquals("Cześć", text(n, EXTRA_TEXT));
        // The lines include "stare", which was recorded by the first sync, followed by the new
        // message.
        assertArrayEquals(new CharSequence[]{"stare", "Cześć"}, n.extras.getCharSequenceArray(EXTRA_TEXT_LINES));
        assertEquals(List.of("Odpisz", "Przeczytane"), buttons(n));
        Notification sys = shown("m:brarerio");
        // The unread count of 3 appears both after the text and in the summary.
        assertEquals("Nowość  (3 nowe)", text(sys, EXTRA_TEXT));
        assertEquals("3 nowych wiadomości", text(sys, EXTRA_SUMMARY_TEXT));
        assertEquals(List.of("Przeczytane"), buttons(sys));   // no reply to the team
    }

    @Test public void sameKeepsTheRevAndReadElsewhereCancels() throws Exception {
        signedIn();
        answer("sync", msg(1, 0, "stare", 100), msg(2, 1, "Cześć", 200), "{'ok':true,'same':true}");
        SyncService.start(app);
        settle();
        later(15);
        String state = Store.state(app);
        later(15);
        later(15);
        // The rev sent back is the last one received: -1 before any reply, then 1 and 2; a "same"
        // reply keeps it at 2 and leaves Store.state untouched.
        assertEquals(Arrays.asList("sync&rev=-1", "sync&rev=1", "sync&rev=2", "sync&rev=2"), queries());
        assertEquals(state, Store.state(app));
        assertNotNull(shown("m:ola"));
        // When the next reply shows the conversation as read elsewhere, the message notification
        // is cancelled.
        answer("sync", msg(3, 0, "Cześć", 200));
        later(15);
        assertNull(shown("m:ola"));
    }

    @Test public void invitesAndAcceptedInvites() throws Exception {
        signedIn();
        // Ewa is first an outgoing invite; when she shows up among friends in reply 2 that yields
        // a:ewa, and Jan's incoming request yields r:jan; reply 3 no longer lists Jan.
        answer("sync", "{'ok':true,'rev':1,'outgoing':[{'nick':'Ewa'}]}",
                "{'ok':true,'rev':2,'incoming':[{'nick':'Jan','avatar':'cat','time':100}],'friends':[{'nick':'Ewa','unread':0}]}",
                "{'ok':true,'rev':3,'friends':[{'nick':'Ewa','unread':0}]}");
        SyncService.start(app);
        settle();
        later(15);
        Notification r = shown("r:jan");
        assertEquals("Jan chce być Twoim znajomym", text(r, EXTRA_TITLE));
        assertEquals(List.of("Akceptuj", "Odrzuć"), buttons(r));
        assertEquals("Ewa jest teraz Twoim znajomym", text(shown("a:ewa"), EXTRA_TITLE));
        later(15);
        assertNull(shown("r:jan"));   // answered elsewhere
    }

    @Test public void duelChallenges() throws Exception {
        signedIn();
        // Duel times are in seconds and stamped now, so neither challenge has already run out.
        long now = System.currentTimeMillis() / 1000;
        answer("sync", "{'ok':true,'rev':1}",
                "{'ok':true,'rev':2,'duels':[{'id':'g7','nick':'Ola','kind':'chess','time':" + now + "},"
                        + "{'id':'g8','nick':'Jan','kind':'go','time':" + now + "}]}",
                "{'ok':true,'rev':3,'duels':[{'id':'g8','nick':'Jan','kind':'go','time':" + now + "}]}");
        SyncService.start(app);
        settle();
        later(15);
        Notification d = shown("d:g7");
        assertEquals("Wyzwanie na pojedynek", text(d, EXTRA_TITLE));
        assertEquals("Ola wyzywa Cię na pojedynek: Szachy.", text(d, EXTRA_TEXT));
        // The timeout is at most 600 000 ms from the challenge time; the 590 000 lower bound
        // leaves up to 10 s for elapsed time.
        assertTrue(d.getTimeoutAfter() > 590_000 && d.getTimeoutAfter() <= 600_000);
        assertEquals("Jan wyzywa Cię na pojedynek: Kółko i krzyżyk.", text(shown("d:g8"), EXTRA_TEXT));
        later(15);
        // Reply 3 lists only g8, so g7's notification is cancelled and g8's stays.
        assertNull(shown("d:g7"));    // the challenge is over
        assertNotNull(shown("d:g8"));
    }

    @Test public void backsOffAndComesBack() throws Exception {
        signedIn();
        // A "500 down" reply counts as a failure: the next poll comes after 30 s, while the backup
        // alarm is set for 60 s.
        answer("sync", "500 down");
        SyncService.start(app);
        settle();
        assertEquals(30, Device.nextPoll());
        assertEquals(60, nextAlarm());   // the backup alarm waits at least 60 s
        // Each further failure doubles the delay up to a cap of 300: 30 → 60 → 120 → 240 → 300 →
        // 300.
        for (long step : new long[]{60, 120, 240, 300, 300}) {
            later(Device.nextPoll());
            assertEquals(step, Device.nextPoll());
        }
        assertEquals(300, nextAlarm());

        answer("sync", "{'ok':true,'same':true}");
        // A network change polls at once: the first sync plus five retries make 6, and this poll
        // makes 7; success brings the delay back to 15 s.
        device.net();
        settle();
        assertEquals(7, sent("sync").size());   // polled at once
        assertEquals(15, Device.nextPoll());

        device.kill();   // Android ends the service; the alarm brings it back
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        settle();
        assertNotNull(device.service);
        // The alarm restarts the service, which polls once, for 8 sync requests in all.
        assertEquals(8, sent("sync").size());
    }

    @Test public void ongoingShowsTheAccount() throws Exception {
        signedIn();
        answer("sync", "{'ok':true,'same':true}");
        SyncService.start(app);
        settle();
        Notification n = shadowOf(device.service.get()).getLastForegroundNotification();
        assertEquals("KiwiMes jest połączony z BrareRio", text(n, EXTRA_TITLE));
        assertEquals("Konto ala · czekam na nowe wiadomości", text(n, EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /**
     * Query strings of every sync request, in the order they were sent.
     */
    private List<String> queries() {
        return sent("sync").stream().map(r -> r.query).toList();
    }

    /**
     * Seconds from the current elapsed-realtime clock to the next scheduled alarm; integer
     * division drops any fraction.
     */
    private long nextAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return (shadowOf(am).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
    }
}
