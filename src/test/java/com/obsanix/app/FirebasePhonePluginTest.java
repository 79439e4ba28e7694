package com.obsanix.app;

import static com.obsanix.app.Page.data;
import static com.obsanix.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FirebasePhonePluginTest {

    /** The code that the last SMS carried, as the person reads it. */
    private static String sms() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        Matcher m = Pattern.compile(": (\\d{6}) ").matcher(logs.get(logs.size() - 1).msg);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void phoneSignInSendsACodeAndConfirmsIt() throws Exception {
        Page page = Page.start();
        String id = data(page.call("VybaFirebase", "send", "{\"phone\":\"+15550100\"}")).getString("verificationId");
        String code = sms();
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("SIGNIN_FAILED", error(page.call("VybaFirebase", "confirm",
            "{\"verificationId\":\"" + id + "\",\"code\":\"" + wrong + "\"}")).getString("code"));
        JSONObject signedIn = data(page.call("VybaFirebase", "confirm",
            "{\"verificationId\":\"" + id + "\",\"code\":\"" + code + "\"}"));
        assertFalse(signedIn.getBoolean("auto"));
        assertFalse(signedIn.getString("idToken").isEmpty());

        String again = data(page.call("VybaFirebase", "send", "{\"phone\":\"+15550100\",\"resend\":true}")).getString("verificationId");
        assertNotEquals(id, again);
    }

    @Test
    public void phoneSignInRejectsBadRequests() throws Exception {
        Page page = Page.start();
        assertEquals("INVALID_PHONE", error(page.call("VybaFirebase", "send", "{\"phone\":\"15550100\"}")).getString("code"));
        assertEquals("INVALID_PHONE", error(page.call("VybaFirebase", "send", "{}")).getString("code"));
        JSONObject failed = page.call("VybaFirebase", "send", "{\"phone\":\"+1555abc\"}");
        assertEquals("VERIFY_FAILED", error(failed).getString("code"));
        assertTrue(error(failed).getString("message").startsWith("ERROR_INVALID_PHONE_NUMBER: "));
        assertEquals("INVALID_REQUEST", error(page.call("VybaFirebase", "confirm", "{\"verificationId\":\"x\"}")).getString("code"));
    }

    @Test
    public void googleSignInGivesATokenAndSignsOut() throws Exception {
        JSONObject google = data(Page.start().call("VybaFirebase", "google", "{}"));
        assertFalse(google.getString("idToken").isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
