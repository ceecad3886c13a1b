/*
 * Covers the session cookie and the relogin. A sync refused with "auth" leads to one "me" request
 * carrying the stored token, then a retry with the new session cookie, and the renewed token is
 * stored. If the retry is refused as well, the user is signed out, polling stops and an x:auth
 * notification asks them to sign in again. Another test checks that the cookie is stored, sent
 * back, and dropped when the server replaces it with "deleted".
 */
package pl.brarerio.kiwimes;

import static org.junit.Assert.*;

import android.app.Notification;

import org.junit.Test;

/** The session cookie, the relogin with the account token and the sign-out when it fails. */
public class SessionTest extends AppTest {
    @Test public void reloginRenewsTheToken() throws Exception {
        signedIn();
        answer("sync", "{'ok':false,'error':'auth'}", "{'ok':true,'same':true}");
        answer("me", "{'ok':true,'user':{'nick':'ala'},'remember':'t2'}");
        cookies.put("me", "s1");
        SyncService.start(app);
        settle();
        later(15);
        assertEquals(3, sent("sync").size());
        // The first sync goes out without a cookie; s1 only arrives with the "me" reply.
        assertNull(sent("sync").get(0).cookie);
        // The relogin sends the stored token t1 as remember; the reply's t2 replaces it
        // afterwards.
        assertEquals("t1", sent("me").get(0).remember);
        assertEquals("brarerio_sesja=s1", sent("sync").get(1).cookie);   // the request is repeated
        assertEquals("brarerio_sesja=s1", sent("sync").get(2).cookie);   // and the session kept
        assertEquals("t2", Store.token(app));
    }

    @Test public void signedOutWhenTheSessionStaysRefused() throws Exception {
        signedIn();
        answer("sync", "{'ok':false,'error':'auth'}");
        SyncService.start(app);
        settle();
        assertEquals(1, sent("me").size());     // one relogin
        assertEquals(2, sent("sync").size());   // and one retry
        Notification n = shown("x:auth");
        assertEquals("Zaloguj się ponownie w KiwiMes", text(n, Notification.EXTRA_TITLE));
        assertFalse(Store.signedIn(app));
        assertNull(device.service);   // polling stopped

        // without a token there is no relogin at all
        Store.setToken(app, "");
        // With an empty token, Api.get throws AuthException directly, and the count of "me"
        // requests stays at one.
        assertThrows(Api.AuthException.class, () -> Api.get(app, "sync&rev=-1"));
        assertEquals(1, sent("me").size());
    }

    @Test public void cookieKeptAndRemoved() throws Exception {
        signedIn();
        cookies.put("version", "s9");
        Api.get(app, "version");
        assertEquals("brarerio_sesja=s9", Store.cookie(app));
        // A "deleted" value clears the stored cookie: that request still carried s9, and the next
        // request carries no cookie at all.
        cookies.put("version", "deleted");
        Api.get(app, "version");
        assertEquals("brarerio_sesja=s9", sent("version").get(1).cookie);
        assertEquals("", Store.cookie(app));
        Api.get(app, "version");
        assertNull(sent("version").get(2).cookie);
    }
}
