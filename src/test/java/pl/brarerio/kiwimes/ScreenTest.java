/*
 * Drives MainActivity under Robolectric by what the user sees: fields are picked by their order,
 * buttons by their exact label, and the screen is read as the joined text of every non-editable
 * view. The tests cover signing in with an address taken from a stamped APK, refused sign-ins,
 * opening from notification taps, signing out, and keeping message notifications quiet while the
 * screen is shown. Every launch and tap ends with settle() before the assertions read the screen.
 */
package pl.brarerio.kiwimes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the launcher and the notifications start it. */
public class ScreenTest extends AppTest {
    /**
     * Holds the controller from the latest launch; tap, field, screen() and views all read through
     * it, so launch must run before any of them.
     */
    private ActivityController<MainActivity> screen;

    @Test public void signsInWithTheStampedAddress() throws Exception {
        // Points the app's sourceDir at an APK stamped with ApkStamp.ID and base, and the address
        // field then opens already filled with base.
        app.getApplicationInfo().sourceDir = apk(ApkStamp.ID, base).getPath();
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(base, field(0).getText().toString());
        field(1).setText("t1");
        // In view order, field 0 is the server address and field 1 is the account token.
        tap("Połącz");
        assertTrue(Store.signedIn(app));
        assertEquals("ala", Store.nick(app));
        assertTrue(screen().startsWith("Konto: ala\n"));
        assertEquals("Konto ala · czekam na nowe wiadomości",
                text(shadowOf(device.service.get()).getLastForegroundNotification(), Notification.EXTRA_TEXT));
        assertNotNull(app.getDrawable(R.drawable.ic_stat));   // the app's resources are loaded
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.getPackageManager()   // as startForeground asks
                .getServiceInfo(new ComponentName(app, SyncService.class), 0).getForegroundServiceType());
    }

    @Test public void signInRefusals() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        field(0).setText(base);
        tap("Połącz");
        assertTrue(screen().endsWith("Podaj adres serwera i token konta."));
        // With the token missing, the screen asks for both values and nothing reaches the server.
        assertTrue(requests.isEmpty());

        field(0).setText("http://127.0.0.1:1");
        field(1).setText("t1");
        tap("Połącz");
        // The refusal message shows the address with a trailing slash added, even though it was
        // entered without one.
        assertTrue(screen().endsWith("Pod adresem http://127.0.0.1:1/ nie odpowiada serwer BrareRio."));

        // A refused token and a server-supplied message both leave the user signed out; the
        // message text itself is shown as the last line.
        answer("me", "{'ok':false,'error':'auth'}");
        field(0).setText(base);
        tap("Połącz");
        assertTrue(screen().endsWith("Serwer odrzucił ten token konta."));
        assertFalse(Store.signedIn(app));

        answer("me", "{'ok':false,'message':'Przerwa techniczna.'}");
        tap("Połącz");
        assertTrue(screen().endsWith("Przerwa techniczna."));
        assertFalse(Store.signedIn(app));
        // After every refusal no SyncService has been started.
        assertNull(device.service);
    }

    @Test public void tapOpensTheConversation() throws Exception {
        signedIn();
        // The first sync only records state, so the notification for the second message appears
        // after one more poll.
        answer("sync", msg(1, 0, "stare", 100), msg(2, 1, "Cześć", 200));
        SyncService.start(app);
        settle();
        later(15);
        shown("m:ola").contentIntent.send();
        launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Ola", MainActivity.openChat);
        assertTrue(screen().contains("Rozmowa z Ola"));

        // A friend-request tap opens the friends list and clears openChat; newIntent hands the
        // intent to the running activity instead of building a new one.
        Notifs.request(app, "Jan", "cat", 100);
        shown("r:jan").contentIntent.send();
        screen.newIntent(shadowOf(app).getNextStartedActivity());
        assertNull(MainActivity.openChat);
        assertTrue(screen().contains("Lista znajomych"));
    }

    @Test public void signsOut() throws Exception {
        signedIn();
        // A "same" reply keeps polling going without changing anything, so the service is running
        // when sign-out is tapped.
        answer("sync", "{'ok':true,'same':true}");
        launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(device.service);
        Notifs.request(app, "Jan", "cat", 100);
        tap("Wyloguj");
        assertFalse(Store.signedIn(app));
        // Signing out keeps the server address, cancels shown notifications and stops the service.
        assertEquals(base, Store.base(app));
        assertNull(device.service);
        assertNull(shown("r:jan"));
        assertTrue(screen().contains("Połącz"));
    }

    @Test public void quietWhileOnScreenOrOnTheWeb() throws Exception {
        signedIn();
        // Message 3 is marked as sent from the web client.
        answer("sync", msg(1, 0, "stare", 100), msg(2, 1, "Cześć", 200),
                msg(3, 2, "Halo", 300).replace("'rev'", "'web':true,'rev'"), msg(4, 3, "Jesteś?", 400));
        launch(new Intent(Intent.ACTION_MAIN));
        later(15);
        // While the activity is resumed, the sync query ends with "&here=1&app=1"; after pause and
        // stop the "here" flag is no longer sent.
        assertTrue(sent("sync").get(1).query.endsWith("&here=1&app=1"));
        assertNull(shown("m:ola"));
        screen.pause().stop();
        later(15);
        assertFalse(sent("sync").get(2).query.contains("here"));
        assertNull(shown("m:ola"));   // the web client is active
        // After one more poll, with message 4, the notification finally appears.
        later(15);
        assertNotNull(shown("m:ola"));
    }

    /**
     * Sets MainActivity as the target on the given intent, so launcher intents and captured
     * notification intents open the same screen, then runs the full lifecycle through setup().
     */
    private void launch(Intent i) throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class, i.setClass(app, MainActivity.class)).setup();
        settle();
    }

    /**
     * Clicks every Button whose text equals label exactly; an unknown label clicks nothing and
     * does not fail the test.
     */
    private void tap(String label) throws Exception {
        for (TextView v : views()) if (v instanceof Button && v.getText().toString().equals(label)) v.performClick();
        settle();
    }

    /**
     * Counts only EditTexts, in view-tree order; an index past the last field throws
     * IndexOutOfBoundsException.
     */
    private EditText field(int n) {
        List<EditText> out = new ArrayList<>();
        for (TextView v : views()) if (v instanceof EditText) out.add((EditText) v);
        return out.get(n);
    }

    /**
     * Puts one line per view and trims the result, so startsWith and endsWith see the first and
     * last lines without a trailing newline.
     */
    private String screen() {
        StringBuilder b = new StringBuilder();
        for (TextView v : views()) if (!(v instanceof EditText)) b.append(v.getText()).append('\n');
        return b.toString().trim();
    }

    /**
     * Collects the TextViews below the activity's content root through Device.texts, in the order
     * that helper adds them.
     */
    private List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        Device.texts(screen.get().findViewById(android.R.id.content), out);
        return out;
    }
}
