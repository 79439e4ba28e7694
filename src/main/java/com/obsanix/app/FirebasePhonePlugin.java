/*
 * Bridges Firebase phone-number and Google sign-in to the web layer, and each successful call
 * resolves with a freshly fetched Firebase ID token. Phone sign-in takes two calls: send starts
 * verification and resolves with a verificationId, which the caller passes back with the SMS code
 * to confirm. If the platform verifies the number automatically, send itself resolves with the
 * token instead. Both phone paths end in finish, which signs in and force-refreshes the token.
 * Google sign-in fetches its token and then signs the user out again.
 */
package com.obsanix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "VybaFirebase")
public class FirebasePhonePlugin extends Plugin {

    /**
     * Set by each onCodeSent and read by later send calls with resend true. It is shared across
     * calls on this plugin instance and stays null until a code has been sent once.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;

    @PluginMethod
    public void send(PluginCall call) {
        String phone = call.getString("phone");
        // Only numbers in international form beginning with "+" are accepted; e.g. "15551234567"
        // is rejected before any Firebase call is made.
        if (phone == null || !phone.startsWith("+")) { call.reject("INVALID_PHONE", "INVALID_PHONE"); return; }
        // A missing resend key defaults to false, so it counts as a first send.
        boolean isResend = Boolean.TRUE.equals(call.getBoolean("resend", false));
        PhoneAuthOptions.Builder opts = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(getActivity())
            .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // A plugin call can be settled only once, so the first callback to fire wins and
                // later ones return early. For example, onCodeSent followed by
                // onVerificationCompleted leaves the caller with the verificationId only.
                private boolean done = false;
                @Override public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                    if (done) return; done = true;
                    resendToken = token;
                    JSObject r = new JSObject(); r.put("verificationId", verificationId);
                    call.resolve(r);
                }
                @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
                    if (done) return; done = true;
                    // Auto-verification needs no confirm call: the send call resolves with the
                    // token and auto set to true.
                    finish(call, credential, true);
                }
                @Override public void onVerificationFailed(FirebaseException e) {
                    if (done) return; done = true;
                    String msg = e.getMessage() == null ? "VERIFY_FAILED" : e.getMessage();
                    if (e instanceof FirebaseAuthException) {
                        String code = ((FirebaseAuthException) e).getErrorCode();
                        msg = code + ": " + msg;
                    }
                    // Quota-style failures are found by substring match on the combined message;
                    // e.g. a message containing "quota exceeded" gives TOO_MANY, anything else
                    // gives VERIFY_FAILED. The full message is passed first and the code second.
                    String rejectCode = (msg.contains("TOO_MANY") || msg.toLowerCase().contains("quota") || msg.toLowerCase().contains("too many")) ? "TOO_MANY" : "VERIFY_FAILED";
                    call.reject(msg, rejectCode);
                }
            });
        // A resend made before any code was sent has no stored token and behaves like an ordinary
        // send.
        if (isResend && resendToken != null) {
            opts.setForceResendingToken(resendToken);
        }
        PhoneAuthProvider.verifyPhoneNumber(opts.build());
    }

    @PluginMethod
    public void confirm(PluginCall call) {
        String vid = call.getString("verificationId");
        String code = call.getString("code");
        if (vid == null || code == null) { call.reject("INVALID_REQUEST", "INVALID_REQUEST"); return; }
        // getCredential only builds the credential locally, so a wrong code shows up later as a
        // SIGNIN_FAILED rejection in finish.
        finish(call, PhoneAuthProvider.getCredential(vid, code), false);
    }

    /**
     * Signs in with the credential, then requests an ID token with forceRefresh true, and resolves
     * with idToken and the auto flag. Each step rejects on failure or a null result, so a resolved
     * call always carries a non-null token.
     */
    private void finish(PluginCall call, PhoneAuthCredential credential, boolean auto) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(getActivity(), task -> {
                if (!task.isSuccessful() || task.getResult() == null || task.getResult().getUser() == null) {
                    Throwable e = task.getException();
                    call.reject(e == null || e.getMessage() == null ? "SIGNIN_FAILED" : e.getMessage(), "SIGNIN_FAILED");
                    return;
                }
                task.getResult().getUser().getIdToken(true).addOnCompleteListener(getActivity(), tok -> {
                    if (!tok.isSuccessful() || tok.getResult() == null || tok.getResult().getToken() == null) {
                        call.reject("TOKEN_FAILED", "TOKEN_FAILED"); return;
                    }
                    JSObject r = new JSObject(); r.put("idToken", tok.getResult().getToken()); r.put("auto", auto);
                    call.resolve(r);
                });
            });
    }

    /**
     * Runs Firebase's provider sign-in flow for google.com with the email scope and a forced
     * account chooser. It returns the fresh ID token and then signs out, so no Firebase session is
     * kept on the device.
     */
    @PluginMethod
    public void google(PluginCall call) {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            OAuthProvider.Builder provider = OAuthProvider.newBuilder("google.com");
            provider.setScopes(Arrays.asList("email"));
            provider.addCustomParameter("prompt", "select_account");
            auth.startActivityForSignInWithProvider(getActivity(), provider.build())
                .addOnSuccessListener(authResult -> {
                    FirebaseUser fu = authResult.getUser();
                    if (fu == null) { call.reject("SIGNIN_FAILED", "SIGNIN_FAILED"); return; }
                    fu.getIdToken(true).addOnCompleteListener(getActivity(), tok -> {
                        String idToken = (tok.isSuccessful() && tok.getResult() != null) ? tok.getResult().getToken() : null;
                        // Sign-out happens before the null check, so the session is cleared
                        // whether or not the token was obtained.
                        auth.signOut();
                        if (idToken == null) { call.reject("TOKEN_FAILED", "TOKEN_FAILED"); return; }
                        JSObject r = new JSObject(); r.put("idToken", idToken);
                        call.resolve(r);
                    });
                })
                .addOnFailureListener(e -> {
                    String msg = e.getMessage() == null ? "GOOGLE_FAILED" : e.getMessage();
                    // Failures whose message mentions "cancel" or "closed" are reported as
                    // CANCELLED, which lets the web side tell a dismissed dialog apart from a real
                    // error.
                    String code = (msg.toLowerCase().contains("cancel") || msg.toLowerCase().contains("closed")) ? "CANCELLED" : "GOOGLE_FAILED";
                    call.reject(msg, code);
                });
        } catch (Exception e) {
            // This catches errors thrown while building or starting the flow. String.valueOf turns
            // a null message into the text "null".
            call.reject(String.valueOf(e.getMessage()), "GOOGLE_FAILED");
        }
    }
}
