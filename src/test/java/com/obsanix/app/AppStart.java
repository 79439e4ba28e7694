package com.obsanix.app;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.List;

/**
 * The app's start: MainActivity under Robolectric, then each call of -Dcalls, one a line as
 * "Plugin.method {json}", through the bridge as the page makes it. -Dcalls=@FILE reads the calls
 * from FILE as they come (@/dev/tty: typed one by one). Prints each reply, each event and each
 * log line of level INFO or above.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Page page = Page.start();
        System.out.println("MainActivity started; plugins: VybaMusic VybaWeb VybaDevice VybaSecure VybaIntegrity VybaFirebase");
        String calls = System.getProperty("calls", "");
        int shown = 0;
        int logs = 0;
        try (BufferedReader in = new BufferedReader(calls.startsWith("@") ? new FileReader(calls.substring(1)) : new StringReader(calls))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int dot = line.indexOf('.');
                int space = line.indexOf(' ');
                String method = space < 0 ? line.substring(dot + 1) : line.substring(dot + 1, space);
                String options = space < 0 ? "{}" : line.substring(space + 1);
                String id = page.send(line.substring(0, dot), method, options);
                System.out.println("> " + line + "  (callbackId " + id + ")");
                try {
                    if (!"addListener".equals(method)) page.reply(id);
                } catch (AssertionError waiting) {
                    System.out.println("(no reply yet: the call waits on the device, such as a consent dialog)");
                }
                List<JSONObject> replies = page.replies();
                for (; shown < replies.size(); shown++) {
                    JSONObject r = replies.get(shown);
                    String what = r.optBoolean("success") ? "data " + r.opt("data") : "error " + r.opt("error");
                    System.out.println("< " + r.optString("pluginId") + "." + r.optString("methodName") + " #" + r.optString("callbackId") + ": " + what);
                }
                for (; logs < ShadowLog.getLogs().size(); logs++) {
                    ShadowLog.LogItem item = ShadowLog.getLogs().get(logs);
                    if (item.type >= Log.INFO) System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
        }
    }
}
