/*
 * Exposes one bridge method that resolves with the device's ANDROID_ID under the key "id", or an
 * empty string when the lookup throws or returns null.
 */
package com.obsanix.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VybaDevice")
public class DevicePlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        JSObject ret = new JSObject();
        String id = null;
        try {
            id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            id = null;
        }
        // Because of this fallback the call always resolves and never rejects, so callers must
        // treat an empty id as "unavailable".
        ret.put("id", id == null ? "" : id);
        call.resolve(ret);
    }
}
