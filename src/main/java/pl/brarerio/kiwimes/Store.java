/*
 * Keeps the account and connection settings in the private SharedPreferences file "kiwimes",
 * reopened on every call and written asynchronously with apply. Changing base or switching to
 * another account removes the session cookie, and a different account also loses state.
 * clearAccount wipes token, nick, cookie and state but keeps base. signedIn needs both a non-empty
 * token and a non-null base.
 */
package pl.brarerio.kiwimes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Magazyn ustawien (SharedPreferences "kiwimes").
 *
 * base   - adres instancji BrareRio
 * token  - token konta
 * nick   - wyswietlana nazwa konta
 * cookie - sesja
 * state  - zapisany stan
 */
final class Store {
    private Store() {}

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("kiwimes", Context.MODE_PRIVATE);
    }

    static String base(Context c) { return sp(c).getString("base", null); }
    /**
     * The cookie belongs to the previous base, so it is removed in the same edit.
     */
    static void setBase(Context c, String v) { sp(c).edit().putString("base", v).remove("cookie").apply(); }

    static String token(Context c) { return sp(c).getString("token", ""); }
    static void setToken(Context c, String v) { sp(c).edit().putString("token", v).apply(); }

    static String nick(Context c) { return sp(c).getString("nick", ""); }

    /** Jest polaczenie ze strona (base + token)? */
    static boolean signedIn(Context c) { return !token(c).isEmpty() && base(c) != null; }

    /**
     * The nick comparison ignores case, so signing in again as the same nick keeps the cookie and
     * state. The first sign-in compares against "" and clears them unless nick is empty.
     */
    static void setAccount(Context c, String token, String nick) {
        SharedPreferences p = sp(c);
        SharedPreferences.Editor e = p.edit().putString("token", token).putString("nick", nick);
        // przy zmianie konta cookie sesji i state poprzedniego konta sa usuwane
        if (!p.getString("nick", "").equalsIgnoreCase(nick)) e.remove("cookie").remove("state");
        e.apply();
    }

    /** Wyloguj: usuwa dane konta. */
    static void clearAccount(Context c) {
        // base is deliberately kept, so the next sign-in reuses the same instance.
        sp(c).edit().remove("token").remove("nick").remove("cookie").remove("state").apply();
    }

    static String cookie(Context c) { return sp(c).getString("cookie", ""); }
    static void setCookie(Context c, String v) { sp(c).edit().putString("cookie", v).apply(); }

    static String state(Context c) { return sp(c).getString("state", ""); }
    static void setState(Context c, String v) { sp(c).edit().putString("state", v).apply(); }
}
