/*
 * Hosts the Capacitor web view, registers the app's native plugins, and sets up an edge-to-edge
 * window. The window's system-bar, cutout and keyboard insets are passed to the page as CSS custom
 * properties. Screen capture is blocked unless a stored preference turns it off, and a set of
 * runtime permissions is requested once per install. The inset listener rebuilds a script in
 * insetJs whenever insets change, and pushInsets replays that script into the web view at several
 * delays and on resume, so a page that loads late still gets the values.
 */
package com.obsanix.app;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Holds the most recently built CSS-variable script. It stays empty until the first inset
     * pass, and pushInsets does nothing while it is empty.
     */
    private String insetJs = "";
    /**
     * Largest bottom bar inset seen so far, in pixels. It only ever grows, which keeps the bottom
     * spacing stable when the bar is briefly reported as zero.
     */
    private int navKnown = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge created there includes them.
        registerPlugin(MusicPlugin.class);
        registerPlugin(WebPanelPlugin.class);
        registerPlugin(DevicePlugin.class);
        registerPlugin(SecurePlugin.class);
        registerPlugin(IntegrityPlugin.class);
        registerPlugin(FirebasePhonePlugin.class);
        super.onCreate(savedInstanceState);
        boolean secure = true;
        // The default is true, so FLAG_SECURE is applied unless the preference stores false. A
        // read error also leaves it on.
        try { secure = getSharedPreferences("vyba_boot", MODE_PRIVATE).getBoolean("secure", true); } catch (Exception e) {}
        if (secure) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        goFullScreen();
        askPermissionsOnce();
    }

    @Override
    public void onResume() { super.onResume(); pushInsets(); }

    private void askPermissionsOnce() {
        try {
            SharedPreferences p = getSharedPreferences("vyba_boot", MODE_PRIVATE);
            // The flag is written before the request is made, so permissions are asked
            // automatically at most once, even if the request fails.
            if (p.getBoolean("perm_asked", false)) return;
            p.edit().putBoolean("perm_asked", true).apply();
            final ArrayList<String> missing = new ArrayList<>();
            List<String> all = new ArrayList<>();
            all.add(Manifest.permission.RECORD_AUDIO);
            all.add(Manifest.permission.CAMERA);
            all.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            all.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) all.add(Manifest.permission.POST_NOTIFICATIONS);
            // Only permissions not yet granted are collected; when all are granted, no request is
            // made.
            for (String perm : all) { if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) missing.add(perm); }
            if (!missing.isEmpty()) {
                // The request is posted 1200 ms after startup, and 7001 is the request code handed
                // to the result callback.
                getWindow().getDecorView().postDelayed(() -> {
                    try { ActivityCompat.requestPermissions(MainActivity.this, missing.toArray(new String[0]), 7001); } catch (Exception e) {}
                }, 1200);
            }
        } catch (Exception e) {}
    }

    private void goFullScreen() {
        try {
            Window w = getWindow();
            // Lets content draw behind the status and navigation bars. The insets computed below
            // tell the page how much space to avoid.
            WindowCompat.setDecorFitsSystemWindows(w, false);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = w.getAttributes();
                // On R and later, content may extend into cutouts on every edge; on P and Q, only
                // into short-edge cutouts.
                lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(lp);
            }
            View content = findViewById(android.R.id.content);
            w.getDecorView().setBackgroundColor(Color.parseColor("#0A0410"));
            // On R and later the window does not resize for the keyboard; the keyboard height is
            // sent to the page as --kb instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            final float density = getResources().getDisplayMetrics().density;

            ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
                Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets imeI = insets.getInsets(WindowInsetsCompat.Type.ime());
                int imeBottom = imeI.bottom;
                int barBottom = sys.bottom;
                // The keyboard counts as shown only when its bottom inset exceeds the bar inset;
                // e.g. an ime inset of 840 over a bar of 48 is visible, while 0 is not.
                boolean imeVisible = imeBottom > barBottom;
                if (!imeVisible && barBottom > navKnown) navKnown = barBottom;
                Insets nav = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
                if (nav.bottom > navKnown) navKnown = nav.bottom;
                // While the keyboard is shown, --sab is 0. Otherwise it is the larger of the
                // current and remembered bar inset; e.g. sys.bottom 0 with navKnown 48 still gives
                // 48.
                int effBottom = imeVisible ? 0 : Math.max(sys.bottom, navKnown);
                boolean useTrueIme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
                // Below R, the view itself is padded by the keyboard height and --kb stays 0. On R
                // and later, the padding stays 0 and the page receives --kb.
                int padBottom = (!useTrueIme && imeVisible) ? imeI.bottom : 0;
                v.setPadding(0, 0, 0, padBottom);
                // Pixel insets are divided by density to get CSS pixels; e.g. a 96 px top inset at
                // density 3.0 becomes --sat 32.0px.
                insetJs = "var r=document.documentElement.style;"
                    + "r.setProperty('--sat','" + (sys.top / density) + "px');"
                    + "r.setProperty('--sab','" + (effBottom / density) + "px');"
                    + "r.setProperty('--kb','" + ((useTrueIme && imeVisible) ? (imeI.bottom / density) : 0) + "px');"
                    + "r.setProperty('--sal','" + (sys.left / density) + "px');"
                    + "r.setProperty('--sar','" + (sys.right / density) + "px');";
                pushInsets();
                // Pushes the script again after 150 and 600 ms so a web view that was not yet
                // ready still receives it.
                v.postDelayed(this::pushInsets, 150);
                v.postDelayed(this::pushInsets, 600);
                // Returning CONSUMED keeps the insets from reaching child views, so only this
                // listener and the CSS variables handle them.
                return WindowInsetsCompat.CONSUMED;
            });

            try {
                ViewCompat.setWindowInsetsAnimationCallback(content,
                    new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                        @Override public WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                                List<WindowInsetsAnimationCompat> anims) { return insets; }
                        // After each inset animation, such as the keyboard sliding in or out,
                        // insets are requested again so the final values are pushed.
                        @Override public void onEnd(WindowInsetsAnimationCompat animation) { ViewCompat.requestApplyInsets(content); }
                    });
            } catch (Throwable ignored) {}

            // Triggers the first inset pass, which fills insetJs.
            ViewCompat.requestApplyInsets(content);
            int[] delays = {400, 1200, 2500, 5000, 9000};
            // Extra pushes up to 9 seconds after startup reach a page that loads or reloads
            // slowly.
            for (int d : delays) { content.postDelayed(this::pushInsets, d); }
        } catch (Throwable ignored) {}
    }

    private void pushInsets() {
        try {
            // Does nothing until insets have been computed and both the bridge and its web view
            // exist.
            if (insetJs.isEmpty() || getBridge() == null || getBridge().getWebView() == null) return;
            getBridge().getWebView().evaluateJavascript(insetJs, null);
        } catch (Throwable ignored) {}
    }
}
