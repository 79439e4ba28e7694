// Stand-in for Firebase Auth, which no registry serves here: only what FirebasePhonePlugin calls.
// It signs in locally, in memory: the SMS codes it sends are written to Android's log.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** SMS code of each verification id that was issued and not yet used. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Issues a verification id and "texts" its code to the number, as a line in the log. */
    void sendCode(PhoneAuthOptions options) {
        Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            PhoneAuthProvider.OnVerificationStateChangedCallbacks cb = options.callbacks;
            if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[0-9]+")) {
                cb.onVerificationFailed(new FirebaseAuthException("ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect."));
                return null;
            }
            String id = UUID.randomUUID().toString();
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(id, code);
            Log.i("FirebaseAuth", "SMS to " + options.phoneNumber + ": " + code + " is your verification code");
            cb.onCodeSent(id, new PhoneAuthProvider.ForceResendingToken());
            return null;
        });
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            String code = codes.get(credential.verificationId);
            // A wrong code gives a plain FirebaseAuthException here, where Firebase gives
            // FirebaseAuthInvalidCredentialsException; a used id is removed, so each code works
            // once.
            if (code == null || !code.equals(credential.smsCode)) {
                throw new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code used to create the phone auth credential is invalid.");
            }
            codes.remove(credential.verificationId);
            return signIn("phone");
        });
    }

    /**
     * Signs in at once with no browser flow, ignoring the activity and the provider's scopes.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> signIn(provider.providerId));
    }

    private AuthResult signIn(String providerId) {
        // Every sign-in gets a fresh random uid, unlike Firebase, where an account keeps its uid.
        currentUser = new FirebaseUser(UUID.randomUUID().toString(), providerId);
        return new AuthResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }
}
