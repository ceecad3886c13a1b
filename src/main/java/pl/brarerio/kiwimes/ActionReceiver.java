/*
 * Handles taps on notification buttons and the TICK alarm. TICK only starts SyncService. Every
 * other action needs a non-empty nick extra, and REPLY also needs non-blank text under the
 * RemoteInput key odpowiedz. The work then runs on a worker thread under goAsync: it calls
 * Api.post, cancels the notification tagged m: or r: plus Notifs.key(nick), and starts SyncService
 * after success.
 */
package pl.brarerio.kiwimes;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Obsługuje kliknięcia przycisków na powiadomieniach (Odczytaj / Akceptuj /
 * Odrzuć / Wyślij odpowiedź) oraz budzik TICK.
 *
 * <p>onReceive działa na głównym wątku, więc sieć odpalamy w wątku
 * pomocniczym przez {@code goAsync()} (żeby system nie zabił procesu
 * w połowie wysyłki odpowiedzi) i od razu odpuszczamy.
 */
public class ActionReceiver extends BroadcastReceiver {

    static final String TICK    = "pl.brarerio.kiwimes.TICK";
    static final String READ    = "pl.brarerio.kiwimes.READ";
    static final String REPLY   = "pl.brarerio.kiwimes.REPLY";
    static final String ACCEPT  = "pl.brarerio.kiwimes.ACCEPT";
    static final String REJECT  = "pl.brarerio.kiwimes.REJECT";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The application context is handed to the worker thread, which outlives this onReceive
        // call.
        final Context app = ctx.getApplicationContext();
        final String action = intent.getAction();
        if (action == null) return;

        if (TICK.equals(action)) { SyncService.start(app); return; }

        final String nick = intent.getStringExtra("nick");
        if (nick == null || nick.isEmpty()) return;

        String reply = null;
        if (REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence input = results == null ? null : results.getCharSequence(Notifs.KEY_REPLY);
            // A missing results bundle, a missing key and whitespace-only input all give an empty
            // string, so they all take the cancel branch and no request is sent.
            reply = input == null ? "" : input.toString().trim();
            if (reply.isEmpty()) {
                // pusta odpowiedź = anulowanie, a nie błąd
                Notifs.cancel(app, "m:" + Notifs.key(nick));
                return;
            }
        }

        final String body = reply;
        // goAsync keeps the broadcast alive until finish is called, and the finally block calls it
        // whether run returns or throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try { run(app, action, nick, body); }
            finally { pr.finish(); }
        }, "kiwimes-action").start();
    }

    private static void run(Context app, String action, String nick, String body) {
        String k = Notifs.key(nick);
        try {
            // Unknown actions leave through the default branch before the sync restart, so only
            // the handled cases start SyncService.
            switch (action) {
                case READ: {
                    markRead(app, nick);
                    Notifs.cancel(app, "m:" + k);
                    break;
                }
                case REPLY: {
                    Api.post(app, "send", new JSONObject().put("to", nick).put("text", body));
                    markRead(app, nick);
                    Notifs.cancel(app, "m:" + k);
                    break;
                }
                case ACCEPT:
                case REJECT: {
                    // ACCEPT and REJECT share one request, and accept is true only for ACCEPT.
                    Api.post(app, "respond", new JSONObject()
                            .put("nick", nick).put("accept", ACCEPT.equals(action)));
                    Notifs.cancel(app, "r:" + k);
                    break;
                }
                default: return;
            }
            // dogoń świeży stan
            SyncService.start(app);
        } catch (Api.AuthException e) {
            Notifs.signedOut(app);
        } catch (Exception e) {
            // Failures of READ, ACCEPT and REJECT are dropped silently. Only a reply failure is
            // shown, with a fallback text when the message is empty or is Api's non-JSON "bad
            // answer" error.
            if (REPLY.equals(action)) {
                String msg = e.getMessage();
                if (msg == null || msg.isEmpty() || msg.startsWith("bad answer")) {
                    msg = "brak połączenia z BrareRio.";
                }
                Notifs.replyFailed(app, nick, msg);
            }
        }
    }

    /**
     * Posts the read action with a constant upTo value, and lets any failure propagate to run's
     * catch blocks.
     */
    private static void markRead(Context app, String nick) throws Exception {
        Api.post(app, "read", new JSONObject().put("with", nick).put("upTo", 2_000_000_000));
    }
}
