// Stand-in for Firebase Auth, which no registry serves here: only what FirebasePhonePlugin calls.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
