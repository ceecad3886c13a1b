/*
 * Builds and posts all of the app's notifications: chat messages, send failures, friend requests
 * and acceptances, duel challenges, a sign-out prompt and the persistent connection notification.
 * Every posted item uses ID_ITEM and differs only by tag, so posting again with the same tag
 * replaces the earlier notification, and cancel and cancelItems remove items by full tag or by tag
 * prefix. builder applies the channel and, below API 26, matching priority and defaults. open
 * routes taps to MainActivity and action routes buttons to ActionReceiver. On API 26+ the system
 * does not show notifications on unknown channels, so channels must have run before anything is
 * posted.
 */
package pl.brarerio.kiwimes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Locale;

/**
 * Budowanie powiadomien: wiadomosci na czacie (rozwijane, "Odpisz" z odpowiedzia
 * w powiadomieniu, "Przeczytane"), zaproszenia do znajomych (Akceptuj/Odrzuc),
 * pojedynki i stale powiadomienie polaczenia z serwerem.
 *
 * Kazde powiadomienie ma tag: "m:" + nick dla rozmowy, "r:"/"a:" + nick dla
 * znajomych, "d:" + id gry dla pojedynku, "x:auth" dla wylogowania.
 */
final class Notifs {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Notifs() {}

    // --- nazwy kanalow / klucze ---

    static final String CH_MSG = "wiadomosci";
    static final String CH_FRIENDS = "znajomi";
    static final String CH_DUELS = "pojedynki";
    static final String CH_LINK = "polaczenie";

    /**
     * RemoteInput result key: text typed into the "Odpisz" field reaches the REPLY broadcast under
     * this key.
     */
    static final String KEY_REPLY = "odpowiedz";

    static final int ID_ONGOING = 1;
    /**
     * All tagged items share this one id, so the tag alone tells them apart in notify and cancel.
     */
    static final int ID_ITEM = 2;

    /** Accent na ikonie statusbar + kolko z inicjalu gdy brak awatara. */
    static final int ACCENT = 0xFF6F9A2A;

    /**
     * Looked up again on every call rather than cached.
     */
    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Channels exist only from API 26; older systems get the same behaviour from builder. Creating
     * a channel whose id already exists only updates its name and description and keeps the user's
     * importance choice, so calling this on every start is fine.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm(c);
        NotificationChannel msg = new NotificationChannel(CH_MSG, "Wiadomości",
                NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Nowe wiadomości od znajomych i od Zespołu BrareRio");
        msg.enableVibration(true);
        NotificationChannel friends = new NotificationChannel(CH_FRIENDS, "Zaproszenia do znajomych",
                NotificationManager.IMPORTANCE_DEFAULT);
        friends.setDescription("Ktoś chce dodać Cię do znajomych");
        NotificationChannel duels = new NotificationChannel(CH_DUELS, "Wyzwania na pojedynek",
                NotificationManager.IMPORTANCE_HIGH);
        duels.setDescription("Znajomy wyzywa Cię na pojedynek (zagrać można na stronie BrareRio)");
        NotificationChannel link = new NotificationChannel(CH_LINK, "Połączenie z BrareRio",
                NotificationManager.IMPORTANCE_MIN);
        link.setDescription("Stałe powiadomienie: KiwiMes czeka na nowe wiadomości");
        link.setShowBadge(false);
        nm.createNotificationChannel(msg);
        nm.createNotificationChannel(friends);
        nm.createNotificationChannel(duels);
        nm.createNotificationChannel(link);
    }

