/*
 * Runs a foreground service that polls the server on its own handler thread and turns the
 * differences between responses into notifications. Each tick calls poll, which sends the last
 * known rev through Api.get; notify then compares the response with the JSON state saved in Store,
 * posts or cancels notifications and saves the new state. After every tick the next one is
 * scheduled, with a delay that grows with consecutive failures, and a backup alarm is re-armed.
 * The static start and stop methods, the live handle and the network callback all funnel into
 * now(), which serializes work onto the sync thread.
 */
package pl.brarerio.kiwimes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// background sync. single polling, adaptive backoff after failures +
// network callback to retry early, backup alarm (at least 60s) with the app closed,
// here=1 only while the ui is visible
public class SyncService extends Service {
  /**
   * Delays in milliseconds: the normal polling step and the ceiling for the backoff.
   */
  private static final long STEP = 15000, STEP_MAX = 300000;
  // last lines kept per conversation (in notifications)
  private static final int KEEP_LINES = 6;

  private HandlerThread thread;
  private Handler handler;
  private PowerManager.WakeLock wake;
  private ConnectivityManager.NetworkCallback netCb;
  /**
   * rev -1 means no revision is known yet, so the server sends full data; fails counts consecutive
   * failed polls, capped at 6 in tick.
   */
  private int rev = -1, fails = 0;

  static final String POKE = "pl.brarerio.kiwimes.POKE";

  // pokes the running instance, otherwise starts the service
  static void start(Context c) {
    if (!Store.signedIn(c)) return;
    // A running instance is poked directly, so no start intent and no extra foreground start is
    // needed.
    if (live != null) { live.now(); return; }
    Intent it = new Intent(c, SyncService.class).setAction(POKE);
    try {
      // On API 26+ a service started this way must call startForeground quickly, which both
      // onCreate and onStartCommand do through goForeground.
      if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
    } catch (RuntimeException ignored) {} // ForegroundServiceStartNotAllowedException →RuntimeException
  }

  // stops the service and cancels the backup alarm
  static void stop(Context c) {
    c.stopService(new Intent(c, SyncService.class));
    cancelAlarm(c);
  }

  /**
   * A single Runnable instance is kept because removeCallbacks only matches the same object, which
   * is how now() and tick avoid queueing duplicate ticks.
   */
  private final Runnable tick = this::tick;

  // handle to the running instance — so whoever wants to make the service act
  // can do it directly (onDestroy clears it to null)
  private static volatile SyncService live;

