// Stand-in for Firebase Authentication (firebase-auth), a sign-in service that no registry serves
// and that is not rebuilt here: anonymous sign-in always succeeds, with one user whose uid is a
// random UUID made once per process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final FirebaseUser ANONYMOUS_USER = new FirebaseUser(UUID.randomUUID().toString());

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null before sign-in has completed. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        return Tasks.call(() -> {
            currentUser = ANONYMOUS_USER;
            return () -> ANONYMOUS_USER;
        });
    }
}