    /**
     * From API 26 the channel controls importance. The pre-26 branch mirrors it: the link channel
     * gets minimum priority, friends keep default priority with default sound, vibration and
     * lights, and every other channel gets high priority plus those defaults.
     */
    static Notification.Builder builder(Context c, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channel)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat).setColor(ACCENT).setShowWhen(true);
        if (Build.VERSION.SDK_INT < 26) {
            if (CH_LINK.equals(channel)) b.setPriority(Notification.PRIORITY_MIN);
            else if (!CH_FRIENDS.equals(channel)) b.setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
            else b.setDefaults(Notification.DEFAULT_ALL);
        }
        return b;
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. Intents are
     * immutable unless mutable is requested, which is needed for the reply action so the system
     * can attach RemoteInput text. FLAG_MUTABLE exists only from API 31; earlier, leaving out
     * FLAG_IMMUTABLE already leaves the intent mutable, hence 0.
     */
    private static int flags(boolean mutable) {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (mutable ? (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                : PendingIntent.FLAG_IMMUTABLE);
    }

    /** Otwiera aplikacje (MainActivity) z dana rozmowa/liste znajomych. */
    static PendingIntent open(Context c, String chat, boolean inbox, int req) {
        // Extras are ignored when PendingIntents are matched, so both the per-req action and the
        // request code keep them apart. Otherwise FLAG_UPDATE_CURRENT would let one chat's tap
        // intent overwrite another's "chat" extra. Example: req 1 is the ongoing item, 3 is
        // sign-out, and a chat uses the hash of "m|" plus the key.
        Intent i = new Intent(c, MainActivity.class)
                .setAction("pl.brarerio.kiwimes.OPEN." + req)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (chat != null) i.putExtra("chat", chat);
        if (inbox) i.putExtra("inbox", true);
        return PendingIntent.getActivity(c, req, i, flags(false));
    }

    /** Pending z akcja dla receivera (BroadcastReceiver, nie Activity). */
    static PendingIntent action(Context c, String action, String nick, boolean mutable) {
        Intent i = new Intent(c, ActionReceiver.class).setAction(action)
                .putExtra("nick", nick);
        // The request code hashes the action plus the case-folded nick, e.g.
        // "pl.brarerio.kiwimes.READ|ala". Each button of each conversation therefore gets its own
        // PendingIntent, and "Ala" and "ALA" share one.
        return PendingIntent.getBroadcast(c, (action + "|" + key(nick)).hashCode(), i, flags(mutable));
    }

    /**
     * Lower-cased with Locale.ROOT so tags and request codes do not depend on the device language.
     * A null nick gives an empty key.
     */
    static String key(String nick) { return nick == null ? "" : nick.toLowerCase(Locale.ROOT); }

    /** Staly wiersz statusbar: "KiwiMes jest polaczony z BrareRio". */
    static Notification ongoing(Context c) {
        // Store.nick defaults to an empty string, which selects the text without an account name.
        String nick = Store.nick(c);
        // setShowWhen(false) overrides the true set by builder, because a timestamp means nothing
        // on a permanent row.
        return builder(c, CH_LINK)
                .setContentTitle("KiwiMes jest połączony z BrareRio")
                .setContentText(nick.isEmpty() ? "Czekam na nowe wiadomości"
                        : "Konto " + nick + " · czekam na nowe wiadomości")
                .setContentIntent(open(c, null, false, 1))
                .setOngoing(true).setShowWhen(false)
                .build();
    }

    /**
     * Powiadomienie-wiadomosc dla rozmowcy. Rozwijane, odpowiedz w powiadomieniu
     * (gdy nie `mine`), akcja "Przeczytane". `lines` = ostatnie linie,
     * `unread` = ile nieprzeczytanych w rozmowie (przy >1 i mniej niz 2 liniach
     * doklejane "(N nowe)").
     */
    static void message(Context c, String nick, String kind, boolean mine,
                        List<String> lines, int unread, long whenSec) {
        // The last list element is treated as the newest message; an empty list gives empty
        // collapsed text.
        String latest = lines.isEmpty() ? "" : lines.get(lines.size() - 1);

        Notification.InboxStyle style = new Notification.InboxStyle().setBigContentTitle(nick);
        for (String ln : lines) style.addLine(ln);
        // The summary appears only when unread exceeds the shown lines, e.g. 7 unread with 5 lines
        // gives "7 nowych wiadomości".
        if (unread > lines.size()) style.setSummaryText(unread + " nowych wiadomości");

        // Collapsed text gets the count suffix only when the inbox style cannot show it: unread 3
        // with one line gives "latest  (3 nowe)". whenSec is converted to milliseconds.
        // setOnlyAlertOnce(false) makes every update to this tag alert again.
        Notification.Builder b = builder(c, CH_MSG)
                .setContentTitle(nick)
                .setContentText(unread > 1 && lines.size() < 2 ? latest + "  (" + unread + " nowe)" : latest)
                .setStyle(style)
                .setLargeIcon(avatar(kind, nick))
                .setNumber(unread)
                .setWhen(whenSec * 1000L)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(open(c, nick, false, ("m|" + key(nick)).hashCode()));

        // Only conversations where mine is false get a reply button. Its PendingIntent is mutable
        // so the typed text can be attached.
        if (!mine) {
            Notification.Action reply = new Notification.Action.Builder(null, "Odpisz",
                    action(c, ActionReceiver.REPLY, nick, true))
                    .addRemoteInput(new RemoteInput.Builder(KEY_REPLY).setLabel("Odpisz " + nick + "…").build())
                    .setAllowGeneratedReplies(true)
                    .build();
            b.addAction(reply);
        }
        Notification.Action read = new Notification.Action.Builder(null, "Przeczytane",
                action(c, ActionReceiver.READ, nick, false)).build();
        b.addAction(read);

        // The per-conversation tag lets each new message replace the previous notification for
        // that nick rather than stacking.
        post(c, "m:" + key(nick), b.build());
    }

    /** Wiadomosc nie doszla -> powiadomienie rozmowy (nadpisuje ten sam tag). */
    static void replyFailed(Context c, String nick, String err) {
        // Posted under the same "m:" tag, so it replaces the message notification with its lines
        // and buttons. setOnlyAlertOnce(true) keeps it from sounding again while that tag is
        // already showing.
        Notification.Builder b = builder(c, CH_MSG)
                .setContentTitle(nick)
                .setContentText("Nie udało się wysłać: " + err)
                .setStyle(new Notification.BigTextStyle().bigText("Nie udało się wysłać: " + err))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(c, nick, false, ("m|" + key(nick)).hashCode()));
        post(c, "m:" + key(nick), b.build());
    }

    /**
     * open with inbox true and no chat targets the friend list. The "r:" tag is separate from the
     * "a:" tag used by accepted, so both can be visible at once.
     */
    static void request(Context c, String nick, String kind, long whenSec) {
        Notification.Builder b = builder(c, CH_FRIENDS)
                .setContentTitle(nick + " chce być Twoim znajomym")
                .setContentText("Zaproszenie do znajomych na BrareRio")
                .setLargeIcon(avatar(kind, nick))
                .setWhen(whenSec * 1000L)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(open(c, null, true, ("r|" + key(nick)).hashCode()))
                .addAction(new Notification.Action.Builder(null, "Akceptuj",
                        action(c, ActionReceiver.ACCEPT, nick, false)).build())
                .addAction(new Notification.Action.Builder(null, "Odrzuć",
                        action(c, ActionReceiver.REJECT, nick, false)).build());
        post(c, "r:" + key(nick), b.build());
    }

    /**
     * No setWhen, so the notification shows the time of posting. The tap reuses the chat's "m|"
     * request code and opens that conversation.
     */
    static void accepted(Context c, String nick, String kind) {
        Notification.Builder b = builder(c, CH_FRIENDS)
                .setContentTitle(nick + " jest teraz Twoim znajomym")
                .setContentText("Napisz coś na przywitanie!")
                .setLargeIcon(avatar(kind, nick))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(open(c, nick, false, ("m|" + key(nick)).hashCode()));
        post(c, "a:" + key(nick), b.build());
    }

    /**
     * Pojedynki: tylko powiadomienie "X wyzywa Cię na pojedynek" (bez
     * akceptu/odrzutu w appce). Klik -> czat z wyzywajacym; gra na stronie.
     * Powiadomienie znika samo 10 min po wyzwaniu (timeoutAfter).
     */
    static void duel(Context c, String nick, String kind, String game, String gid, long whenSec) {
        String text = nick + " wyzywa Cię na pojedynek: " + game + ".";
        Notification.Builder b = builder(c, CH_DUELS)
                .setContentTitle("Wyzwanie na pojedynek")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(text + "\nZagrać możesz na stronie BrareRio — w KiwiMes wyzwanie tylko widać."))
                .setLargeIcon(avatar(kind, nick))
                .setWhen(whenSec * 1000L)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setContentIntent(open(c, nick, false, ("m|" + key(nick)).hashCode()));
        // The deadline is 600000 ms (10 minutes) after the challenge. A challenge sent 4 minutes
        // ago leaves 360000 ms.
        long left = whenSec * 1000L + 600_000L - System.currentTimeMillis();
        // setTimeoutAfter exists only from API 26. With 1000 ms or less left, no timeout is set.
        if (Build.VERSION.SDK_INT >= 26 && left > 1000) b.setTimeoutAfter(left);
        // Tagged by game id, so separate challenges from one nick coexist and a repeated gid
        // replaces its own item.
        post(c, "d:" + gid, b.build());
    }

    /** Sesja wygasla: prosba o ponowne zalogowanie. */
    static void signedOut(Context c) {
        // The fixed tag makes repeated sign-outs replace one notification. It uses the message
        // channel and request code 3.
        post(c, "x:auth", builder(c, CH_MSG)
                .setContentTitle("Zaloguj się ponownie w KiwiMes")
                .setContentText("Konto zostało wylogowane, więc nowe wiadomości nie przychodzą.")
                .setAutoCancel(true)
                .setContentIntent(open(c, null, false, 3))
                .build());
    }

    /**
     * If the system refuses with SecurityException, the item is dropped and callers get no signal.
     */
    static void post(Context c, String tag, Notification n) {
        try {
            nm(c).notify(tag, ID_ITEM, n);
        } catch (SecurityException e) {
            // system odmowil wyswietlenia - powiadomienie pomijamy
        }
    }

    /** Usuwa powiadomienie o danym tagu (po przeczytaniu rozmowy). */
    static void cancel(Context c, String tag) {
        // The tag must include its prefix, e.g. "m:" plus key(nick).
        nm(c).cancel(tag, ID_ITEM);
    }

    /** Usuwa wszystkie powiadomienia, ktorych tag zaczyna sie od prefiksu (null = wszystkie z tagiem). */
    static void cancelItems(Context c, String prefix) {
        // Only tagged notifications are matched, so anything posted without a tag stays. A prefix
        // such as "d:" clears every duel, and null clears every tagged item. RuntimeExceptions
        // from listing or cancelling are ignored.
        try {
            for (StatusBarNotification sbn : nm(c).getActiveNotifications())
                if (sbn.getTag() != null && (prefix == null || sbn.getTag().startsWith(prefix)))
                    nm(c).cancel(sbn.getTag(), sbn.getId());
        } catch (RuntimeException ignored) {}
    }

    // --- awatary: kolorowe kolko z inicjalem; team = sygnet zespolu ---

    static int avatarColor(String kind) {
        // Switching on a null String throws NullPointerException, so null is turned into "" and
        // falls to the default colour.
        if (kind == null) kind = "";
        switch (kind) {
            case "lemon": return 0xFFE7B416;
            case "gingerbread": return 0xFFB8733A;
            case "team": return 0xFF1A2115;
            default: return ACCENT;
        }
    }

    /** Awatar: systemowy, sygnet zespolu (team) albo pierwsza litera na kolku. */
    static Bitmap avatar(String kind, String nick) {
        // A non-null result from SysAv.draw is returned as is; otherwise a 128-pixel circle is
        // drawn in the colour for kind.
        Bitmap sys = SysAv.draw(kind);
        if (sys != null) return sys;
        final int S = 128;
        Bitmap bmp = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(avatarColor(kind));
        cv.drawCircle(S / 2f, S / 2f, S / 2f, p);
        // The team avatar draws inner circles and eight dots at 45-degree steps on a radius of
        // 0.19·S (about 24 px), and returns without an initial.
        if ("team".equals(kind)) {
            p.setColor(0xFF9CC23F);
            cv.drawCircle(S / 2f, S / 2f, S * 0.3f, p);
            p.setColor(0xFFF4F0DC);
            cv.drawCircle(S / 2f, S / 2f, S * 0.1f, p);
            p.setColor(0xFF2A2A1E);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI * 2 / 8;
                cv.drawCircle((float) (S / 2 + Math.cos(a) * S * 0.19), (float) (S / 2 + Math.sin(a) * S * 0.19),
                        S * 0.022f, p);
            }
            return bmp;
        }
        // offsetByCodePoints takes the whole first code point, so a first character made of a
        // surrogate pair is not split. An empty or null nick gives "?".
        String init = (nick == null || nick.isEmpty()) ? "?"
                : nick.substring(0, nick.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        // ciemny inicjal na cytrynowym tle, bialy na pozostalych
        p.setColor("lemon".equals(kind) ? 0xFF3A2F05 : 0xFFFFFFFF);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(S * 0.48f);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Shifting the baseline by minus half of ascent plus descent centres the glyphs
        // vertically. With ascent -50 and descent 14 the baseline is 64 + 18 = 82.
        cv.drawText(init, S / 2f, S / 2f - (fm.ascent + fm.descent) / 2f, p);
        return bmp;
    }
}