  @Override public void onCreate() {
    super.onCreate();
    Notifs.channels(this);
    goForeground();
    // live is published before handler exists, so now() must tolerate a null handler.
    live = this;
    thread = new HandlerThread("kiwimes-sync");
    thread.start();
    handler = new Handler(thread.getLooper());
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KiwiMes:sync");
    // Not reference-counted, so a single release frees the lock however many times tick acquired
    // it.
    wake.setReferenceCounted(false);
    // network back after failures →poll now
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      cm.registerDefaultNetworkCallback(netCb = new ConnectivityManager.NetworkCallback() {
        // Runs on a system callback thread; now() hands the work to the sync thread, so tick and
        // poll still run there only.
        @Override public void onAvailable(Network n) { if (fails > 0) now(); }
      });
    } catch (RuntimeException e) { netCb = null; }
  }

  private void goForeground() {
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(Notifs.ID_ONGOING, Notifs.ongoing(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else startForeground(Notifs.ID_ONGOING, Notifs.ongoing(this));
  }

  @Override public int onStartCommand(Intent i, int f, int id) {
    goForeground();        // foreground notification for every start
    if (!Store.signedIn(this)) { stopSelf(); return START_NOT_STICKY; }
    now();
    return START_STICKY;   // restarted by the system after a kill
  }

  private void now() {
    if (handler == null) return;   // not created yet
    // Removing before posting replaces any delayed tick with an immediate one, so at most one tick
    // is ever pending.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  @Override public void onDestroy() {
    live = null;
    // Pending ticks are dropped before the looper quits, so no poll starts during teardown.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    if (netCb != null) {
      try {
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb);
      } catch (RuntimeException e) { }
    }
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  private void tick() {
    if (!Store.signedIn(this)) { stopSelf(); return; }
    // The timeout releases the lock even if poll hangs.
    wake.acquire(45_000);
    try {
      poll();
      fails = 0;
    } catch (Api.AuthException e) {
      // token rejected → tell the user and sign out
      Notifs.signedOut(this);
      Store.clearAccount(this);
      // stop also cancels the backup alarm; the return skips rescheduling, so polling ends here.
      stop(this);
      return;
    } catch (Exception e) {
      fails = Math.min(fails + 1, 6);
    } finally {
      if (wake.isHeld()) wake.release();
    }
    // Backoff example: fails=1 gives 30000, 2 gives 60000, 3 gives 120000, 4 gives 240000, and 5
    // gives 480000, which is capped to 300000. Capping fails at 6 keeps the shift small.
    long delay = fails == 0 ? STEP : Math.min(STEP_MAX, STEP << fails);
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, delay);
    // backup with the app closed: at least 60s
    setAlarm(this, Math.max(delay, 60_000));
  }

  // backup wake-up delivered through ActionReceiver
  static void setAlarm(Context c, long ms) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
      // setAlarm and cancelAlarm build the same PendingIntent (request code 9, same action), which
      // cancel needs to match; FLAG_UPDATE_CURRENT means a new alarm replaces the old one.
      am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + ms,
        PendingIntent.getBroadcast(c, 9, new Intent(c, ActionReceiver.class).setAction(ActionReceiver.TICK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    } catch (RuntimeException ignored) {}
  }
  static void cancelAlarm(Context c) {
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
      am.cancel(PendingIntent.getBroadcast(c, 9, new Intent(c, ActionReceiver.class).setAction(ActionReceiver.TICK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    } catch (RuntimeException ignored) {}
  }

  private void poll() throws Exception {
    String p = "sync&rev=" + rev;
    // report presence only while the UI is visible
    if (MainActivity.visible) p += "&here=1&app=1";
    JSONObject j = Api.get(this, p);
    // On "same" neither the state nor rev changes.
    if (j.optBoolean("same")) return;
    // rev is updated only after notify succeeds; if notify throws, the old rev is sent again and
    // the failure counts toward backoff.
    notify(j);
    rev = j.optInt("rev", -1);
  }

  // the first sync only records a baseline and notifies nothing;
  // nothing is notified either while the UI is visible or the web client is active
  private void notify(JSONObject j) throws JSONException {
    JSONObject st;
    try {
      st = new JSONObject(Store.state(this));
    } catch (JSONException e) {   // corrupted/missing data → fresh state instead of crashing
      st = new JSONObject();
    }
    boolean base = st.optBoolean("base");
    // The "base" flag is missing on the first sync, so skip is true: state is recorded but nothing
    // is posted.
    boolean skip = !base || MainActivity.visible || j.optBoolean("web");
    String open = Notifs.key(MainActivity.openChat);

    // --- DMs ---
    JSONObject prev = st.optJSONObject("m");
    if (prev == null) prev = new JSONObject();
    // next is rebuilt from scratch, so conversations no longer listed in friends drop out of the
    // saved state.
    JSONObject next = new JSONObject();
    JSONArray fr = j.optJSONArray("friends");
    for (int i = 0; fr != null && i < fr.length(); i++) {
      JSONObject m = fr.getJSONObject(i);
      String nick = m.optString("nick");
      String k = Notifs.key(nick);
      boolean sys = m.optBoolean("system");
      JSONObject last = m.optJSONObject("last");
      int unread = m.optInt("unread");
      JSONObject p = prev.optJSONObject(k);
      // The stored t is the maximum of the old and new times, so it never goes backwards even if
      // the server reports an older last message.
      long pt = p == null ? 0 : p.optLong("t"), ct = last == null ? 0 : last.optLong("time");
      // remember the last lines while the conversation stays unread;
      // reset once it is read (unread = 0)
      int pu = p == null ? 0 : p.optInt("u");
      // Saved lines carry over only while the conversation stays unread; otherwise the list starts
      // empty.
      JSONArray ls = (p != null && unread != 0) ? p.optJSONArray("l") : new JSONArray();
      if (ls == null) ls = new JSONArray();
      JSONObject nm = new JSONObject().put("t", Math.max(pt, ct)).put("u", unread);
      if (unread == 0) {
        // read elsewhere →drop this one conversation from the bar as well (others untouched)
        if (pu > 0) Notifs.cancel(this, "m:" + k);
      } else if (last != null && !last.optBoolean("mine") && (ct > pt || unread > pu) && !last.optBoolean("game")) {
        ls.put(last.optString("text"));
        while (ls.length() > KEEP_LINES) ls.remove(0);
        // Lines are stored even when skipped, so a later notification still shows them.
        if (!skip && !k.equals(open)) {   // open conversation = visible anyway
          List<String> lines = new ArrayList<>();
          for (int q = 0; q < ls.length(); q++) lines.add(ls.optString(q));
          Notifs.message(this, nick, m.optString("avatar"), sys, lines, unread, ct);
        }
      }
      next.put(k, nm.put("l", ls));
    }
    st.put("m", next);

    // --- invites received ---
    Set<String> prevr = set(st.optJSONArray("r"));
    Set<String> curr = new HashSet<>();
    JSONArray in = j.optJSONArray("incoming");
    for (int i = 0; in != null && i < in.length(); i++) {
      JSONObject m = in.getJSONObject(i);
      String k = Notifs.key(m.optString("nick"));
      curr.add(k);
      if (!prevr.contains(k) && !skip)
        Notifs.request(this, m.optString("nick"), m.optString("avatar"), m.optLong("time"));
    }
    // Invites missing from the current list were handled elsewhere, so their notifications are
    // removed.
    for (String k : prevr) if (!curr.contains(k)) Notifs.cancel(this, "r:" + k);   // no longer pending
    st.put("r", new JSONArray(curr));

    // --- invites accepted (they were outgoing → became friends) ---
    Set<String> prevo = set(st.optJSONArray("o"));
    Set<String> curo = new HashSet<>();
    JSONArray out = j.optJSONArray("outgoing");
    for (int i = 0; out != null && i < out.length(); i++) curo.add(Notifs.key(out.getJSONObject(i).optString("nick")));
    for (int i = 0; fr != null && i < fr.length(); i++) {
      JSONObject m = fr.getJSONObject(i);
      // A friend whose key was in the previous outgoing set counts as accepted; that key leaves
      // the outgoing set, so this fires once.
      if (prevo.contains(Notifs.key(m.optString("nick"))) && !skip)
        Notifs.accepted(this, m.optString("nick"), m.optString("avatar"));
    }
    st.put("o", new JSONArray(curo));

    // --- duel invites ---
    Set<String> prevd = set(st.optJSONArray("d"));
    Set<String> curd = new HashSet<>();
    JSONArray du = j.optJSONArray("duels");
    for (int i = 0; du != null && i < du.length(); i++) {
      JSONObject m = du.getJSONObject(i);
      String id = m.optString("id");
      curd.add(id);
      if (!prevd.contains(id) && !skip)
        Notifs.duel(this, m.optString("nick"), m.optString("avatar"),
          gameName(m.optString("kind")), id, m.optLong("time"));
    }
    // duels gone from the list lose their notification
    for (String id : prevd) if (!curd.contains(id)) Notifs.cancel(this, "d:" + id);
    st.put("d", new JSONArray(curd));

    // base is set only after a full pass, so notifications start from the second successful sync.
    st.put("base", true);
    Store.setState(this, st.toString());
  }

  static String gameName(String k) {
    // Any other kind, including an empty one, maps to the last name.
    return "saper".equals(k) ? "Saper" : "chess".equals(k) ? "Szachy"
      : "hexa".equals(k) ? "Hexa Strategy" : "Kółko i krzyżyk";
  }

  private static Set<String> set(JSONArray a) {
    Set<String> s = new HashSet<>();
    // A missing array yields an empty set, so first-run comparisons treat everything as new.
    for (int i = 0; a != null && i < a.length(); i++) s.add(a.optString(i));
    return s;
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
