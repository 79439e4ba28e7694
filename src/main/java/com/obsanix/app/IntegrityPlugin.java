/*
 * Runs a set of device-environment probes off the main thread and reports each result, plus an
 * overall verdict, to the web layer. The root, emulator, debugger and hooking probes return true
 * when they find a marker. The signature probe hashes the app's signing certificates with SHA-256
 * and compares them to a fixed digest. check runs the probes one after another on a new thread and
 * sets ok only when no marker is found and the signature matches.
 */
package com.obsanix.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;

@CapacitorPlugin(name = "VybaIntegrity")
public class IntegrityPlugin extends Plugin {

    // SHA-256 of the expected signing certificate (lowercase hex, no separators)
    private static final String SIGN_SHA256 = "cb5e1d7f98581220f146d840d2e056e7f29194250b3893d4305aac556c360f68";

    /**
     * Returns true on any of three signals: a Java debugger is attached or pending, the app is
     * marked debuggable, or /proc/self/status shows a non-zero TracerPid, meaning some process is
     * ptrace-attached.
     */
    private boolean isDebugged() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        try {
            if ((getContext().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) return true;
        } catch (Throwable ignored) {}
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // "TracerPid:" is 10 characters long, so substring(10) leaves just the value;
                    // e.g. "TracerPid:\t0" yields "0" and the method returns false.
                    String v = line.substring(10).trim();
                    r.close();
                    return !"0".equals(v);
                }
            }
            r.close();
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Matches Build properties against fixed emulator strings, then checks for specific device
     * files. String.valueOf turns a null field into "null", so the string calls cannot throw.
     */
    private boolean isEmulator() {
        String fp = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String mfr = String.valueOf(Build.MANUFACTURER);
        String hw = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // Any single match returns true. A "generic" BRAND only counts when DEVICE is also
        // "generic".
        if (fp.startsWith("generic") || fp.startsWith("unknown") || fp.contains("emulator") || fp.contains("sdk_gphone")
            || model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")
            || model.contains("sdk_gphone") || mfr.contains("Genymotion") || hw.contains("goldfish") || hw.contains("ranchu")
            || hw.contains("vbox86") || product.contains("sdk") || product.contains("emulator") || product.contains("vbox86")
            || product.contains("simulator") || (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))) return true;
        if (new java.io.File("/dev/qemu_pipe").exists()) return true;
        if (new java.io.File("/dev/socket/qemud").exists()) return true;
        if (new java.io.File("/system/lib/libc_malloc_debug_qemu.so").exists()) return true;
        return false;
    }

    /**
     * Scans the loaded memory mappings for listed library names, then tries to load a class by
     * name, then tries a local TCP connection. Any one success returns true, and errors in a step
     * only skip that step.
     */
    private boolean isHooked() {
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = r.readLine()) != null) {
                String low = line.toLowerCase();
                if (low.contains("frida") || low.contains("gum-js") || low.contains("xposed") || low.contains("lsposed")
                    || low.contains("substrate") || low.contains("libriru") || low.contains("zygisk")) { r.close(); return true; }
            }
            r.close();
        } catch (Throwable ignored) {}
        try { Class.forName("de.robv.android.xposed.XposedBridge"); return true; } catch (Throwable ignored) {}
        try {
            java.net.Socket s = new java.net.Socket();
            // The connect waits at most 120 ms. A refused or timed-out connection throws and is
            // ignored, so only an open listener on that port counts.
            s.connect(new java.net.InetSocketAddress("127.0.0.1", 27042), 120);
            s.close();
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Returns true on the first of three signals: a listed path exists, a listed package is
     * installed, or running "which su" prints a line.
     */
    private boolean isRooted() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su",
            "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon", "/sbin/.magisk", "/data/adb/magisk",
            "/data/adb/modules", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup" };
        for (String p : paths) { try { if (new java.io.File(p).exists()) return true; } catch (Throwable ignored) {} }
        String[] pkgs = { "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser",
            "com.thirdparty.superuser", "com.yellowes.su", "me.weishu.kernelsu", "com.kingroot.kinguser", "com.zachspong.temprootremovejb" };
        PackageManager pm = getContext().getPackageManager();
        // getPackageInfo throws for a package that is not installed, so reaching the return means
        // the package exists.
        for (String pk : pkgs) { try { pm.getPackageInfo(pk, 0); return true; } catch (Throwable ignored) {} }
        try {
            Process p = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Any output line means su was found on the path, and the process is destroyed either
            // way. If the which binary is absent, exec throws and this step is skipped.
            try { if (r.readLine() != null) return true; } finally { p.destroy(); }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Hashes each signing certificate and returns true on the first one that matches SIGN_SHA256;
     * no signatures means false. Package lookup and digest errors propagate to check, which
     * records them as a failed signature.
     */
    private boolean signatureOk() throws Exception {
        PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        Signature[] sigs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            // With several signers, the current signer set is compared. With a single signer, the
            // full rotation history is compared, so an older certificate in that history also
            // matches.
            sigs = pi.signingInfo.hasMultipleSigners() ? pi.signingInfo.getApkContentsSigners() : pi.signingInfo.getSigningCertificateHistory();
        } else {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            sigs = pi.signatures;
        }
        if (sigs == null || sigs.length == 0) return false;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature s : sigs) {
            // digest() resets the MessageDigest after each call, so one instance serves every
            // signature.
            byte[] d = md.digest(s.toByteArray());
            StringBuilder hex = new StringBuilder();
            // %02x writes two lowercase hex digits per byte, matching the stored form; e.g. byte
            // 0x0A becomes "0a".
            for (byte b : d) hex.append(String.format("%02x", b));
            if (hex.toString().equals(SIGN_SHA256)) return true;
        }
        return false;
    }

    @PluginMethod
    public void check(final PluginCall call) {
        // The probes block on file, process and socket I/O, so they run on a new thread, and
        // resolve is called from that thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // sig starts false, so a signatureOk that throws counts as a failed signature. The
                // other flags stay false when their check throws.
                boolean rooted = false, emulator = false, debugged = false, hooked = false, sig = false;
                try { rooted = isRooted(); } catch (Throwable ignored) {}
                try { emulator = isEmulator(); } catch (Throwable ignored) {}
                try { debugged = isDebugged(); } catch (Throwable ignored) {}
                try { hooked = isHooked(); } catch (Throwable ignored) {}
                try { sig = signatureOk(); } catch (Throwable ignored) {}
                JSObject r = new JSObject();
                r.put("rooted", rooted);
                r.put("emulator", emulator);
                r.put("debugger", debugged);
                r.put("hooked", hooked);
                r.put("signatureOk", sig);
                // ok requires all four marker flags to be false and sig to be true; e.g. no
                // markers but sig false still gives ok false.
                r.put("ok", !(rooted || emulator || debugged || hooked || !sig));
                call.resolve(r);
            }
        }).start();
    }
}
