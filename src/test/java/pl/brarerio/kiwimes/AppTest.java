/*
 * What the tests share: a small BrareRio server on this machine (the JDK's HttpServer) that
 * answers each action from a queue the test fills and records every request, and the part of
 * Android that Robolectric leaves to the caller (Device, shared with the phone) and moving the
 * clock.
 */
package pl.brarerio.kiwimes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** One request: the query after "action=", the Cookie and X-BrareRio-Remember headers, the body. */
    static final class Req {
        String query, cookie, remember, body;
    }

    Application app;
    String base;
    final List<Req> requests = new CopyOnWriteArrayList<>();
    /** action → answers in turn, the last one repeated; "500 text" answers text with status 500. */
    final Map<String, Deque<String>> answers = new ConcurrentHashMap<>();
    /** action → the brarerio_sesja value its answers set. */
    final Map<String, String> cookies = new ConcurrentHashMap<>();
    Device device;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new Device(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.php", x -> {
            Req r = new Req();
            r.query = x.getRequestURI().getRawQuery().replaceFirst("^action=", "");
            r.cookie = x.getRequestHeaders().getFirst("Cookie");
            r.remember = x.getRequestHeaders().getFirst("X-BrareRio-Remember");
            r.body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(r);
            String action = r.query.split("&")[0];
            Deque<String> q = answers.getOrDefault(action, new ArrayDeque<>(List.of("{'ok':false,'message':'?'}")));
            String a = q.size() > 1 ? q.poll() : q.peek();
            int code = a.startsWith("500 ") ? 500 : 200;
            byte[] out = (code == 500 ? a.substring(4) : a.replace('\'', '"')).getBytes(StandardCharsets.UTF_8);
            if (cookies.containsKey(action))
                x.getResponseHeaders().add("Set-Cookie", "brarerio_sesja=" + cookies.get(action) + "; Path=/");
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        answer("version", "{'ok':true}");
        answer("me", "{'ok':true,'user':{'nick':'ala','avatar':'cat'}}");
    }

    @After
    public void tearDown() throws Exception {
        device.kill();
        MainActivity.visible = false;
        MainActivity.openChat = null;
        server.stop(0);
    }

    /** Answers for an action, in turn; JSON with ' for ". */
    void answer(String action, String... json) {
        answers.put(action, new ArrayDeque<>(List.of(json)));
    }

    /** A sync answer with one conversation, with Ola (lemon avatar). */
    static String msg(int rev, int unread, String text, long time) {
        return "{'ok':true,'rev':" + rev + ",'friends':[{'nick':'Ola','avatar':'lemon','unread':" + unread
                + ",'last':{'text':'" + text + "','time':" + time + "}}]}";
    }

    /** A file laid out as an APK: some bytes, an APK Signing Block with one entry (none if id is 0), the ZIP end record. */
    static File apk(int id, String value) throws IOException {
        File f = File.createTempFile("kiwimes", ".apk");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[40]);
            int at = 40;
            if (id != 0) {
                byte[] v = value.getBytes(StandardCharsets.UTF_8);
                long size = 12 + v.length + 24;
                o.write(le(8).putLong(size).array());
                o.write(le(12).putLong(4 + v.length).putInt(id).array());
                o.write(v);
                o.write(le(8).putLong(size).array());
                o.write("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
                at += 8 + size;
            }
            o.write(le(22).putInt(0x06054b50).putInt(16, at).array());
        }
        return f;
    }

    private static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The state sign-in leaves: address, token t1 and nick ala. */
    void signedIn() {
        Store.setBase(app, base);
        Store.setAccount(app, "t1", "ala");
    }

    /** The requests for an action (the query's start), in order. */
    List<Req> sent(String action) {
        List<Req> out = new ArrayList<>();
        for (Req r : requests) if (r.query.equals(action) || r.query.startsWith(action + "&")) out.add(r);
        return out;
    }

    /** Runs what is due: the main thread, the app's threads, the service it asks for. */
    void settle() throws Exception {
        while (device.step()) continue;
    }

    /** Lets the clock move on by that many seconds, then runs what became due. */
    void later(long seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** The notification shown under a tag, or null. */
    Notification shown(String tag) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification s : nm.getActiveNotifications())
            if (tag.equals(s.getTag())) return s.getNotification();
        return null;
    }

    static String text(Notification n, String extra) {
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    static List<String> buttons(Notification n) {
        List<String> out = new ArrayList<>();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) out.add(n.actions[i].title.toString());
        return out;
    }
}
