/*
 * Lets the web layer turn FLAG_SECURE on and off for the activity window and hear about screen
 * captures. load() registers a screenshot callback on API 34+ and a screen-recording callback on
 * API 35+, keeping each in a field only when registration succeeds. info() reads those fields and
 * the shared rec flag, so it reports detection as available only after a successful load().
 * setSecure() saves the choice in the "vyba_boot" preferences and changes the window flag on the
 * UI thread.
 */
package com.obsanix.app;

import android.app.Activity;
import android.app.Activity.ScreenCaptureCallback;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

/**
 * Toggles FLAG_SECURE on the activity window and reports screenshot (API 34+) and
 * screen-recording start/stop (API 35+) events to listeners.
 */
@CapacitorPlugin(name = "VybaSecure")
public class SecurePlugin extends Plugin {

  /**
   * Written by the recording callback on the main executor and read by info(), hence volatile.
   */
  private volatile boolean rec = false;
  /**
   * Stays null when registration failed or the API level is too low; info() reads null as no
   * screenshot detection.
   */
  private Object shotCb;            // ScreenCaptureCallback (API 34+)
  private Consumer<Integer> recCb;  // ScreenRecordingCallback (API 35+)

  /** Report capabilities + current recording state so the UI can reflect them on boot. */
  @PluginMethod
  public void info(PluginCall call) {
    JSObject out = new JSObject();
    int sdk = Build.VERSION.SDK_INT;
    out.put("sdk", sdk);
    // Both the API level and a completed registration are needed for this to report true.
    out.put("shotDetect", sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && shotCb != null);
    out.put("rec", rec);
    out.put("recDetect", sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM && recCb != null);
    call.resolve(out);
  }

  /** Register screenshot + screen-recording detection and emit events to listeners. */
  @Override
  public void load() {
    Activity act = getActivity();
    // Without an activity nothing is registered, so info() reports both detections as false.
    if (act == null) return;
    // Screenshot detection — API 34+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        ScreenCaptureCallback cb = new ScreenCaptureCallback() {
          @Override
          public void onScreenCaptured() {
            notifyListeners("screenshot", new JSObject());
          }
        };
        // Assigned before registering, so that the catch can reset it to null if registration
        // throws.
        shotCb = cb;
        act.registerScreenCaptureCallback(getContext().getMainExecutor(), cb);
      } catch (Throwable ignored) { shotCb = null; }
    }
    // Screen-recording start/stop detection — API 35+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      try {
        recCb = new Consumer<Integer>() {
          @Override
          public void accept(Integer state) {
            // Every state other than visible, null included, counts as not recording.
            rec = state != null && state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
            JSObject d = new JSObject();
            d.put("on", rec);
            notifyListeners("recording", d);
          }
        };
        // The call returns the current state, so rec is already correct before the first change
        // arrives.
        rec = act.getWindowManager().addScreenRecordingCallback(getContext().getMainExecutor(), recCb)
          == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
      } catch (Throwable ignored) { recCb = null; }
    }
  }

  @PluginMethod
  public void setSecure(PluginCall call) {
    // A missing "on" defaults to true, and comparing with Boolean.TRUE keeps a null from unboxing.
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    final Activity act = getActivity();
    // With no activity the call resolves and nothing changes.
    if (act == null) { call.resolve(); return; }
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          // Persist the setting in the boot preferences.
          act.getSharedPreferences("vyba_boot", Activity.MODE_PRIVATE)
            .edit().putBoolean("secure", on).apply();
          // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the other
          // window flags alone.
          if (on) act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
          else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Throwable ignored) {}
        // Resolves even when saving the preference or changing the flag threw.
        call.resolve();
      }
    });
  }
}
