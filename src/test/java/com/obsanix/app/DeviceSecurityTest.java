package com.obsanix.app;

import static com.obsanix.app.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IScreenCaptureObserver;
import android.provider.Settings;
import android.window.IScreenRecordingCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityTest {

    @Test
    public void deviceGetAnswersTheAndroidIdOrEmpty() throws Exception {
        Page page = Page.start();
        assertEquals("", data(page.call("VybaDevice", "get", "{}")).getString("id"));
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", data(page.call("VybaDevice", "get", "{}")).getString("id"));
    }

    @Test
    public void secureTogglesTheFlagAndReportsCaptures() throws Exception {
        Page page = Page.start();
        JSONObject info = data(page.call("VybaSecure", "info", "{}"));
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.getBoolean("shotDetect"));
        assertTrue(info.getBoolean("recDetect"));
        assertFalse(info.getBoolean("rec"));

        data(page.call("VybaSecure", "setSecure", "{\"on\":false}"));
        assertFalse(page.secure());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("vyba_boot", 0).getBoolean("secure", true));
        data(page.call("VybaSecure", "setSecure", "{\"on\":true}"));
        assertTrue(page.secure());

        // The system reports a screenshot and a recording through the observers that Android registered.
        String shot = page.send("VybaSecure", "addListener", "{\"eventName\":\"screenshot\"}");
        String rec = page.send("VybaSecure", "addListener", "{\"eventName\":\"recording\"}");
        page.settle();
        IScreenCaptureObserver captures = ReflectionHelpers.getField(
            ReflectionHelpers.getField(page.activity, "mScreenCaptureCallbackHandler"), "mObserver");
        captures.onScreenCaptured();
        IScreenRecordingCallback recordings = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
            Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance"), "mCallbackNotifier");
        recordings.onScreenRecordingStateChanged(true);
        page.settle();
        assertEquals(1, page.replies(shot).size());
        assertTrue(data(page.replies(rec).get(0)).getBoolean("on"));
        assertTrue(data(page.call("VybaSecure", "info", "{}")).getBoolean("rec"));
        recordings.onScreenRecordingStateChanged(false);
    }

    @Test
    public void integrityCheckAnswersEveryFlagAndFailsOnAForeignOrUnreadableSigner() throws Exception {
        Page page = Page.start();
        JSONObject check = data(page.call("VybaIntegrity", "check", "{}"));
        for (String flag : new String[] {"rooted", "emulator", "debugger", "hooked"}) assertTrue(flag, check.has(flag));
        assertFalse(check.getBoolean("signatureOk"));
        assertFalse(check.getBoolean("ok"));

        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo("com.obsanix.app").signingInfo = null;
        assertFalse(data(page.call("VybaIntegrity", "check", "{}")).getBoolean("signatureOk"));
    }
}
