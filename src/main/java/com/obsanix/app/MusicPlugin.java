/*
 * Exposes media-session reading and control, music-app listing and launching, and audio sharing to
 * the web layer as a Capacitor plugin. now() and control() both go through active(), which first
 * runs the notification-listener check in hasAccess() and then picks a controller. startShare()
 * opens the system capture-consent screen, and the result arrives in shareResult(). On approval,
 * shareResult() installs a Sink in ShareService.sink that turns PCM buffers into "pcm" events, and
 * only then starts ShareService with the consent result. stopShare() stops that service, and its
 * teardown emits "stopped".
 */
package com.obsanix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * VybaMusic: discovery of active playback (MediaSessionManager needs the notification-listener
 * grant) and transport control, opening common music apps, and sharing the playing audio through
 * ShareService.
 */
@CapacitorPlugin(name = "VybaMusic")
public class MusicPlugin extends Plugin {

  /**
   * Each row holds the display name at index 0 and the package at index 1, and apps() lists
   * installed rows in this order.
   */
  private static final String[][] APPS = {
    {"Spotify", "com.spotify.music"},
    {"YouTube Music", "com.google.android.apps.youtube.music"},
    {"JioSaavn", "com.jio.media.jiobeats"},
    {"Gaana", "com.gaana"},
    {"Wynk", "com.bsbportal.music"},
    {"Amazon Music", "com.amazon.mp3"},
    {"Apple Music", "com.apple.android.music"},
  };

  /**
   * A null setting means no listeners are enabled, which gives false; otherwise this is a
   * substring test on the package name.
   */
  private boolean hasAccess() {
    String listeners = Settings.Secure.getString(getContext().getContentResolver(),
      "enabled_notification_listeners");
    return listeners != null && listeners.contains(getContext().getPackageName());
  }

