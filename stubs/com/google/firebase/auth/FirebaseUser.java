// Stand-in for Firebase Auth, which no registry serves here: only what FirebasePhonePlugin calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    final String uid;
    final String providerId;

    FirebaseUser(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    /** Every call mints a new token for this user. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Unlike Firebase's signed JWT, this token is plain text: provider id, uid and a random
        // UUID.
        return Tasks.call(TaskExecutors.MAIN_THREAD,
            () -> new GetTokenResult(providerId + "." + uid + "." + UUID.randomUUID()));
    }
}
