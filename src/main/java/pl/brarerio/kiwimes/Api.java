/*
 * Wraps every BrareRio API request. raw sends one HTTP GET or JSON POST with the stored session
 * cookie and parses the reply as JSON, and call adds the ok/error protocol on top. On error auth,
 * call tries relogin once: it requests the me action with the stored remember token, keepCookie
 * stores the new session cookie from that response, and the original request is repeated with
 * retried set. The cookie and token live in Store and are shared by all calls, while probe uses
 * raw without any auth handling.
 */
package pl.brarerio.kiwimes;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP do BrareRio:
 *  - nagłówek X-BrareRio: 1,
 *  - sesja = ciasteczko brarerio_sesja, które zapamiętujemy z odpowiedzi
 *    i odsyłamy przy kolejnych zapytaniach,
 *  - przy błędzie „auth” sami zdobywamy nową sesję przez
 *    me + X-BrareRio-Remember.
 */
final class Api {
    private Api() {}

    /**
     * Thrown when the session is rejected and relogin cannot restore it; ActionReceiver reports it
     * as a sign-out.
     */
    static final class AuthException extends Exception {}

    static final String COOKIE = "brarerio_sesja";

    static JSONObject get(Context ctx, String action) throws IOException, AuthException {
        return call(ctx, action, null, false);
    }

    static JSONObject post(Context ctx, String action, JSONObject data) throws IOException, AuthException {
        return call(ctx, action, data, false);
    }

    private static JSONObject call(Context ctx, String action, JSONObject data, boolean retried)
            throws IOException, AuthException {
        // Store.base is used as a prefix followed directly by api.php, so the stored address must
        // end with a slash.
        String uri = Store.base(ctx);
        if (uri == null) throw new IOException("no address");

        JSONObject res = raw(ctx, uri + "api.php?action=" + action, data, null);
        // optBoolean gives false when ok is missing, so any reply without ok true counts as a
        // failure.
        if (res.optBoolean("ok")) return res;

        if (!"auth".equals(res.optString("error"))) {
            throw new IOException(res.optString("message", "server error"));
        }
        // retried limits recursion to one extra attempt: a second auth error on the repeated call
        // throws instead of logging in again.
        if (retried || !relogin(ctx)) throw new AuthException();
        // The repeated call reads the cookie from Store afresh, so it carries the session that the
        // relogin response stored.
        return call(ctx, action, data, true);
    }

    /** me z X-BrareRio-Remember → świeża sesja. */
    private static boolean relogin(Context ctx) throws IOException {
        String token = Store.token(ctx);
        String uri = Store.base(ctx);
        // With no token or no address, relogin is impossible, and call turns the false result into
        // AuthException.
        if (token.isEmpty() || uri == null) return false;

        JSONObject res = raw(ctx, uri + "api.php?action=me", null, token);
        // A response without a user object counts as a failed relogin, even if it set a cookie.
        if (res.optJSONObject("user") == null) return false;

        // nowy token zapisujemy tylko dla zalogowanego użytkownika
        String fresh = res.optString("remember", "");
        if (!fresh.isEmpty() && Store.signedIn(ctx)) Store.setToken(ctx, fresh);
        return true;
    }

    /** Czy pod adresem działa serwer BrareRio (api.php?action=version odpowiada „ok”). */
    static boolean probe(Context ctx, String uri) {
        try {
            // Any failure, including a malformed address, a network error or a non-JSON page,
            // means no server.
            return raw(ctx, uri + "api.php?action=version", null, null).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject raw(Context ctx, String url, JSONObject data, String remember)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(25_000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(true);

            c.setRequestProperty("X-BrareRio", "1");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "KiwiMes/1.2.5 (Android)");

            String cookie = Store.cookie(ctx);
            // Store.cookie holds the whole name=value pair written by keepCookie, or an empty
            // string after the session was deleted.
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            if (remember != null) c.setRequestProperty("X-BrareRio-Remember", remember);

            byte[] body = null;
            if (data != null) {
                body = data.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming needs the exact byte count, so the length is taken from
                // the UTF-8 bytes, not from the string.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }

            int code = c.getResponseCode();
            // Cookies are stored before the status is checked, so even an error response can
            // replace or delete the session.
            keepCookie(ctx, c.getHeaderFields());

            boolean error = code >= 400;
            // For codes 400 and above the body comes from the error stream, which may be null. The
            // empty text then fails parsing and becomes, for example, "bad answer 502".
            InputStream in = error ? c.getErrorStream() : c.getInputStream();
            String text = in == null ? "" : readAll(in);

            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                // odpowiedź, która nie jest JSON-em, traktujemy jak błąd sieci
                throw new IOException("bad answer " + code);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Serwer odsyła nagłówek „Set-Cookie: brarerio_sesja=…” — zapamiętujemy sesję. */
    private static void keepCookie(Context ctx, Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String raw : e.getValue()) {
                // Only the first name=value pair counts, and attributes after the first semicolon
                // are dropped. For "brarerio_sesja=abc; Path=/" this stores brarerio_sesja=abc.
                String pair = raw.split(";", 2)[0].trim();
                int eq = pair.indexOf('=');
                if (eq < 0 || !pair.substring(0, eq).trim().equals(COOKIE)) continue;

                String value = pair.substring(eq + 1).trim();
                // pusta wartość albo „deleted” oznacza skasowaną sesję
                Store.setCookie(ctx, value.isEmpty() || value.equals("deleted") ? "" : COOKIE + "=" + value);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream src = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            // read returns -1 at end of stream, and a zero result would also stop the loop.
            while ((n = src.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                // The cap of 4 << 20 = 4194304 bytes is checked after each chunk, so reading stops
                // once the buffer passes it.
                if (buf.size() > 4 << 20) throw new IOException("too big");
            }
            return buf.toString("UTF-8");
        }
    }
}
