/*
 * The part of Android that Robolectric leaves to its caller, shared by the phone and the tests
 * (not part of the app): runs what is due on the main thread and on the app's own threads, starts
 * and ends the SyncService that the app asks for, reads a screen's texts and taps a notification's
 * button with typed text, as the system's notification shade does.
 */
package pl.brarerio.kiwimes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

final class Device {
    private final Application app;
    /** The running SyncService, null when none runs. */
    ServiceController<SyncService> service;
    private int starts;

    Device(Application app) {
        this.app = app;
    }

    /** One round of what is due now; true when something ran, so that more may be due. */
    boolean step() throws InterruptedException {
        boolean more = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().startsWith("kiwimes-") || !t.isAlive()) continue;
            if (t instanceof HandlerThread) {
                Looper l = ((HandlerThread) t).getLooper();
                if (l == null) continue;
                more |= !shadowOf(l).isIdle();
                try {
                    shadowOf(l).idle();
                } catch (IllegalStateException quitting) {
                    // the service ended and its thread is quitting
                }
            } else {
                t.join();
                more = true;
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; more = true) {
            if (service == null) service = Robolectric.buildService(SyncService.class, i).create();
            service.withIntent(i).startCommand(0, ++starts);
        }
        for (; shadowOf(app).getNextStoppedService() != null; more = true) kill();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            kill();
            more = true;
        }
        return more | !shadowOf(Looper.getMainLooper()).isIdle();   // posted by a thread that just ended
    }

    /** Android ends the service. */
    void kill() {
        if (service != null) service.destroy();
        service = null;
    }

    /** The network comes back. */
    void net() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
    }

    /** Seconds to the next poll that SyncService has scheduled, -1 when none is. */
    static long nextPoll() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!(t instanceof HandlerThread) || !t.getName().equals("kiwimes-sync") || !t.isAlive()) continue;
            long next = shadowOf(((HandlerThread) t).getLooper()).getNextScheduledTaskTime().toMillis();
            if (next > 0) return (next - SystemClock.uptimeMillis()) / 1000;
        }
        return -1;
    }

    /** Taps the button of a notification, with the text typed for a reply; false when it has none so named. */
    boolean press(Notification n, String label, String typed) throws Exception {
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            Notification.Action a = n.actions[i];
            if (!a.title.toString().equalsIgnoreCase(label)) continue;
            Intent fill = new Intent();
            if (a.getRemoteInputs() != null) {
                Bundle b = new Bundle();
                for (RemoteInput r : a.getRemoteInputs()) b.putCharSequence(r.getResultKey(), typed);
                RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, b);
            }
            a.actionIntent.send(app, 0, fill);
            return true;
        }
        return false;
    }

    /** The texts, fields and buttons under a view, in screen order. */
    static void texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts(((ViewGroup) v).getChildAt(i), out);
    }
}
