package com.obsanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePluginsAndSecuresTheWindowUnlessTurnedOff() {
        Page page = Page.start();
        for (String name : new String[] {"VybaMusic", "VybaWeb", "VybaDevice", "VybaSecure", "VybaIntegrity", "VybaFirebase"}) {
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        }
        assertTrue(page.secure());

        RuntimeEnvironment.getApplication().getSharedPreferences("vyba_boot", 0).edit().putBoolean("secure", false).commit();
        assertFalse(Page.start().secure());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsReachThePageAsCssVariables() throws Exception {
        Page page = Page.start();
        View content = page.activity.findViewById(android.R.id.content);
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96))
            .build().toWindowInsets());
        page.settle();
        String js = shadowOf(page.webView).getLastEvaluatedJavascript();
        // Device pixels at density 2 become half as many CSS pixels.
        assertTrue(js, js.contains("'--sat','24.0px'") && js.contains("'--sab','48.0px'") && js.contains("'--kb','0.0px'")
            && js.contains("'--sal','0.0px'") && js.contains("'--sar','0.0px'"));

        // With the keyboard up, the page gets its height as --kb and no bottom safe area.
        content.dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 600))
            .build().toWindowInsets());
        page.settle();
        js = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--sab','0.0px'") && js.contains("'--kb','300.0px'"));

        page.call("VybaDevice", "get", "{}");
        page.controller.pause().resume();
        assertEquals(js, shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void missingPermissionsAreAskedForOncePerInstall() {
        Page page = Page.start();
        ShadowActivity activity = shadowOf(page.activity);
        assertNull(activity.getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertEquals(7001, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        Page again = Page.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(shadowOf(again.activity).getLastRequestedPermission());
    }
}
