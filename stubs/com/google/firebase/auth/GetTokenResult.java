// Stand-in for Firebase Auth, which no registry serves here: only what FirebasePhonePlugin calls.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
