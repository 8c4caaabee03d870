// Stand-in for Firebase Auth (not served by the registry; a sign-in service is not rebuilt): the
// accounts live in this process's memory. Each call answers with a completed play-services Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Fails for an empty mail or password and for a mail that already has an account. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty"));
        }
        if (passwords.containsKey(email)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use"));
        }
        passwords.put(email, password);
        return Tasks.forResult(new AuthResult() { });
    }

    /** Succeeds only with the password the account was created with. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!password.isEmpty() && password.equals(passwords.get(email))) {
            return Tasks.forResult(new AuthResult() { });
        }
        return Tasks.forException(new IllegalStateException("The password is invalid or the user does not exist"));
    }
}