  /** The active playing session if we can see it, else the first active one. */
  private MediaController active() {
    // Without the grant no sessions can be read, so the caller gets null, just as when nothing is
    // active.
    if (!hasAccess()) return null;
    try {
      MediaSessionManager msm = (MediaSessionManager) getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
      List<MediaController> list = msm.getActiveSessions(
        new ComponentName(getContext(), VybaNotifListener.class));
      if (list == null || list.isEmpty()) return null;
      // Returns the first playing controller; for example, with [paused A, playing B] it returns
      // B, and with nothing playing it returns A.
      for (MediaController c : list) {
        PlaybackState ps = c.getPlaybackState();
        if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) return c;
      }
      return list.get(0);
    } catch (SecurityException e) {
      // Covers the grant being withdrawn between the check and the session query.
      return null;
    }
  }

  @PluginMethod
  public void now(PluginCall call) {
    JSObject out = new JSObject();
    // access and sdk are always present, while app, title, artist and playing appear only when a
    // controller is found.
    out.put("access", hasAccess());
    out.put("sdk", Build.VERSION.SDK_INT);
    MediaController c = active();
    if (c != null) {
      MediaMetadata md = c.getMetadata();
      PlaybackState ps = c.getPlaybackState();
      out.put("app", c.getPackageName());
      if (md != null) {
        out.put("title", md.getString(MediaMetadata.METADATA_KEY_TITLE));
        out.put("artist", md.getString(MediaMetadata.METADATA_KEY_ARTIST));
      }
      // A missing playback state reports playing as false.
      out.put("playing", ps != null && ps.getState() == PlaybackState.STATE_PLAYING);
    }
    call.resolve(out);
  }

  @PluginMethod
  public void control(PluginCall call) {
    // A missing action becomes "", which falls into the toggle branch.
    String act = call.getString("action", "");
    MediaController c = active();
    if (c == null) { call.reject("NO_SESSION"); return; }
    MediaController.TransportControls tc = c.getTransportControls();
    if ("next".equals(act)) tc.skipToNext();
    else if ("prev".equals(act)) tc.skipToPrevious();
    else if ("pause".equals(act)) tc.pause();
    else if ("play".equals(act)) tc.play();
    else { // toggle
      // Any action other than the four named ones toggles: a playing session is paused, and any
      // other state, null included, is told to play.
      PlaybackState ps = c.getPlaybackState();
      if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) tc.pause(); else tc.play();
    }
    call.resolve();
  }

  /** Installed music apps: the curated list first, then every other app in the music category. */
  @PluginMethod
  public void apps(PluginCall call) {
    PackageManager pm = getContext().getPackageManager();
    JSArray arr = new JSArray();
    for (String[] a : APPS) {
      // A null launch intent means the package is absent or has no launcher, and the row is
      // skipped.
      Intent i = pm.getLaunchIntentForPackage(a[1]);
      if (i != null) { JSObject o = new JSObject(); o.put("name", a[0]); o.put("pkg", a[1]); arr.put(o); }
    }
    // Add the CATEGORY_APP_MUSIC apps not already listed (and not this app).
    try {
      Intent m = new Intent(Intent.ACTION_MAIN);
      m.addCategory(Intent.CATEGORY_APP_MUSIC);
      for (ResolveInfo ri : pm.queryIntentActivities(m, 0)) {
        String pkg = ri.activityInfo.packageName;
        if (pkg.equals(getContext().getPackageName())) continue;
        // This scan covers both the curated rows and category apps added earlier in this loop, so
        // a package that has several music activities appears once.
        boolean dup = false; for (int i = 0; i < arr.length(); i++) if (pkg.equals(arr.optJSONObject(i).optString("pkg"))) { dup = true; break; }
        if (dup) continue;
        JSObject o = new JSObject(); o.put("name", String.valueOf(ri.loadLabel(pm))); o.put("pkg", pkg); arr.put(o);
      }
    } catch (Exception ignored) { /* leave the curated list as-is */ }
    // If the query throws, the array keeps every entry added before the failure.
    JSObject out = new JSObject();
    out.put("apps", arr);
    call.resolve(out);
  }

  /** Settings page for the notification-listener grant. */
  @PluginMethod
  public void openAccess(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    // NEW_TASK lets the settings screen start from the plugin's context.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  /**
   * startShare() reaches this callback by its name, "shareResult", so the name and that string
   * must match.
   */
  @ActivityCallback
  private void shareResult(PluginCall call, ActivityResult r) {
    if (call == null) return;
    if (r.getResultCode() != android.app.Activity.RESULT_OK) { call.reject("DENIED"); return; }
    // The sink is set before the service starts, so the first buffer already has a receiver; it
    // replaces any earlier sink.
    ShareService.sink = new ShareService.Sink() {
      @Override
      public void pcm(byte[] d, int n) {
        JSObject o = new JSObject();
        // Only the first n bytes are encoded, and they are encoded right away because ShareService
        // reuses the same array for its next read.
        o.put("d", Base64.encodeToString(d, 0, n, Base64.NO_WRAP));
        notifyListeners("pcm", o);
      }
      @Override
      public void stopped() { notifyListeners("stopped", new JSObject()); }
    };
    Intent svc = new Intent(getContext(), ShareService.class);
    // ShareService reads these "code" and "data" extras to obtain the MediaProjection.
    svc.putExtra("code", r.getResultCode());
    svc.putExtra("data", r.getData());
    getContext().startForegroundService(svc);
    // Resolves once the service start is requested; a capture that fails later shows up only as a
    // "stopped" event.
    call.resolve();
  }

  /** Start audio capture sharing. Android shows its own capture consent dialog here (MediaProjection). */
  @PluginMethod
  public void startShare(PluginCall call) {
    // Playback capture needs API 29 (Q), so older devices are rejected before any consent screen
    // opens.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { call.reject("ANDROID_TOO_OLD"); return; }
    MediaProjectionManager mpm = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    startActivityForResult(call, mpm.createScreenCaptureIntent(), "shareResult");
  }

  @PluginMethod
  public void stopShare(PluginCall call) {
    // Stopping the service runs ShareService.onDestroy, which emits "stopped" through the sink.
    getContext().stopService(new Intent(getContext(), ShareService.class));
    call.resolve();
  }

  @PluginMethod
  public void openApp(PluginCall call) {
    String pkg = call.getString("pkg", "");
    Intent i = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
    // Any package without a launch intent, an empty pkg included, is rejected with NOT_INSTALLED.
    if (i == null) { call.reject("NOT_INSTALLED"); return; }
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }
}
