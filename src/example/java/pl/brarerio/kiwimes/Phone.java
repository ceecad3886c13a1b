/*
 * Plays the phone for KiwiMes (not a test, and not part of the app): runs the app under
 * Robolectric, which plays Android's part, and reads plain commands from standard input ("help"
 * lists them). It does only what Android does: shows the screen, starts and ends the service the
 * app asks for, delivers alarms, broadcasts and taps on notifications, removes notifications whose
 * timeout ran out, reports the network back and moves the clock. Every result comes from the app's
 * own classes. Device holds the part of this that the tests share. The README starts it with mvn.
 */
package pl.brarerio.kiwimes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    static final String HELP = String.join("\n",
            "screen                 what the app shows, its views numbered",
            "type N TEXT            types TEXT into field N (replacing what it holds)",
            "tap N                  taps button N",
            "notifications          the notifications shown, numbered",
            "open K                 taps notification K",
            "press K LABEL [TEXT]   taps the button LABEL of notification K (TEXT: the reply typed for Odpisz)",
            "wait SECONDS           lets time pass (polls, backoff, alarms, timeouts)",
            "net                    the network comes back",
            "leave / return         leaves the app (home) / opens it again from the launcher",
            "kill                   Android ends the service (to save battery) and does not restart it",
            "status                 the clock, the service, the next poll and the next alarm",
            "quit");

    public static void main(String[] args) {
        // Robolectric builds its class path from this property; androidx.test's monitor comes as
        // an AAR, which the build unpacks beside the other classes.
        System.setProperty("java.class.path", System.getProperty("java.class.path")
                + File.pathSeparator + new File("target/monitor/classes.jar").getAbsolutePath());
        Result r = new JUnitCore().run(Phone.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private ActivityController<MainActivity> screen;
    private boolean onScreen;
    private Device device;
    /** Notification (tag and content) → the clock when it was first seen, for its timeout. */
    private final Map<String, Long> seen = new HashMap<>();

    @Test
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device = new Device(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        onScreen = true;
        settle();
        System.out.println("KiwiMes is on screen; type help for the commands.");
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                if (!command(w[0], w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "")) break;
            } catch (RuntimeException e) {
                System.out.println("? " + e);
            }
        }
        device.kill();
    }

    private boolean command(String c, String a, String rest) throws Exception {
        switch (c) {
            case "": return true;
            case "quit": return false;
            case "help": System.out.println(HELP); return true;
            case "screen": screen(); return true;
            case "type": ((EditText) view(a)).setText(rest); screen(); return true;
            case "tap": view(a).performClick(); settle(); screen(); return true;
            case "notifications": notifications(); return true;
            case "open": open(a); return true;
            case "press": press(a, rest); return true;
            case "wait":
                for (int s = Integer.parseInt(a); s > 0; s--) {
                    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                    settle();
                }
                System.out.println("clock " + SystemClock.elapsedRealtime() / 1000 + " s");
                return true;
            case "net": device.net(); settle(); return true;
            case "leave":
                if (onScreen) screen.pause().stop();
                onScreen = false;
                settle();
                return true;
            case "return":
                if (!onScreen) screen.restart().resume();
                onScreen = true;
                settle();
                screen();
                return true;
            case "kill":
                device.kill();
                settle();
                return true;
            case "status": status(); return true;
            default: System.out.println("? unknown command; help lists them"); return true;
        }
    }

    /** Lets everything run that is due now: the main thread, the app's threads, started services, alarms. */
    private void settle() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (boolean more = true; more; ) {
            more = device.step();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; more = true) {
                // MainActivity is single-top: a tap brings it back and hands it the intent
                if (!onScreen) screen.restart();
                screen.newIntent(i);
                if (!onScreen) screen.resume();
                onScreen = true;
            }
            ShadowAlarmManager alarms = shadowOf(am);
            for (ShadowAlarmManager.ScheduledAlarm al : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (al.triggerAtTime <= SystemClock.elapsedRealtime()) { alarms.fireAlarm(al); more = true; }
            }
        }
        // notifications past their timeout disappear
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (n.getTimeoutAfter() <= 0) continue;
            String k = sbn.getTag() + "|" + n.when + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            long since = seen.computeIfAbsent(k, x -> SystemClock.elapsedRealtime());
            if (SystemClock.elapsedRealtime() - since >= n.getTimeoutAfter()) nm.cancel(sbn.getTag(), sbn.getId());
        }
    }

    private List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        if (onScreen) Device.texts(screen.get().findViewById(android.R.id.content), out);
        return out;
    }

    private TextView view(String n) {
        return views().get(Integer.parseInt(n) - 1);
    }

    private void screen() {
        if (!onScreen) { System.out.println("(the app is not on screen; return opens it)"); return; }
        List<TextView> vs = views();
        for (int i = 0; i < vs.size(); i++) {
            TextView t = vs.get(i);
            if (t instanceof Button) System.out.println("[" + (i + 1) + "] button \"" + t.getText() + "\"");
            else if (t instanceof EditText)
                System.out.println("[" + (i + 1) + "] field \"" + t.getHint() + "\": " + t.getText());
            else if (t.length() > 0) System.out.println("[" + (i + 1) + "] " + t.getText());
        }
    }

    private StatusBarNotification[] shown() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private void notifications() {
        StatusBarNotification[] all = shown();
        if (all.length == 0) System.out.println("(no notifications)");
        for (int i = 0; i < all.length; i++) {
            Notification n = all[i].getNotification();
            Bundle x = n.extras;
            System.out.println("[" + (i + 1) + "] " + (all[i].getTag() == null ? "id " + all[i].getId() : all[i].getTag())
                    + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "")
                    + (n.getTimeoutAfter() > 0 ? " (goes after " + n.getTimeoutAfter() / 1000 + " s)" : ""));
            System.out.println("    " + x.getCharSequence(Notification.EXTRA_TITLE) + ": " + x.getCharSequence(Notification.EXTRA_TEXT));
            CharSequence[] lines = x.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            for (int q = 0; lines != null && q < lines.length; q++) System.out.println("    | " + lines[q]);
            if (x.getCharSequence(Notification.EXTRA_BIG_TEXT) != null)
                System.out.println("    | " + x.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().replace("\n", "\n    | "));
            if (x.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) != null)
                System.out.println("    (" + x.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) + ")");
            StringBuilder b = new StringBuilder();
            for (int q = 0; n.actions != null && q < n.actions.length; q++) b.append(" [").append(n.actions[q].title).append("]");
            if (b.length() > 0) System.out.println("   " + b);
        }
    }

    private void open(String k) throws Exception {
        StatusBarNotification sbn = shown()[Integer.parseInt(k) - 1];
        Notification n = sbn.getNotification();
        n.contentIntent.send();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sbn.getTag(), sbn.getId());
        settle();
        screen();
    }

    private void press(String k, String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        if (!device.press(shown()[Integer.parseInt(k) - 1].getNotification(), w[0], w.length > 1 ? w[1] : ""))
            System.out.println("? no button " + w[0]);
        settle();
    }

    private void status() {
        System.out.println("clock " + SystemClock.elapsedRealtime() / 1000 + " s; app " + (onScreen ? "on screen" : "left")
                + "; service " + (device.service == null ? "not running" : "running"));
        long next = Device.nextPoll();
        if (next >= 0) System.out.println("next poll in " + next + " s");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms())
            System.out.println("alarm in " + (al.triggerAtTime - SystemClock.elapsedRealtime()) / 1000 + " s: "
                    + shadowOf(al.operation).getSavedIntent().getAction());
    }
}
