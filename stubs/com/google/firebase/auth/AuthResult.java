// Stand-in for Firebase Auth, which no registry serves here: only what FirebasePhonePlugin calls.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
